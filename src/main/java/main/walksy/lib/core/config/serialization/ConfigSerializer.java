package main.walksy.lib.core.config.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.PopoverDemo;
import main.walksy.lib.core.config.serialization.adapters.CroppedTextureAdapter;
import main.walksy.lib.core.config.serialization.adapters.IdentifierAdapter;
import main.walksy.lib.core.config.serialization.adapters.IdentifierWrapperAdapter;
import main.walksy.lib.core.config.serialization.adapters.ItemInventoryAdapter;
import main.walksy.lib.core.config.serialization.adapters.LiquidGlassAdapter;
import main.walksy.lib.core.config.serialization.adapters.PixelGridAdapter;
import main.walksy.lib.core.config.serialization.adapters.PixelGridAnimationAdapter;
import main.walksy.lib.core.config.serialization.adapters.WLColorAdapter;
import main.walksy.lib.core.config.serialization.adapters.WLKeyMappingAdapter;
import main.walksy.lib.core.utils.IdentifierWrapper;

import net.minecraft.resources.Identifier;

/**
 * Reads and writes {@link Config} state.
 *
 * <h2>File format</h2>
 * <pre>{@code
 * {
 *   "format": 2,
 *   "categories": {
 *     "General": {
 *       "options": { "flag": false, "text": "hello" },
 *       "groups": {
 *         "Render Distance": {
 *           "expanded": false,
 *           "options": { "distance": 12 }
 *         }
 *       }
 *     }
 *   }
 * }
 * }</pre>
 *
 * Pages are saved separately under {@code "pages"}, so page dashboards do not alter an
 * option's primary value.
 *
 * <h2>Compatibility</h2>
 * <ul>
 *   <li>Unknown JSON members are ignored.</li>
 *   <li>Options are matched by {@link Option#getSaveKey()}, not by display name.</li>
 *   <li>Category and group lookup remains name-based, because those names are
 *       their structural identities.</li>
 *   <li>A value whose key appears only once anywhere in the file is accepted as a fallback,
 *       so an option that moved to another category or group keeps its value.</li>
 * </ul>
 */
public final class ConfigSerializer {

    /** Version of the file layout itself (as opposed to the values inside it). */
    public static final int FORMAT_VERSION = 2;

    /**
     * Member names of a paged option's envelope. If they are renamed, saved envelopes are no
     * longer recognized as envelopes.
     */
    private static final String KEY_VALUE = "value";
    private static final String KEY_PAGES = "pages";
    /** Separator between group name and option key in the grouped fallback key. */
    private static final String GROUPED_KEY_SEPARATOR = "\0";

    /**
     * Custom value types are encoded and decoded through the adapters registered here.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WLColor.class, new WLColorAdapter())
        .registerTypeAdapter(PixelGrid.class, new PixelGridAdapter())
        .registerTypeAdapter(PixelGridAnimation.class, new PixelGridAnimationAdapter())
        .registerTypeAdapter(ItemInventory.class, new ItemInventoryAdapter())
        .registerTypeAdapter(IdentifierWrapper.class, new IdentifierWrapperAdapter())
        .registerTypeAdapter(Identifier.class, new IdentifierAdapter())
        .registerTypeAdapter(CroppedTexture.class, new CroppedTextureAdapter())
        .registerTypeAdapter(LiquidGlass.class, new LiquidGlassAdapter())
        .registerTypeAdapter(WLKeyMapping.class, new WLKeyMappingAdapter())
        .setPrettyPrinting()
        .create();

    private ConfigSerializer() {
    }

    // ------------------------------------------------------------------ write

    public static JsonObject serialize(Config config) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT_VERSION);

        JsonObject categories = new JsonObject();
        for (Category category : config.categories()) {
            // Categories are keyed by name. JsonObject.add replaces an earlier member, so two
            // categories with the same name keep only the last.
            categories.add(category.name(), serializeCategory(category));
        }
        root.add("categories", categories);
        return root;
    }

    private static JsonObject serializeCategory(Category category) {
        JsonObject categoryObj = new JsonObject();

        JsonObject options = serializeOptions(category.options());
        // An empty options object is left out. On read, a missing object behaves like an empty one
        // and falls back to moved values.
        if (!options.isEmpty()) categoryObj.add("options", options);

        JsonObject groups = new JsonObject();
        for (OptionGroup group : category.groups()) {
            JsonObject groupObj = new JsonObject();
            groupObj.addProperty("expanded", group.isExpanded());
            // Group options are always written, even when empty, unlike category options.
            groupObj.add("options", serializeOptions(group.getOptions()));
            // As with categories, a repeated group name keeps only the last group.
            groups.add(group.getName(), groupObj);
        }
        categoryObj.add("groups", groups);
        return categoryObj;
    }

    private static JsonObject serializeOptions(Iterable<Option<?>> options) {
        JsonObject result = new JsonObject();
        for (Option<?> option : options) {
            if (!isPersistent(option)) continue;
            String key = option.getSaveKey();
            if (result.has(key)) {
                // Two persistent options with the same key would overwrite each other on save.
                // The duplicate is skipped loudly; the developer must set a distinct
                // OptionBuilder.saveKey to persist both.
                WalksyLib.getLogger().err("Two options are saved under the key '" + key + "' ('"
                    + option.getName() + "' is the second). One of them will not persist - give it its own OptionBuilder#saveKey.");
                // The first option with a key wins, and the later one is never written.
                continue;
            }
            result.add(key, serializeOption(option));
        }
        return result;
    }

    /**
     * A plain option serializes as its value alone; a {@linkplain Option#hasPages() paged} option
     * serializes as an envelope holding the value plus its page dashboards, so the two never
     * collide on the same JSON key.
     */
    private static JsonElement serializeOption(Option<?> option) {
        // Encoded through option.getType(), so the adapter registered for that type is used.
        JsonElement value = GSON.toJsonTree(option.getValue(), option.getType());
        if (!option.hasPages()) {
            return value;
        }

        JsonObject envelope = new JsonObject();
        envelope.add(KEY_VALUE, value);
        JsonObject pages = serializePages(option);
        // An envelope without pages still holds the value member, so it reads back as an envelope.
        if (!pages.isEmpty()) {
            envelope.add(KEY_PAGES, pages);
        }
        return envelope;
    }

    private static JsonObject serializePages(Option<?> option) {
        JsonObject pages = new JsonObject();
        for (Map.Entry<String, List<Option<?>>> entry : option.getPages().entrySet()) {
            // Page options go through the same duplicate-key check, once per page. A page with
            // nothing persistent is left out.
            JsonObject pageOptions = serializeOptions(entry.getValue());
            if (!pageOptions.isEmpty()) {
                pages.add(entry.getKey(), pageOptions);
            }
        }
        return pages;
    }

    // ------------------------------------------------------------------ read

    /**
     * Applies persisted values onto an already-built structure without raising option-change events.
     */
    public static void apply(Config config, JsonObject root) {
        // Every write in applyAll happens inside suppress, including group expansion and sprite
        // restore.
        WalksyLib.getInstance().getOptionChangeLogger().suppress(() -> applyAll(config, root));
    }

    private static void applyAll(Config config, JsonObject root) {
        JsonObject categories = asObject(root.get("categories"));
        // Without a categories object nothing is applied, and sprite textures are not rebuilt
        // either.
        if (categories == null) return;

        // Built once from the whole file, before any option is applied.
        Map<String, JsonElement> moved = uniqueSavedValues(categories);

        for (Category category : config.categories()) {
            JsonObject categoryObj = asObject(categories.get(category.name()));
            // A category missing from the file still goes through applyOptions with null values,
            // so its options can be filled from moved.
            applyOptions(category.options(), categoryObj == null ? null : asObject(categoryObj.get("options")), moved, null);

            JsonObject groups = categoryObj == null ? null : asObject(categoryObj.get("groups"));
            for (OptionGroup group : category.groups()) {
                JsonObject groupObj = groups == null ? null : asObject(groups.get(group.getName()));
                if (groupObj != null && groupObj.has("expanded")) {
                    group.setExpanded(groupObj.get("expanded").getAsBoolean());
                }
                // The group name lets these options try the grouped fallback key.
                applyOptions(group.getOptions(), groupObj == null ? null : asObject(groupObj.get("options")), moved, group.getName());
            }

            // Sprite textures are rebuilt from the persisted file names.
            category.allOptions().forEach(ConfigSerializer::restoreSpriteTexture);
        }
    }

    /** Finds saved values whose key is unique enough to recover safely. */
    private static Map<String, JsonElement> uniqueSavedValues(JsonObject categories) {
        // Each saved value is indexed by its plain key and, for options inside a group, also by
        // group name plus key. Example: "distance" saved in group "Render Distance" and again as a
        // category option elsewhere. The plain key "distance" repeats and is dropped, but the
        // grouped key stays unique, so an option in a group of that name can still recover its
        // value.
        Map<String, JsonElement> found = new HashMap<>();
        Set<String> repeated = new HashSet<>();
        for (String categoryName : categories.keySet()) {
            JsonObject categoryObj = asObject(categories.get(categoryName));
            if (categoryObj == null) continue;
            collectSavedValues(asObject(categoryObj.get("options")), null, found, repeated);
            JsonObject groups = asObject(categoryObj.get("groups"));
            if (groups == null) continue;
            for (String groupName : groups.keySet()) {
                JsonObject groupObj = asObject(groups.get(groupName));
                collectSavedValues(groupObj == null ? null : asObject(groupObj.get("options")), groupName, found, repeated);
            }
        }
        // A key is only known to be ambiguous after the whole file is scanned. A key seen twice
        // keeps neither value, so no option picks up another option's value.
        repeated.forEach(found::remove);
        return found;
    }

    private static void collectSavedValues(JsonObject values, String groupName, Map<String, JsonElement> found, Set<String> repeated) {
        if (values == null) return;
        for (String key : values.keySet()) {
            remember(key, values.get(key), found, repeated);
            // Only group options get a grouped key. Category-level options are indexed by their
            // plain key alone.
            if (groupName != null) remember(groupedKey(groupName, key), values.get(key), found, repeated);
        }
    }

    private static void remember(String key, JsonElement value, Map<String, JsonElement> found, Set<String> repeated) {
        // Gson stores a JSON null as JsonNull, never as Java null, so a non-null return always
        // means the key was already seen.
        if (found.putIfAbsent(key, value) != null) {
            repeated.add(key);
        }
    }

    /**
     * Example: group "Render Distance" and key "distance" give "Render Distance", a NUL character,
     * then "distance".
     */
    private static String groupedKey(String groupName, String key) {
        return groupName + GROUPED_KEY_SEPARATOR + key;
    }

    /**
     * Used for page options. There is no group and no file-wide fallback, so page values come only
     * from their own page object.
     */
    private static void applyOptions(Iterable<Option<?>> options, JsonObject values) {
        applyOptions(options, values, Map.of(), null);
    }

    private static void applyOptions(Iterable<Option<?>> options, JsonObject values,
                                     Map<String, JsonElement> moved, String groupName) {
        for (Option<?> option : options) {
            if (!isPersistent(option)) continue;
            JsonElement element = values == null ? null : values.get(option.getSaveKey());
            // Lookup order is the option's own place, then the same group name anywhere in the
            // file, then a plain key unique across the file. The grouped key goes first because it
            // is narrower.
            if (element == null && groupName != null) {
                element = moved.get(groupedKey(groupName, option.getSaveKey()));
            }
            if (element == null) {
                element = moved.get(option.getSaveKey());
            }
            // A JSON null keeps the option's current value.
            if (element == null || element.isJsonNull()) continue;
            applyOption(option, element);
        }
    }

    /** Applies whichever of the two on-disk shapes {@link #serializeOption} wrote. */
    private static void applyOption(Option<?> option, JsonElement element) {
        // An option that gained pages still reads an older plain value, because a plain value has
        // no value member. An option that lost its pages still reads the value member of an older
        // envelope.
        JsonObject envelope = asEnvelope(option, element);
        if (envelope == null) {
            // Plain option - the element IS the value.
            applyValue(option, element);
            return;
        }

        // A missing or null value member keeps the current value, but pages are still applied.
        JsonElement value = envelope.get(KEY_VALUE);
        if (value != null && !value.isJsonNull()) {
            applyValue(option, value);
        }

        // Page data for an option that no longer has pages is dropped.
        if (!option.hasPages()) return;
        JsonObject pages = asObject(envelope.get(KEY_PAGES));
        if (pages == null) return;
        for (Map.Entry<String, List<Option<?>>> entry : option.getPages().entrySet()) {
            // A page absent from the file passes null, which leaves that page's options unchanged.
            applyOptions(entry.getValue(), asObject(pages.get(entry.getKey())));
        }
    }

    /**
     * The JSON is treated as an envelope when it is an object with a value member and either the
     * option has pages or the object carries pages.
     */
    private static JsonObject asEnvelope(Option<?> option, JsonElement element) {
        JsonObject object = asObject(element);
        if (object == null || !object.has(KEY_VALUE)) return null;
        return (option.hasPages() || object.has(KEY_PAGES)) ? object : null;
    }

    @SuppressWarnings("unchecked")
    private static void applyValue(Option<?> option, JsonElement element) {
        try {
            // A null result leaves the option unchanged. This covers a JSON null, or a non-array
            // for a list option.
            Object value = readValue(option, element);
            if (value != null) {
                ((Option<Object>) option).setValue(value);
                // Runs after setValue, so only values that were actually applied get loaded.
                preloadTexture(value);
            }
        } catch (RuntimeException e) {
            WalksyLib.getLogger().err("Failed to deserialize value for option '"
                + option.getName() + "' as " + option.getType().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Makes sure a restored texture value is loaded in {@link CachedTextures}. */
    private static void preloadTexture(Object value) {
        if (value instanceof Identifier id) {
            CachedTextures.ensureLoaded(id);
        } else if (value instanceof CroppedTexture cropped) {
            CachedTextures.ensureLoaded(cropped.texture());
        }
    }

    private static Object readValue(Option<?> option, JsonElement element) {
        // A List type is an erased Class, so lists are read explicitly, element by element.
        if (option.getType() == List.class) {
            return readStringList(element);
        }
        return GSON.fromJson(element, option.getType());
    }

    /** Rebuild a {@link List List<String>} from a JSON array, skipping non-primitive elements. */
    private static List<String> readStringList(JsonElement element) {
        // A non-array yields null, which applyValue treats as nothing to apply.
        if (element == null || !element.isJsonArray()) return null;
        JsonArray array = element.getAsJsonArray();
        List<String> values = new ArrayList<>(array.size());
        for (JsonElement item : array) {
            // Numbers and booleans become their string form. Example: [1, true, "a", {}] reads as
            // ["1", "true", "a"].
            if (item != null && !item.isJsonNull() && item.isJsonPrimitive()) {
                values.add(item.getAsString());
            }
        }
        return values;
    }

    /** Rebuild the runtime-only sprite {@link Identifier} after a value has been restored. */
    private static void restoreSpriteTexture(Option<?> option) {
        // Called for every option of a category and of its pages, including ones with no saved
        // value. It runs after that category's values are applied, so the file name read here is
        // the restored one.
        option.getPages().values().forEach(page -> page.forEach(ConfigSerializer::restoreSpriteTexture));
        if (!(option.getValue() instanceof IdentifierWrapper wrapper)) return;
        String fileName = wrapper.getFileName();
        if (fileName == null || fileName.isEmpty()) return;
        // If no texture comes back, the wrapper keeps its previous identifier.
        Identifier identifier = SpriteCache.loadTexture(fileName);
        if (identifier != null) {
            wrapper.setIdentifier(identifier);
        }
    }

    // ------------------------------------------------------------------ shared

    private static boolean isPersistent(Option<?> option) {
        // Options of these types are neither written nor read.
        if (option.getType() == Runnable.class || option.getType() == ModLinks.class
            || option.getType() == Preview.class || option.getType() == PopoverDemo.class) {
            return false;
        }
        // Vanilla bindings are owned by Minecraft; only the library's own keybinds are persisted here.
        if (option.getType() == WLKeyMapping.class) {
            // Decided from the current value. On load, the in-memory binding therefore decides
            // whether the saved one is read.
            return !((WLKeyMapping) option.getValue()).isVanilla();
        }
        return true;
    }

    private static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
