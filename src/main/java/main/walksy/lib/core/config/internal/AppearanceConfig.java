package main.walksy.lib.core.config.internal;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.category.CategoryTabBar;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.toast.ToastCorner;
import main.walksy.lib.core.toast.WLToast;

import net.minecraft.util.Mth;

public final class AppearanceConfig {

    public static final String CATEGORY = "Appearance";

    private static final int PERCENT_MIN = 0;
    private static final int PERCENT_MAX = 300;
    private static final int PERCENT_DEFAULT = 100;

    private static final int TOAST_CORNER_RADIUS = 16;

    private static final float TOAST_PREVIEW_WIDTH = 170f;
    private static final float TOAST_PREVIEW_HEIGHT = 44f;

    /** The older default notification glass, kept only so a saved value holding it upgrades onto the current default. */
    private static final LiquidGlass LEGACY_TOAST_GLASS = LiquidGlass.CARD.withCornerRadius(TOAST_CORNER_RADIUS);

    /** The notification glass a fresh config starts from. */
    private static final LiquidGlass TOAST_GLASS =
            new LiquidGlass(0, LiquidGlass.THEME_TINT, 100,
                    LiquidGlass.CARD.refraction(), 100,
                    TOAST_CORNER_RADIUS,
                    LiquidGlass.CARD.lensWidth(), LiquidGlass.CARD.fringe());

    private static final int TOAST_TIME_MIN = 25;
    private static final int TOAST_TIME_MAX = 400;

    private static final int TOAST_SIZE_MIN = 50;
    private static final int TOAST_SIZE_MAX = 200;
    private static final int TOAST_SIZE_DEFAULT = 85;

    private static final int UI_SCALE_MIN = 50;
    private static final int UI_SCALE_MAX = 200;

    /** A menu surface with its own editable glass, shared by everything drawn on it. */
    private enum Surface {
        /**
         * Arguments in order are label, description, authored blur, blur multiplier, legacy blur
         * multiplier, refraction, lens width, fringe, corner radius, preview width, preview height
         * and the style supplier.
         */
        BACKGROUND("Background", "The main panel and the world behind it", 48, 1, 2, 34, 6, 0f,
                18, 180f, 56f, WalksyLibPanelScreen::panelStyle),
        /** The mods list and category rail. */
        SIDE_PANELS("Side Panels", "The mods list and category rail",
                0, 1, 1, 40, 4, 1f,
                12, 150f, 48f,
                WalksyLibPanelScreen::sidebarStyle),
        /** The category strip across the top. */
        TAB_BAR("Tab Bar", "The category strip, search bar and Reset button",
                0, 1, 1, 30, 2, 0f,
                24, 180f, 26f, CategoryTabBar::barStyle),
        POPOVERS("Popovers", "Dropdowns, color pickers and other floating panels",
                10, 2, 6, 30, 2, 0f,
                14, 160f, 56f, () -> PopoverHost.panelStyle(PopoverHost.PANEL_LAYER)),
        CONTROLS("Controls", "Switches, sliders, buttons, cards and text boxes",
                0, 1, 1, 30, 2, 0f,
                24, 40f, 24f, () -> LiquidKnob.lensedKnobStyle(12)),
        ;

        private final String label;
        private final String description;
        private final int authoredBlur;
        private final LiquidGlass defaults;

        /** The older default this surface shipped with. */
        private final LiquidGlass legacyDefaults;

        /**
         * The real style a surface draws with, handed to the live preview so the swatch is the
         * holder's glass and not a generic frost standing in for it.
         */
        private final Supplier<GlassStyle> look;

        /** How the live preview is framed. */
        private final float previewWidth;

        private final float previewHeight;

        Surface(final String label, final String description, final int authoredBlur,
                final int blurMultiplier, final int legacyBlurMultiplier, final int refraction,
                final float lensWidth, final float fringe,
                final int cornerRadius,
                final float previewWidth, final float previewHeight,
                final Supplier<GlassStyle> look) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.label = label;
            this.description = description;
            this.authoredBlur = authoredBlur;
            // The default blur is the authored blur times the multiplier. POPOVERS gets 10 * 2 =
            // 20 and a legacy 10 * 6 = 60. Surfaces whose two multipliers match have legacy
            // defaults equal to their defaults.
            this.defaults = new LiquidGlass(authoredBlur * blurMultiplier,
                    0xFFFFFFFF, 100, refraction, 100, cornerRadius, lensWidth, fringe);
            // The complete legacy defaults, differing from the current defaults ONLY by blur. An
            // overlay value equal to this is the untouched baked number, not a choice to preserve.
            this.legacyDefaults = this.defaults.withBlur(authoredBlur * legacyBlurMultiplier);
            this.look = look;
        }
    }

    /** One glass per {@link Surface}, held live and handed to the surface by {@link #restyle(GlassStyle)}. */
    private final Map<Surface, LiquidGlass> surfaceGlass = new EnumMap<>(Surface.class);

    private WLColor accent = new WLColor(Theme.DARK.accentRgb());

    /** Scroll glide: 0 stops instantly, 100 is normal, 300 drifts three times as far. */
    private int scrollGlide = 150;

    private UiStyle style = UiStyle.MODERN;
    /** A style the live morph is heading for. Null when no style transition is pending. */
    private UiStyle queuedStyle;
    /** A theme the live morph is heading for. Null when no theme transition is pending. */
    private Theme queuedTheme;

    private ToastCorner toastCorner = ToastCorner.TOP_RIGHT;
    /** The notification cards' own glass. */
    private LiquidGlass toastGlass = TOAST_GLASS;
    private int toastTime = PERCENT_DEFAULT;
    private int toastSize = TOAST_SIZE_DEFAULT;
    private int uiScale = PERCENT_DEFAULT;

    private Config config;

    private boolean sidebarCategories;
    private boolean focusRing;

    private boolean updateChecks = true;

    /** Hidden from the menu; reached through {@link #updateChecksOption()}. */
    private Option<Boolean> updateChecksOption;

    public AppearanceConfig() {
        GlassStyle.restyler(this::restyle);
        // Every surface starts on its default glass.
        for (Surface surface : Surface.values()) {
            // restyle and cornerRadius dereference surfaceGlass.get without a null check, so every
            // Surface must have an entry.
            surfaceGlass.put(surface, surface.defaults);
        }
    }

    /** Builds and loads the Appearance config on first use. */
    public Config config() {
        // The hidden update option is built before the config so updateChecksOption() can hand it
        // out. load() runs once, at the end, after every option is registered.
        if (config == null) {
            updateChecksOption = Options.ofBoolean("Notify For New Updates",
                            this::checksForUpdates, true, this::setUpdateChecks)
                    .visibility(() -> false)
                    .build();
            config = Config.builder()
                    .path(PathUtils.ofGlobalDir("walksylib"))
                    .sharedFile()
                    .seedFrom(PathUtils.ofLibraryDir("walksylib"))
                    .movedFrom(PathUtils.ofConfigDir("walksylib-appearance"))
                    .category(Category.builder(CATEGORY)
                            .library()
                            .group(OptionGroup.builder("General")
                                    .option(Options.ofEnum("Style", this::targetStyle, UiStyle.MODERN, this::setStyle, UiStyle.class).build())
                                    .option(Options.ofBoolean("Light Mode", this::targetLightMode, true, this::setLightMode).build())
                                    .option(Options.ofNumber("UI Scale", () -> uiScale, PERCENT_DEFAULT, this::setUiScale)
                                            .range(UI_SCALE_MIN, UI_SCALE_MAX, 5)
                                            .build())
                                    .option(Options.ofNumber("Scroll Smoothness", () -> scrollGlide, 150, v -> scrollGlide = v)
                                            .range(PERCENT_MIN, PERCENT_MAX, 5)
                                            .description("How long scrolling keeps gliding after you stop")
                                            .build())
                                    .option(Options.ofBoolean("Text Box Focus Ring", this::focusRing, false, v -> focusRing = v)
                                            .description(OptionDescription.ofText(() -> "Sweep a light around the edge of a text box while it is being typed in."))
                                            .build())
                                    .build())
                            .group(OptionGroup.builder("Notifications")
                                    .option(Options.ofEnum("Corner", this::toastCorner, ToastCorner.TOP_RIGHT, this::setToastCorner, ToastCorner.class)
                                            .description(OptionDescription.ofText(() -> "Which corner notifications sit in and animate out of."))
                                            .build())
                                    .option(Options.ofNumber("Size", () -> toastSize, TOAST_SIZE_DEFAULT, v -> toastSize = v)
                                            .saveKey("Notification Size")
                                            .range(TOAST_SIZE_MIN, TOAST_SIZE_MAX, 5)
                                            .description("How big notification cards are, as a percentage of their normal size")
                                            .build())
                                    .option(Options.ofNumber("Time On Screen", () -> toastTime, PERCENT_DEFAULT, v -> toastTime = v)
                                            .range(TOAST_TIME_MIN, TOAST_TIME_MAX, 5)
                                            .build())
                                    .option(updateChecksOption)
                                    .option(Options.ofButton("Show Me One", this::previewToast).build())
                                    .build())
                            .group(OptionGroup.builder("Glass")
                                    .option(glass(Surface.BACKGROUND))
                                    .option(glass(Surface.SIDE_PANELS))
                                    .option(glass(Surface.TAB_BAR))
                                    .option(glass(Surface.POPOVERS))
                                    .option(glass(Surface.CONTROLS))
                                    .option(Options.ofLiquidGlass("Notifications", () -> toastGlass, TOAST_GLASS,
                                                    // A value still on the older default upgrades to the current one.
                                                    v -> toastGlass = LEGACY_TOAST_GLASS.equals(v) ? TOAST_GLASS : v)
                                            .saveKey("Notifications Glass")
                                            .preview(glass -> glass.toastStyle(0, 1f))
                                            .previewSize(TOAST_PREVIEW_WIDTH, TOAST_PREVIEW_HEIGHT)
                                            .description("The notification cards")
                                            .build())
                                    .build())
                            .group(OptionGroup.builder("Accent")
                                    .option(Options.ofColor("Accent Colour", () -> accent, new WLColor(Theme.DARK.accentRgb()), this::setAccent)
                                            .disableAlpha()
                                            .disableChroma()
                                            .build())
                                    .build())
                            .build())
                    .build();

            config.load();
        }
        return config;
    }

    public void save() {
        // Before config() has run there is nothing to save, so this does nothing.
        if (config != null) {
            config.save();
        }
    }

    /** One surface's glass option, previewed in the surface's own style. */
    private Option<LiquidGlass> glass(Surface surface) {
        var builder = Options.ofLiquidGlass(surface.label, () -> surfaceGlass.get(surface), surface.defaults,
                        v -> surfaceGlass.put(surface, surface.legacyDefaults.equals(v) ? surface.defaults : v))
                .saveKey(surface.label + " Glass")
                .description(surface.description)
                .preview(glass -> restyle(surface.look.get(), surface, glass))
                .previewSize(surface.previewWidth, surface.previewHeight);
        // The tab strip mixes shapes with different authored blur, so its blur is fixed.
        if (surface == Surface.TAB_BAR) builder.fixedBlur();
        return builder.build();
    }

    private void previewToast() {
        WalksyLib.getInstance().getToastManager().submit(
                WLToast.of("Notifications", "This is what a toast looks like!").info());
    }

    public void setAccent(WLColor value) {
        // This mutates the passed colour so a rainbow flag can never be stored. The override is
        // always fully opaque.
        value.setRainbow(false);
        accent = value;
        Theme.setAccentOverride(0xFF000000 | rgb(value));
        WalksyLibPanelScreen.applyAppearance();
    }

    public int accent() {
        return rgb(accent);
    }

    private static int rgb(WLColor color) {
        // RGB only; callers add alpha.
        return (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
    }

    public float uiScale() {
        return uiScale / 100f;
    }

    private void setUiScale(int value) {
        int clamped = Math.max(UI_SCALE_MIN, Math.min(UI_SCALE_MAX, value));
        // Clamping comes before the equality test, so an out-of-range value that lands on the
        // current scale does not refresh the panel.
        if (uiScale == clamped) return;
        uiScale = clamped;
        WalksyLibPanelScreen.applyAppearance();
    }

    public UiStyle style() {
        return style;
    }

    /** The style a live morph is heading for, or the current one when none is pending. */
    public UiStyle targetStyle() {
        return queuedStyle != null ? queuedStyle : style;
    }

    /**
     * A null choice falls back to MODERN. The comparison is against the target, so picking the
     * style already pending does not queue it twice.
     */
    private void setStyle(UiStyle value) {
        UiStyle next = value == null ? UiStyle.MODERN : value;
        if (targetStyle() == next) return;
        queuedStyle = next;
        // When swapAppearance returns true, the style is applied only by the callback handed to
        // it. Otherwise it is applied now and the panel refreshed. queuedStyle is set first so
        // targetStyle reports the new choice meanwhile.
        if (WalksyLibPanelScreen.swapAppearance(() -> applyStyle(next))) return;
        applyStyle(next);
        WalksyLibPanelScreen.applyAppearance();
    }

    private void applyStyle(UiStyle value) {
        style = value;
        // The pending value is cleared only if it still matches. A newer choice queued before this
        // callback runs is kept.
        if (queuedStyle == value) queuedStyle = null;
    }

    public boolean focusRing() {
        return focusRing;
    }

    public boolean checksForUpdates() {
        return updateChecks;
    }

    /** The update-check toggle. Builds the config first so the option exists. */
    public Option<Boolean> updateChecksOption() {
        config();
        return updateChecksOption;
    }

    private void setUpdateChecks(final boolean updateChecks) {
        final boolean changed = this.updateChecks != updateChecks;
        this.updateChecks = updateChecks;

        // Update checks are reapplied only on an actual change, so reloading the same value does
        // nothing.
        if (changed) WalksyLib.getInstance().applyUpdateChecks();
    }

    public boolean sidebarCategories() {
        return sidebarCategories;
    }

    public void setSidebarCategories(boolean value) {
        if (sidebarCategories == value) return;
        sidebarCategories = value;
        WalksyLibPanelScreen.applyAppearance();
    }

    public int panelTint() {
        return Theme.get().panelTint();
    }

    public int sidebarTint() {
        return Theme.get().sidebarTint();
    }

    /** The tab bar uses the theme's field tint. */
    public int tabBarTint() {
        return Theme.get().fieldTint();
    }

    public LiquidGlass toastGlass() {
        return toastGlass;
    }

    /** The notification glass a fresh config starts from. */
    public static LiquidGlass defaultToastGlass() {
        return TOAST_GLASS;
    }

    public float toastTimeScale() {
        // There is no clamp here. The default 100 gives 1.0.
        return toastTime / 100f;
    }

    /**
     * The Size setter stores values unclamped, so the range is enforced here. The default 85 gives
     * 0.85.
     */
    public float toastSizeScale() {
        return Math.max(TOAST_SIZE_MIN, Math.min(TOAST_SIZE_MAX, toastSize)) / 100f;
    }

    public ToastCorner toastCorner() {
        return toastCorner;
    }

    private void setToastCorner(ToastCorner value) {
        // A null corner falls back to TOP_RIGHT, the same as the option default.
        toastCorner = value == null ? ToastCorner.TOP_RIGHT : value;
    }

    public boolean lightMode() {
        // Every theme other than DARK counts as light.
        return WalksyLibPanelScreen.THEME != Theme.DARK;
    }

    private boolean targetLightMode() {
        return (queuedTheme != null ? queuedTheme : WalksyLibPanelScreen.THEME) != Theme.DARK;
    }

    public void setLightMode(boolean light) {
        Theme wanted = light ? Theme.LIGHT : Theme.DARK;
        if (targetLightMode() == light) return;
        queuedTheme = wanted;
        // This follows the same queue-then-apply order as setStyle, and applyTheme clears
        // queuedTheme only while it still matches.
        if (WalksyLibPanelScreen.swapAppearance(() -> applyTheme(wanted))) return;
        applyTheme(wanted);
        WalksyLibPanelScreen.applyAppearance();
    }

    private void applyTheme(Theme theme) {
        WalksyLibPanelScreen.THEME = theme;
        if (queuedTheme == theme) queuedTheme = null;
    }

    // The liquid pass

    /**
     * The surface a glass's appearance layer belongs to, or null for layers from 1000 up, which
     * this holder does not own.
     */
    private static Surface surfaceFor(int layer) {
        // The order matters: the sidebar and tab bar layers are matched before the 1000 cutoff and the
        // popover test. Any layer 0 or below, negatives included, counts as background.
        if (layer <= 0) return Surface.BACKGROUND;
        if (layer == WalksyLibPanelScreen.SIDEBAR_LAYER) return Surface.SIDE_PANELS;
        if (layer == CategoryTabBar.BAR_LAYER) return Surface.TAB_BAR;
        if (layer >= 1000) return null;
        if (PopoverHost.isPanelLayer(layer)) return Surface.POPOVERS;
        return Surface.CONTROLS;
    }

    /** A style this appearance may reshape: themed, not exempt, and not drawn in the HUD. */
    private static boolean applies(GlassStyle style) {
        return style != null
                && style.isThemed()
                && !style.isAppearanceExempt()
                && !WLRenderSystem.inHud();
    }

    /** The same rule for corner radius, keyed on corner theming instead. */
    private static boolean shapes(GlassStyle style) {
        return style != null
                && style.isCornerThemed()
                && !style.isAppearanceExempt()
                && !WLRenderSystem.inHud();
    }

    /**
     * A corner radius scaled by the surface's chosen roundness over its default.
     *
     * <p>Clamped to half the shorter side.
     */
    public float cornerRadius(GlassStyle style, float radius, float width, float height) {
        if (!shapes(style)) return radius;
        Surface surface = surfaceFor(style.getAppearanceLayer());
        if (surface == null) return radius;
        int wanted = surfaceGlass.get(surface).cornerRadius();
        int reference = surface.defaults.cornerRadius();
        if (wanted == reference || reference <= 0) return radius;
        float max = 0.5f * Math.min(width, height);
        // A negative radius stands for half the shorter side.
        float authored = radius < 0f ? max : radius;
        return Math.max(0f, Math.min(max, authored * wanted / reference));
    }

    /** Authored blur clamped to 0..512; the layer is not used. */
    public int blurRadius(int authored, int layer) {
        return Math.max(0, Math.min(512, authored));
    }

    public GlassStyle restyle(GlassStyle style) {
        if (!applies(style)) return style;
        Surface surface = surfaceFor(style.getAppearanceLayer());
        return surface == null ? style : restyle(style, surface, surfaceGlass.get(surface));
    }

    /**
     * Picks the drawn blur from the surface's authored blur, the style's own blur and the chosen
     * blur. POPOVERS is authored at 10 with a default of 20, so a style blurred 10 becomes
     * round(10 * 20 / 10) = 20 even on the default glass. A transparent popover style gets 20 - 10
     * = 10. A surface authored at 0 just adds the chosen blur.
     */
    private static GlassStyle restyle(GlassStyle style, Surface surface, LiquidGlass glass) {
        LiquidGlass defaults = surface.defaults;
        int authoredBlur = Math.max(0, style.getBlurRadius());
        int glassBlur;
        if (surface.authoredBlur <= 0) {
            // A surface authored without blur adds the chosen blur on top.
            glassBlur = authoredBlur + glass.blur();
        } else if (authoredBlur > 0) {
            // Scaled by the chosen blur over the surface's authored blur.
            glassBlur = Math.round(authoredBlur * (float) glass.blur() / surface.authoredBlur);
        } else {
            // A transparent style gets whatever the chosen blur exceeds the surface's default by.
            glassBlur = Math.max(0, glass.blur() - surface.authoredBlur);
        }
        // Labelled styles keep their authored blur.
        if (style.isLabelled()) glassBlur = authoredBlur;

        boolean tintOpacityChanged = !glass.followsTheme() || glass.tintStrength() != 100;
        boolean refractionChanged = glass.refraction() != defaults.refraction();
        boolean lensChanged = glass.lensWidth() != defaults.lensWidth();
        boolean fringeChanged = glass.fringe() != defaults.fringe();
        boolean shadowChanged = glass.shadow() != defaults.shadow();
        boolean innerChanged = glass.innerShadow() != defaults.innerShadow()
                || glass.shadows() != defaults.shadows();
        boolean advancedChanged = !glass.advanced().isEmpty();

        // Each setting is compared with the surface defaults, except blur, which is compared with
        // the style's own blur. Any difference forces a copy, so the authored style is never
        // mutated.
        if (glassBlur == authoredBlur && !tintOpacityChanged && !refractionChanged
                && !lensChanged && !fringeChanged
                && !shadowChanged && !innerChanged && !advancedChanged) {
            return style; // An untouched default passes the authored style through untouched.
        }

        GlassStyle restyled = style.copy()
                .blurRadius(Math.min(512, glassBlur));
        if (tintOpacityChanged) {
            restyled.tint(glass.tintColor(style.getTintColor()),
                    glass.tintAlpha(style.getTintAlpha()));
            // A tint strength of 100 or more leaves chroma and tone as authored. Lower strengths
            // pull them toward neutral.
            fadeToneWithTint(restyled, style, glass.tintStrength() / 100f);
        }

        if (refractionChanged) {
            restyled.refractionReach(adjust(style.getRefractionReach(),
                            glass.refraction() / 100f, defaults.refraction() / 100f))
                    .refractionStrength(adjust(style.getRefStrength(),
                            glass.refraction() / 100f, defaults.refraction() / 100f))
                    .bevel(adjust(style.getBevelHeight(),
                            glass.refraction() / 100f, defaults.refraction() / 100f));
        }
        if (lensChanged) {
            restyled.refractionThickness(
                    adjust(style.getRefThickness(), glass.lensWidth(), defaults.lensWidth()));
        }
        if (fringeChanged) {
            restyled.refractionDispersion(
                    adjust(style.getRefDispersion(), glass.fringe(), defaults.fringe()));
        }
        if (shadowChanged) {
            restyled.dropShadowStrength(glass.shadow() / Math.max(1f, defaults.shadow()));
        }
        if (shadowChanged || innerChanged) {
            glass.applyShadows(restyled, glass.shadow() / Math.max(1f, defaults.shadow()));
        }
        if (advancedChanged) {
            applyAdvanced(restyled, surface.look.get(), glass);
        }
        return restyled;
    }

    /**
     * Mth.lerp(keep, start, end) runs from start at keep 0 to the source value at keep 1. At
     * strength 50 a source chroma of 0.6 becomes 0.8. A negative strength counts as 0.
     */
    private static void fadeToneWithTint(GlassStyle restyled, GlassStyle source, float strength) {
        if (strength >= 1f) return;
        float keep = Math.max(0f, strength);
        restyled.chroma(Mth.lerp(keep, 1f, source.getChroma()));
        // A style with no tone range, where the ceiling is not above the floor, only has its
        // chroma changed.
        if (source.getToneCeiling() <= source.getToneFloor()) return;
        if (keep <= 0f) {
            // Zero strength collapses the tone range.
            restyled.toneRange(0f, 0f);
        } else {
            restyled.toneRange(Mth.lerp(keep, 0f, source.getToneFloor()),
                    Mth.lerp(keep, 1f, source.getToneCeiling()));
        }
    }

    /** Applies the glass's advanced parameters over the style, relative to the surface's reference look. */
    private static void applyAdvanced(GlassStyle style, GlassStyle reference, LiquidGlass glass) {
        // Pixel values follow the UI scale when the style resolves its scale.
        float pixelScale = style.isScaleResolved() ? WLScreen.uiScaleFactor() : 1f;
        glass.advanced().forEach((param, wanted) -> {
            switch (param.kind()) {
                case COLOR, ABSOLUTE -> param.set(style, wanted);
                case PIXELS -> param.set(style, adjustSigned(param.get(style), wanted,
                        param.get(reference), pixelScale));
                case RATIO -> param.set(style, adjustSigned(param.get(style), wanted,
                        param.get(reference), 1f));
                default -> {
                }
            }
        });
    }

    /** Proportional to the reference, or additive when the reference is (near) zero. */
    private static float adjustSigned(float authored, float wanted, float reference, float additiveScale) {
        // Near a zero reference the ratio would blow up, so the wanted value is added instead. For
        // PIXELS it is scaled by the UI scale first.
        return Math.abs(reference) > 1.0e-5f
                ? authored * wanted / reference
                : authored + wanted * additiveScale;
    }

    /** Proportional to the reference, or additive when it is not positive; never below zero. */
    private static float adjust(float authored, float wanted, float reference) {
        return Math.max(0f, reference > 0f ? authored * wanted / reference
                : authored + wanted);
    }

    public int scrollGlidePercent() {
        return scrollGlide;
    }

    /** The rate that makes the {@code scrollGlide} percentage true on screen. */
    public float scrollGlideSpeed(float authoredRate) {
        if (scrollGlide <= 0) return 0f;
        if (scrollGlide == 100) return authoredRate;
        return authoredRate * 100f / scrollGlide;
    }
}
