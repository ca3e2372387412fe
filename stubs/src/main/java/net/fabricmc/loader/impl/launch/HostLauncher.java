// Stand-in for the mod loader's launcher (the loader's own code, not its API): starts the game in a class loader of
// its own with every mod's mixins applied by Mixin, as the loader does before it hands over to the game.
package net.fabricmc.loader.impl.launch;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class HostLauncher {
    private HostLauncher() {
    }

    /**
     * Runs {@code mainClass}'s {@code main(args)} in a new {@link HostClassLoader} over this class
     * path, and returns when it does; what it throws is thrown here.
     */
    public static void launch(String mainClass, String[] args) throws Throwable {
        HostClassLoader loader = new HostClassLoader(HostLauncher.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(HostLauncher.class.getName(), true, loader)
                    .getMethod("start", String.class, String[].class).invoke(null, mainClass, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Inside the game class loader: brings Mixin up with every mod's configs, then calls the game. */
    public static void start(String mainClass, String[] args) throws Throwable {
        HostClassLoader loader = HostMixinService.loader();
        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        // Mixin leaves its phases to the loader; the game's classes are loaded in the default one
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).transformerFactory().createTransformer();
        loader.setTransformer((name, bytes) -> transformer.transformClassBytes(name, name, bytes));
        try {
            Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The {@code mixins} of every {@code fabric.mod.json} on the class path: names, or objects with a {@code config}. */
    private static List<String> mixinConfigs(ClassLoader loader) throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (!mod.has("mixins")) continue;
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            }
        }
        return configs;
    }
}
