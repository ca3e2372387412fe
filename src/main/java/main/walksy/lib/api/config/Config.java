package main.walksy.lib.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionChangeLogger;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.ConfigSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * A mod's (or a library page's) option tree and the JSON file it is stored in.
 *
 * <p>A {@linkplain Builder#sharedFile() shared} file may hold other configs' categories too:
 * saving replaces only this config's categories in it. When the file does not exist yet, loading
 * reads the {@linkplain Builder#movedFrom(Path) old file} instead (and moves it here), or else
 * the {@linkplain Builder#seedFrom(Path) seed file} (which stays).
 */
public final class Config {

    private final Path path;
    private final boolean sharedFile;
    private final @Nullable Path seedFrom;
    private final @Nullable Path movedFrom;
    private final List<Category> categories;
    private final boolean checksForUpdates;

    private Config(Builder builder) {
        this.path = builder.path;
        this.sharedFile = builder.sharedFile;
        this.seedFrom = builder.seedFrom;
        this.movedFrom = builder.movedFrom;
        this.categories = List.copyOf(builder.categories);
        this.checksForUpdates = builder.checksForUpdates;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Category> categories() {
        return categories;
    }

    /** Every option of every category, loose ones and grouped ones. */
    public Stream<Option<?>> options() {
        return categories.stream().flatMap(category -> category.allOptions().stream());
    }

    /** Whether the library checks this mod for updates. */
    public boolean checksForUpdates() {
        return checksForUpdates;
    }

    /**
     * Applies the saved values; a missing or unreadable file leaves every value as it is. The
     * values afterwards are the ones {@link #saveAndNotify()} compares against.
     */
    public void load() {
        loadFile();
        OptionChangeLogger logger = WalksyLib.getInstance().getOptionChangeLogger();
        options().forEach(logger::remember);
    }

    private void loadFile() {
        Path source = Files.exists(path) ? path
                : movedFrom != null && Files.exists(movedFrom) ? movedFrom
                : seedFrom != null && Files.exists(seedFrom) ? seedFrom
                : null;
        if (source == null) return;
        JsonObject root = read(source);
        if (root == null) return;
        ConfigSerializer.apply(this, root);
        if (source.equals(movedFrom)) {
            save();
            if (!Files.exists(path) || read(path) == null) return;
            try {
                Files.deleteIfExists(movedFrom);
            } catch (IOException e) {
                WalksyLib.getLogger().err("Could not remove the old config " + movedFrom + ": " + e.getMessage());
            }
        }
    }

    public void save() {
        JsonObject root = ConfigSerializer.serialize(this);
        if (sharedFile) {
            JsonObject existing = Files.exists(path) ? read(path) : null;
            JsonElement kept = existing == null ? null : existing.get("categories");
            if (kept != null && kept.isJsonObject()) {
                JsonObject merged = kept.getAsJsonObject();
                root.getAsJsonObject("categories").entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
                root.add("categories", merged);
            }
        }
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, ConfigSerializer.GSON.toJson(root));
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not save the config " + path + ": " + e.getMessage());
        }
    }

    /**
     * Saves, then announces every option whose value changed without its change event since the
     * config was loaded (a key bind rebound in place, say): its change handler runs and the change
     * is logged.
     */
    public void saveAndNotify() {
        save();
        OptionChangeLogger logger = WalksyLib.getInstance().getOptionChangeLogger();
        options().filter(logger::isUnannounced).forEach(Option::runChange);
    }

    private static @Nullable JsonObject read(Path file) {
        try {
            JsonElement element = JsonParser.parseString(Files.readString(file));
            if (element.isJsonObject()) return element.getAsJsonObject();
            WalksyLib.getLogger().err("The config " + file + " is not a JSON object");
        } catch (IOException | RuntimeException e) {
            WalksyLib.getLogger().err("Could not read the config " + file + ": " + e.getMessage());
        }
        return null;
    }

    public static final class Builder {
        private Path path;
        private boolean sharedFile;
        private @Nullable Path seedFrom;
        private @Nullable Path movedFrom;
        private final List<Category> categories = new ArrayList<>();
        private boolean checksForUpdates = true;

        private Builder() {
        }

        /** The file the config is stored in. */
        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        /** The file may hold other configs' categories, which saving keeps. */
        public Builder sharedFile() {
            this.sharedFile = true;
            return this;
        }

        /** Read {@code seed} (and leave it) while this config's file does not exist. */
        public Builder seedFrom(Path seed) {
            this.seedFrom = seed;
            return this;
        }

        /** Read {@code old} while this config's file does not exist, then move its values here. */
        public Builder movedFrom(Path old) {
            this.movedFrom = old;
            return this;
        }

        public Builder category(Category category) {
            categories.add(category);
            return this;
        }

        /** Whether the library checks this mod for updates; on unless switched off. */
        public Builder checksForUpdates(boolean checksForUpdates) {
            this.checksForUpdates = checksForUpdates;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
