package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.core.WalksyLib;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Old jars that an installed update has replaced. An install records the jar it replaced and the
 * one it downloaded, both in the mods folder; the next start deletes the old one while the new one
 * is there. Nothing else is ever deleted.
 */
public final class SupersededJars {

    private SupersededJars() {
    }

    /** Deletes, in the background, the superseded jars of the mods with the given ids. */
    public static void sweepAsync(Collection<String> trackedIds) {
        Set<String> ids = Set.copyOf(trackedIds);
        ModrinthApi.WORKER.execute(() -> sweep(ids));
    }

    /** Notes that the install of {@code modId} put {@code replacement} beside {@code old}. Runs in the background. */
    static void record(String modId, Path old, Path replacement) throws IOException {
        JsonArray records = read();
        JsonObject record = new JsonObject();
        record.addProperty("mod", modId);
        record.addProperty("old", old.getFileName().toString());
        record.addProperty("replacement", replacement.getFileName().toString());
        records.add(record);
        write(records);
    }

    private static void sweep(Set<String> ids) {
        JsonArray records;
        try {
            records = read();
        } catch (IOException | RuntimeException e) {
            WalksyLib.getLogger().err("Could not read the replaced jars: " + e.getMessage());
            return;
        }
        if (records.isEmpty()) return;
        Path mods = modsFolder();
        JsonArray kept = new JsonArray();
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            if (!ids.contains(Changelog.text(record, "mod"))) {
                kept.add(record);
                continue;
            }
            // The old jar goes only while its replacement is there; without it the old one stays.
            if (Files.exists(mods.resolve(Changelog.text(record, "replacement")))) {
                try {
                    Files.deleteIfExists(mods.resolve(Changelog.text(record, "old")));
                } catch (IOException e) {
                    WalksyLib.getLogger().err("Could not delete the replaced jar " + Changelog.text(record, "old") + ": " + e);
                    kept.add(record);
                }
            }
        }
        try {
            write(kept);
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not save the replaced jars: " + e.getMessage());
        }
    }

    private static Path modsFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("mods");
    }

    private static JsonArray read() throws IOException {
        Path file = PathUtils.ofLibraryDir("superseded");
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
    }

    private static void write(JsonArray records) throws IOException {
        Path file = PathUtils.ofLibraryDir("superseded");
        Files.createDirectories(file.getParent());
        Files.writeString(file, records.toString());
    }
}
