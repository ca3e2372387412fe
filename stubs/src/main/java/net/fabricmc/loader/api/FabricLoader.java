// Stand-in for the mod loader (net.fabricmc.loader.api.FabricLoader): only what this project calls.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/**
 * Reads every {@code fabric.mod.json} on the class path once, in class path order (the first file
 * with an id wins). The game folder is the system property {@code walksylib.gameDir} (default
 * {@code run}), the config folder {@code walksylib.configDir} (default {@code <game dir>/config});
 * {@code walksylib.development=true} marks a development run.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            // Only class path resources are searched here, while the real loader also discovers
            // mod jars in the game's mods folder.
            Enumeration<URL> files = classLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    ModContainer mod = read(JsonParser.parseReader(reader).getAsJsonObject(), rootOf(file));
                    mods.putIfAbsent(mod.getMetadata().getId(), mod);
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Bad mod file " + file, e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not list the mod files", e);
        }
        // The loader lists the game as a mod too; the stand-in game's version is walksylib.gameVersion.
        JsonObject game = new JsonObject();
        game.addProperty("id", "minecraft");
        game.addProperty("name", "Minecraft");
        game.addProperty("version", System.getProperty("walksylib.gameVersion", "1.21.11"));
        // The game's entry has the working directory as its root, so its findPath looks there,
        // unlike the real loader's game container, which resolves paths inside the game's own
        // files.
        mods.putIfAbsent("minecraft", read(game, Path.of("")));
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("walksylib.development");
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("walksylib.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        String dir = System.getProperty("walksylib.configDir");
        return dir == null ? getGameDir().resolve("config") : Path.of(dir).toAbsolutePath();
    }

    /**
     * Every entrypoint listed under {@code key}: {@code some.Class} is a new instance of the class,
     * {@code some.Class::FIELD} the value of its static field.
     */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> found = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            for (String value : mod.entrypoints.getOrDefault(key, List.of())) {
                found.add(new EntrypointContainer<>(type.cast(create(value)), mod));
            }
        }
        return found;
    }

    private static Object create(String value) {
        // A class::name value is read here only as a static field, while Fabric's default language
        // adapter also accepts a static method there. Failures here become IllegalStateException
        // rather than Fabric's EntrypointException.
        int sep = value.indexOf("::");
        String className = sep < 0 ? value : value.substring(0, sep);
        try {
            Class<?> type = Class.forName(className, true, classLoader());
            if (sep < 0) {
                return type.getDeclaredConstructor().newInstance();
            }
            Field field = type.getDeclaredField(value.substring(sep + 2));
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new IllegalStateException("Entrypoint field " + value + " is not static");
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + value, e);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoader.class.getClassLoader();
    }

    /** The folder or jar the mod file sits at the top of. */
    private static Path rootOf(URL file) throws IOException {
        try {
            URI uri = file.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.getPath("/");
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static ModContainer read(JsonObject json, Path root) {
        String id = json.get("id").getAsString();
        List<Person> authors = new ArrayList<>();
        if (json.has("authors")) {
            for (JsonElement author : json.getAsJsonArray("authors")) {
                authors.add(new Person(author.isJsonObject()
                        ? author.getAsJsonObject().get("name").getAsString() : author.getAsString()));
            }
        }
        Map<String, String> contact = new LinkedHashMap<>();
        if (json.has("contact")) {
            json.getAsJsonObject("contact").entrySet().forEach(e -> contact.put(e.getKey(), e.getValue().getAsString()));
        }
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> values = new ArrayList<>();
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                }
                entrypoints.put(entry.getKey(), values);
            }
        }
        // A missing version becomes 0.0.0 here, unlike the real loader, which rejects a mod file
        // without one. An icon given as an object of sizes is dropped and reads as no icon, while
        // the real loader keeps it and picks a path by size.
        ModMetadata metadata = new ModMetadata(id,
                Version.of(json.has("version") ? json.get("version").getAsString() : "0.0.0"),
                json.has("name") ? json.get("name").getAsString() : id,
                json.has("description") ? json.get("description").getAsString() : "",
                authors, new ContactInformation(contact),
                json.has("icon") && json.get("icon").isJsonPrimitive() ? json.get("icon").getAsString() : null);
        return new ModContainer(metadata, entrypoints, root);
    }
}
