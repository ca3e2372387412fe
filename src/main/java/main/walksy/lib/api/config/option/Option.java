package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.builder.OptionBuilder;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import org.jetbrains.annotations.Nullable;

/**
 * The live handle of one config entry. Values are read and written through the builder's getter
 * and setter; every other property is taken from the builder's hooks when the option is built.
 *
 * <p>A {@linkplain #hasPages() paged} option owns one list of options per page id. A page
 * selector's value is the id of its open page; a page list's value lists its page ids.
 */
public final class Option<T> {

    private final String name;
    private final String saveKey;
    private final Supplier<T> getter;
    private final @Nullable Consumer<T> setter;
    private final @Nullable T defaultValue;
    private final Class<T> type;

    private final @Nullable OptionDescription description;
    private final @Nullable Supplier<Boolean> availability;
    private final AvailabilityMode availabilityMode;
    private final @Nullable String availabilityHelper;
    private final @Nullable Supplier<Boolean> visibility;
    private final @Nullable Runnable onChange;
    private final @Nullable Warning warning;

    private final @Nullable T min;
    private final @Nullable T max;
    private final @Nullable T increment;
    private final boolean alphaEditable;
    private final boolean chromaEditable;
    private final float cropAspect;
    private final boolean glassCornersEditable;
    private final boolean glassBlurEditable;
    private final float glassPreviewWidth;
    private final float glassPreviewHeight;
    private final @Nullable Function<LiquidGlass, GlassStyle> glassPreview;
    private final @Nullable ListEntries listEntries;
    private final boolean reorderable;
    private final boolean allowsDuplicates;

    private final boolean container;
    private final Map<String, List<Option<?>>> pages = new LinkedHashMap<>();
    private final Map<String, List<OptionGroup>> pageGroups = new LinkedHashMap<>();
    private final @Nullable Function<String, List<OptionGroup>> pageGroupFactory;
    private final @Nullable Function<String, List<Option<?>>> pageFactory;
    private final @Nullable String newEntryName;
    private final boolean namesOnly;
    private final boolean readOnlyNames;
    private final @Nullable Consumer<String> onPageRemoved;
    private final @Nullable BiConsumer<String, String> onPageRenamed;
    private final EntryNameRule entryNameRule;
    private @Nullable String activePageId;

    private final @Nullable String hudName;
    private final @Nullable HudElement hudElement;
    private @Nullable HudSpace hudSpace;

    public Option(OptionBuilder<T, ?> builder) {
        this.name = builder.name();
        this.saveKey = builder.saveKey() != null ? builder.saveKey() : builder.name();
        this.getter = builder.getter();
        this.setter = builder.setter();
        this.defaultValue = builder.defaultValue();
        this.type = builder.valueType();

        this.description = builder.description();
        this.availability = builder.availability();
        this.availabilityMode = builder.availabilityMode();
        this.availabilityHelper = builder.availabilityHelper();
        this.visibility = builder.visibility();
        this.onChange = builder.onChange();
        this.warning = builder.warning();

        this.min = builder.min();
        this.max = builder.max();
        this.increment = builder.increment();
        this.alphaEditable = builder.alphaEditable();
        this.chromaEditable = builder.chromaEditable();
        this.cropAspect = builder.cropAspect();
        this.glassCornersEditable = builder.glassCornersEditable();
        this.glassBlurEditable = builder.glassBlurEditable();
        this.glassPreviewWidth = builder.glassPreviewWidth();
        this.glassPreviewHeight = builder.glassPreviewHeight();
        this.glassPreview = builder.glassPreview();
        this.listEntries = builder.listEntries();
        this.reorderable = builder.isReorderable();
        this.allowsDuplicates = builder.allowsDuplicates();

        this.container = builder.isContainer();
        if (builder.pages() != null) this.pages.putAll(builder.pages());
        this.pageGroupFactory = builder.pageGroupFactory();
        this.pageFactory = builder.pageFactory();
        this.newEntryName = builder.newEntryName();
        this.namesOnly = builder.isNamesOnly();
        this.readOnlyNames = builder.hasReadOnlyNames();
        this.onPageRemoved = builder.onPageRemoved();
        this.onPageRenamed = builder.onPageRenamed();
        this.entryNameRule = builder.entryNameRule();

        this.hudName = builder.hudName();
        this.hudElement = builder.hudElement();
        this.hudSpace = builder.hudSpace();
    }

    // ------------------------------------------------------------------ value

    public T getValue() {
        return getter.get();
    }

    /** Writes the value, then raises the change event unless changes are being suppressed. */
    public void setValue(T value) {
        if (setter != null) setter.accept(value);
        if (!WalksyLib.getInstance().getOptionChangeLogger().isSuppressed()) runChange();
    }

    public @Nullable T getDefaultValue() {
        return defaultValue;
    }

    /** Whether the option has a default to return to and a setter to write it with. */
    public boolean canReset() {
        return setter != null && defaultValue != null;
    }

    public boolean hasChanged() {
        return !Objects.equals(getValue(), defaultValue);
    }

    /** Writes the default value without raising the change event; see {@link #runChange()}. */
    public void reset() {
        if (canReset()) setter.accept(defaultValue);
    }

    /** Raises the change event and logs the change in the {@link OptionChangeLogger}. */
    public void runChange() {
        WalksyLib.getInstance().getOptionChangeLogger().log(this);
        if (onChange != null) onChange.run();
    }

    public Class<T> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The explicit save key, or the name when none was set. */
    public String getSaveKey() {
        return saveKey;
    }

    // ------------------------------------------------------------------ presentation

    public @Nullable OptionDescription getDescription() {
        return description;
    }

    public boolean isAvailable() {
        return availability == null || Boolean.TRUE.equals(availability.get());
    }

    public @Nullable String getAvailabilityHelper() {
        return availabilityHelper;
    }

    public boolean isHiddenByAvailability() {
        return availabilityMode == AvailabilityMode.HIDE && !isAvailable();
    }

    /** Whether anything can ever take this option out of the list. */
    public boolean canHide() {
        return visibility != null || availabilityMode == AvailabilityMode.HIDE;
    }

    public boolean isShown() {
        return (visibility == null || Boolean.TRUE.equals(visibility.get())) && !isHiddenByAvailability();
    }

    public @Nullable Warning getWarning() {
        return warning;
    }

    public @Nullable T getMin() {
        return min;
    }

    public @Nullable T getMax() {
        return max;
    }

    public @Nullable T getIncrement() {
        return increment;
    }

    public boolean isAlphaEditable() {
        return alphaEditable;
    }

    public boolean isChromaEditable() {
        return chromaEditable;
    }

    /** Width over height of the crop window; zero or below leaves it free. */
    public float getCropAspect() {
        return cropAspect;
    }

    public boolean isGlassCornersEditable() {
        return glassCornersEditable;
    }

    public boolean isGlassBlurEditable() {
        return glassBlurEditable;
    }

    public float getGlassPreviewWidth() {
        return glassPreviewWidth;
    }

    public float getGlassPreviewHeight() {
        return glassPreviewHeight;
    }

    public @Nullable Function<LiquidGlass, GlassStyle> getGlassPreview() {
        return glassPreview;
    }

    public @Nullable ListEntries getListEntries() {
        return listEntries;
    }

    public boolean isReorderable() {
        return reorderable;
    }

    public boolean allowsDuplicates() {
        return allowsDuplicates;
    }

    // ------------------------------------------------------------------ pages

    public boolean hasPages() {
        return container;
    }

    public boolean isPageSelector() {
        return hasPages() && type == String.class;
    }

    public boolean isPageList() {
        return hasPages() && type == List.class;
    }

    /** Every page by id; a page list first gains a page for each id in its value. */
    public Map<String, List<Option<?>>> getPages() {
        if (isPageList() && getValue() instanceof List<?> ids) {
            for (Object id : ids) {
                if (id instanceof String pageId) page(pageId);
            }
        }
        return Collections.unmodifiableMap(pages);
    }

    public @Nullable String getActivePageId() {
        return isPageSelector() ? (String) getValue() : activePageId;
    }

    /** Opens the page {@code id}, or closes the open one for {@code null}. */
    @SuppressWarnings("unchecked")
    public void setActivePageId(@Nullable String id) {
        if (isPageSelector()) {
            setValue((T) id);
        } else {
            activePageId = id;
        }
    }

    public List<Option<?>> getActivePageOptions() {
        String id = getActivePageId();
        return id == null ? List.of() : page(id);
    }

    public List<OptionGroup> getActivePageGroups() {
        String id = getActivePageId();
        return id == null ? List.of() : groups(id);
    }

    public String pageLabel(String id) {
        return id;
    }

    public void removePage(String id) {
        pages.remove(id);
        pageGroups.remove(id);
        if (id.equals(activePageId)) activePageId = null;
        if (onPageRemoved != null) onPageRemoved.accept(id);
    }

    public void renamePage(String from, String to) {
        List<Option<?>> moved = pages.remove(from);
        if (moved != null) pages.put(to, moved);
        List<OptionGroup> movedGroups = pageGroups.remove(from);
        if (movedGroups != null) pageGroups.put(to, movedGroups);
        if (from.equals(activePageId)) activePageId = to;
        if (onPageRenamed != null) onPageRenamed.accept(from, to);
    }

    public @Nullable String getNewEntryName() {
        return newEntryName;
    }

    public boolean isNamesOnly() {
        return namesOnly;
    }

    public boolean hasReadOnlyNames() {
        return readOnlyNames;
    }

    /** {@code name} under the option's entry-name rule; never null, possibly empty. */
    public String cleanEntryName(String name) {
        return entryNameRule.clean(name);
    }

    /** The options of page {@code id}, made by the page factory (or from its groups) on first use. */
    private List<Option<?>> page(String id) {
        return pages.computeIfAbsent(id, key -> {
            if (pageFactory != null) return pageFactory.apply(key);
            List<Option<?>> options = new ArrayList<>();
            for (OptionGroup group : groups(key)) options.addAll(group.getOptions());
            return options;
        });
    }

    private List<OptionGroup> groups(String id) {
        if (pageGroupFactory == null) return List.of();
        return pageGroups.computeIfAbsent(id, pageGroupFactory);
    }

    // ------------------------------------------------------------------ HUD

    /** The HUD space name this option declares, or {@code null}. */
    public @Nullable String getHudName() {
        return hudName;
    }

    public @Nullable HudElement getHudElement() {
        return hudElement;
    }

    /** The space drawing this option on the HUD, or {@code null} while none is bound. */
    public @Nullable HudSpace getHudSpace() {
        return hudSpace;
    }

    /** Binds the space registered for this option's {@linkplain #getHudName() HUD name}. */
    public void setHudSpace(@Nullable HudSpace hudSpace) {
        this.hudSpace = hudSpace;
    }
}
