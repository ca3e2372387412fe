package main.walksy.lib.api.config.option.builder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.EntryNameRule;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Warning;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.api.hud.HudElements;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * Self-typed builder: SELF makes the chained setters return the subclass type. The overridable
 * hooks below return neutral defaults (null, false, zero or true) for subclasses to change per
 * value type.
 */
public abstract class OptionBuilder<T, SELF extends OptionBuilder<T, SELF>> {

    // core values
    private final String name;
    private String saveKey;
    private String hudName;
    private HudElement hudElement;
    private main.walksy.lib.core.hud.HudSpace hudSpaceHandle;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T defaultValue;

    // presentation
    private OptionDescription description;
    /**
     * By default an option is always available, an unavailable one is grayed out, and a null
     * visibility means no condition was set.
     */
    private Supplier<Boolean> availability = () -> true;
    private AvailabilityMode availabilityMode = AvailabilityMode.GRAY_OUT;
    private Supplier<Boolean> visibility;
    private String availabilityHelper = "";

    // event
    private Runnable onChange;

    /**
     * Name and getter must be non-null; the default value and setter may be null.
     */
    protected OptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter) {
        this.name = Objects.requireNonNull(name, "option name");
        this.getter = Objects.requireNonNull(getter, "option getter");
        this.defaultValue = defaultValue;
        this.setter = setter;
    }

    public SELF description(OptionDescription description) {
        this.description = description;
        return self();
    }

    /** Description from a fixed text string; {@code null} clears it. */
    public SELF description(String text) {
        return description(text == null ? null : OptionDescription.ofText(() -> text));
    }

    public SELF onChange(Runnable onChange) {
        this.onChange = onChange;
        return self();
    }

    /** Availability condition with helper text, using the grayed-out mode. */
    public SELF availability(Supplier<Boolean> condition, String availabilityHelper) {
        return availability(condition, availabilityHelper, AvailabilityMode.GRAY_OUT);
    }

    /** Availability condition with the given mode and empty helper text. */
    public SELF availability(Supplier<Boolean> condition, AvailabilityMode mode) {
        return availability(condition, "", mode);
    }

    /** Configure availability, helper text and mode; a null mode falls back to grayed out. */
    public SELF availability(Supplier<Boolean> condition, String availabilityHelper, AvailabilityMode mode) {
        this.availability = condition;
        // The helper text is stored as given, so passing null here replaces the empty default.
        this.availabilityHelper = availabilityHelper;
        this.availabilityMode = mode == null ? AvailabilityMode.GRAY_OUT : mode;
        return self();
    }

    /** Configure how an unavailable option should be presented. */
    public SELF availabilityMode(AvailabilityMode mode) {
        this.availabilityMode = mode == null ? AvailabilityMode.GRAY_OUT : mode;
        return self();
    }

    /**
     * Show the option only when {@code condition} is true.
     */
    public SELF visibility(Supplier<Boolean> condition) {
        this.visibility = condition;
        return self();
    }

    public Supplier<Boolean> visibility() {
        return visibility;
    }

    /**
     * Produce the final option.
     */
    public final Option<T> build() {
        // Each call constructs a new Option from this builder.
        return new Option<>(this);
    }

    public abstract Class<T> valueType();

    /**
     * Optional warning for this option. Null by default (no warning).
     */
    public Warning warning() {
        return null;
    }

    /**
     * The base class returns null for the minimum, maximum and increment.
     */
    public T min() {
        return null;
    }

    public T max() {
        return null;
    }

    public T increment() {
        return null;
    }

    /**
     * Alpha and chroma stay editable unless a subclass overrides these.
     */
    public boolean alphaEditable() {
        return true;
    }

    public boolean chromaEditable() {
        return true;
    }

    public float cropAspect() {
        return 0.0f;
    }

    public boolean glassCornersEditable() {
        return true;
    }

    public boolean glassBlurEditable() {
        return true;
    }

    public float glassPreviewWidth() {
        return 0.0f;
    }

    public float glassPreviewHeight() {
        return 0.0f;
    }

    public Function<LiquidGlass, GlassStyle> glassPreview() {
        return null;
    }

    public ListEntries listEntries() {
        return null;
    }

    public boolean isReorderable() {
        return false;
    }

    public boolean allowsDuplicates() {
        return false;
    }

    /**
     * Whether this is a container / grouping option.
     */
    public boolean isContainer() {
        return false;
    }

    /**
     * The base returns null for pages and both page factories, matching isContainer() returning
     * false.
     */
    public Map<String, List<Option<?>>> pages() {
        return null;
    }

    public Function<String, List<OptionGroup>> pageGroupFactory() {
        return null;
    }

    public Function<String, List<Option<?>>> pageFactory() {
        return null;
    }

    public String newEntryName() {
        return null;
    }

    public boolean isNamesOnly() {
        return false;
    }

    public boolean hasReadOnlyNames() {
        return false;
    }

    public Consumer<String> onPageRemoved() {
        return null;
    }

    public BiConsumer<String, String> onPageRenamed() {
        return null;
    }

    public EntryNameRule entryNameRule() {
        return EntryNameRule.NONE;
    }

    /**
     * Set an explicit save key for this option.
     */
    public final SELF saveKey(String saveKey) {
        this.saveKey = saveKey;
        return self();
    }

    /** @return the explicit save key, or {@code null} when none was set. */
    public final String saveKey() {
        return saveKey;
    }

    /**
     * Declare this option as a HUD space under {@code name}, using the built-in HUD element for its value type.
     * Throws when no built-in element exists for that type.
     */
    public final SELF hudSpace(String name) {
        // Looks up a built-in element from the value type and the live getter; a null result means
        // the type has none.
        HudElement element = HudElements.forValue(valueType(), getter());
        if (element == null) {
            throw new IllegalArgumentException("No built-in HUD renderer for " + valueType().getSimpleName()
                    + " — pass your own HudElement to hudSpace(name, element)");
        }
        return hudSpace(name, element);
    }

    /**
     * Like {@link #hudSpace(String)}, with the built-in element shown only while {@code visibleWhen} is true.
     */
    public final SELF hudSpace(String name, BooleanSupplier visibleWhen) {
        // Must run first: it sets hudElement, which the next line then wraps. It also throws
        // before anything is wrapped when the value type has no built-in element.
        hudSpace(name);
        this.hudElement = HudElements.when(visibleWhen, this.hudElement);
        return self();
    }

    /**
     * Declare this option as a HUD space under {@code name}, rendered by {@code element}.
     */
    public final SELF hudSpace(String name, HudElement element) {
        // Leaves any earlier typed handle in place, so hudSpace() can still return it after this
        // call.
        this.hudName = name;
        this.hudElement = element;
        return self();
    }

    /** @return the HUD space name; {@code null} when not a HUD space. */
    public final String hudName() {
        return this.hudName;
    }

    /** @return the element rendering this HUD space, {@code null} when not a HUD space. */
    public final HudElement hudElement() {
        return this.hudElement;
    }

    /**
     * Typed HUD-space binding: takes the name and element from the given handle.
     */
    public final SELF hudSpace(main.walksy.lib.core.hud.HudSpace space) {
        // Overwrites the name and element from any earlier hudSpace call; whichever call comes
        // last decides them.
        this.hudSpaceHandle = space;
        this.hudName = space.name();
        this.hudElement = space.element();
        return self();
    }

    /** @return the typed handle binding, or null when none was set. */
    public final main.walksy.lib.core.hud.HudSpace hudSpace() {
        return this.hudSpaceHandle;
    }

    public final String name() {
        return name;
    }

    public final Supplier<T> getter() {
        return getter;
    }

    public final Consumer<T> setter() {
        return setter;
    }

    public final T defaultValue() {
        return defaultValue;
    }

    public final OptionDescription description() {
        return description;
    }

    public final Supplier<Boolean> availability() {
        return availability;
    }

    public final AvailabilityMode availabilityMode() {
        return availabilityMode;
    }

    public final String availabilityHelper() {
        return availabilityHelper;
    }


    public final Runnable onChange() {
        return onChange;
    }

    @SuppressWarnings("unchecked")
    private SELF self() {
        return (SELF) this;
    }
}
