// Stand-in for the game's resource manager (net.minecraft.server.packs.resources.ResourceManager): only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Resolves {@code namespace:path} to {@code assets/<namespace>/<path>} on the class path (the mods' assets). */
public final class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context != null ? context : ResourceManager.class.getClassLoader();
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(id.toString());
        }
        return resource.get().open();
    }
}
