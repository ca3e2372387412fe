package main.walksy.lib.core.keybinds;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.platform.WLKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Every {@link WLKeyMapping} registered through the API, plus the {@link Config} that stores
 * their current keys. We build the backing config from the live registry — one category, one
 * group per mapping category, one keybind option per mapping. The backing config uses a
 * {@link Config#sharedFile shared} file.
 */
public final class KeyBinds {

    public static final String CATEGORY = "Key Binds";

    private final List<WLKeyMapping> registry = new ArrayList<>();
    private Config config;
    private int revision;
    /**
     * Starts at -1 so the first config() call always builds, even while revision is still 0.
     */
    private int builtRevision = -1;
    /**
     * Compared by identity, so any change of the Language instance triggers a rebuild.
     */
    private Language builtLanguage;

    /** Adds a mapping to the registry, invalidating the key config. */
    public void register(WLKeyMapping mapping) {
        registry.add(mapping);
        revision++;
    }

    /** Drops a previously registered mapping, invalidating the key config. */
    public void unregister(WLKeyMapping mapping) {
        // Only a successful removal invalidates the config, so dropping an unknown mapping costs
        // no rebuild.
        if (registry.remove(mapping)) revision++;
    }

    /** On whether anything has been registered. */
    public boolean hasAny() {
        return !registry.isEmpty();
    }

    /**
     * The current bindings that share {@code mapping}'s key, as display names — registered
     * mappings, plus any vanilla / other-mod bind on the same key. Empty for an unbound key,
     * the unknown key, or a key nothing else claims.
     */
    public List<String> conflictsFor(WLKeyMapping mapping) {
        if (mapping == null || mapping.isUnbound()) return List.of();
        InputConstants.Key key = mapping.currentKey();
        if (key == null || key.equals(InputConstants.UNKNOWN)) return List.of();

        // Keeps first-seen order and merges duplicate names, with registered mappings listed
        // before vanilla ones.
        Set<String> names = new LinkedHashSet<>();
        for (WLKeyMapping other : registry) {
            // An identity check, so a mapping never lists itself.
            if (other != mapping && !other.isUnbound() && key.equals(other.currentKey())) {
                names.add(translated(other.name()));
            }
        }
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.options != null) {
            for (KeyMapping vanilla : client.options.keyMappings) {
                if (vanilla == null || vanilla.isUnbound()) continue;
                // Binds wrapped by a registered mapping are skipped, so a registered mapping is
                // never reported a second time through the bind it wraps.
                if (key.equals(WLKeys.boundKey(vanilla)) && !isOurs(vanilla)) {
                    names.add(Component.translatable(vanilla.getName()).getString());
                }
            }
        }
        return List.copyOf(names);
    }

    /** On if {@code mapping} is wrapped by one of the registered mappings. */
    private boolean isOurs(KeyMapping mapping) {
        for (WLKeyMapping ours : registry) {
            if (ours.wraps(mapping)) return true;
        }
        return false;
    }

    /** The (lazily built) config holding the registry's current keys. */
    public Config config() {
        Language language = Language.getInstance();
        // Rebuild once the registry changes or the language does (binding names are translated
        // at build time), saving the live keys into the outgoing config first.
        if (config == null || builtRevision != revision || builtLanguage != language) {
            if (config != null) config.save();
            Config built = build();
            // Loading applies the keys just saved to the rebuilt options.
            built.load();

            config = built;
            builtRevision = revision;
            builtLanguage = language;
        }
        return config;
    }

    /** Persists the live keys to disk; a no-op until the config has been built. */
    public void save() {
        // Goes through config(), so a stale config is rebuilt before this save, with the old one
        // saved first.
        if (config != null) config().save();
    }

    private Config build() {
        Category.Builder category = Category.builder(CATEGORY).library();
        Set<String> categories = new LinkedHashSet<>();
        // Groups follow the order in which their category was first registered, and duplicate
        // categories collapse into one group.
        for (WLKeyMapping mapping : registry) categories.add(mapping.category());

        for (String categoryName : categories) {
            OptionGroup.Builder group = OptionGroup.builder(translated(categoryName));
            for (WLKeyMapping mapping : registry) {
                if (!mapping.category().equals(categoryName)) continue;
                // The display name is translated but the save key is the raw name, so stored keys
                // survive a language change.
                group.option(Options.ofKeybind(translated(mapping.name()), mapping)
                        .saveKey(mapping.name())
                        .build());
            }
            category.group(group.build());
        }

        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(category.build())
                .build();
    }

    /** Resolves a translation key to text, for a readable group and option name. */
    private static String translated(String key) {
        return Component.translatable(key).getString();
    }

}
