package main.walksy.lib.api.config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Where config files live. Each method resolves {@code name} plus {@code .json} in one folder.
 */
public final class PathUtils {

    private static final String LIBRARY_FOLDER = "walksylib";
    private static final String GLOBAL_FOLDER = ".walksylib";

    private PathUtils() {
    }

    /** In a folder under the user's home, shared by every game instance. */
    public static Path ofGlobalDir(String name) {
        return Path.of(System.getProperty("user.home"), GLOBAL_FOLDER).resolve(name + ".json");
    }

    /** In the library's own folder inside the game's config folder. */
    public static Path ofLibraryDir(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(LIBRARY_FOLDER).resolve(name + ".json");
    }

    /** Directly in the game's config folder. */
    public static Path ofConfigDir(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(name + ".json");
    }
}
