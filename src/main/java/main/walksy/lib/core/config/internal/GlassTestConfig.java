/*
 * Builds a library test category whose options are live preview cells for comparing glass
 * rendering, switch motion profiles and popover morph profiles. `config()` assembles the category
 * once and caches it. Style cells go through `render`, which draws a grey backdrop and then two
 * rows of pill buttons through `row` and `button`. Scenario cells go through `renderScenario`,
 * which paints a scene clipped to an inset rectangle and then lets a layout place glass shapes
 * over it. Every scene and layout is a static function held in a fixed list, and each one reads
 * the canvas time so that the same preview animates from frame to frame.
 */
package main.walksy.lib.core.config.internal;

import java.util.List;
import java.util.function.BiFunction;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.render.PreviewCanvas;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.control.ToggleMotion;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.resources.Identifier;

/**
 * Test page for the glass rendering: knob variants, backdrops and layouts,
 * each shown as a preview cell.
 */
public final class GlassTestConfig {

    /**
     * Category name.
     */
    public static final String CATEGORY = "Test";

    /**
     * Flat mid grey under the knobs.
     */
    private static final int BACKDROP = 0xFF808080;
    /**
     * Corner radius of the grey backdrop glass in `render`, in logical pixels, multiplied by
     * `uiScale` before use.
     */
    private static final float BACKDROP_RADIUS = 8.0F;

    /**
     * Backdrop tint alpha for the grey.
     */
    private static final float OPAQUE_TINT = 1.25F;

    /**
     * Widget heights to render, logical pixels (scaled by uiScale).
     */
    private static final float[] SIZES = {12.0F, 18.0F, 26.0F, 36.0F};

    /**
     * Pill width per unit of height.
     */
    private static final float WIDTH_PER_HEIGHT = 2.2F;

    /**
     * Label size per unit of widget height.
     */
    private static final float LABEL_PER_HEIGHT = 0.42F;

    /**
     * Light row centre, as a fraction of the preview height.
     */
    private static final float LIGHT_ROW = 0.3F;
    /**
     * Dark row centre, as a fraction of the preview height.
     */
    private static final float DARK_ROW = 0.72F;

    /**
     * Bevel width per refraction band.
     */
    private static final float BEVEL_PER_BAND = 0.34F;

    /**
     * Cap-to-em ratio used to place the label on the cap line.
     */
    private static final float CAP_HEIGHT_RATIO = 0.59043F;

    /**
     * Tint colour and alpha handed to each variant's look for the light and dark rows. The colours
     * carry no alpha byte because the alpha is passed as a separate float, so the dark row gets
     * tint 0 at alpha 0.8.
     */
    private static final int LIGHT_TINT = 0xFFFFFF;
    private static final int DARK_TINT = 0;
    private static final float LIGHT_TINT_ALPHA = 0.06F;
    private static final float DARK_TINT_ALPHA = 0.8F;

    // Label colors, chosen to contrast with each band's own tint.
    private static final int LIGHT_LABEL = 0xFF000000;
    private static final int DARK_LABEL = 0xFFFFFFFF;

    private static final int FLANK = 0;
    // Inner rim colour.
    private static final int RIM = 0xFFFFFF;

    /**
     * Text drawn on every pill in the style comparison rows.
     */
    private static final String LABEL = "Label";

    /**
     * Glass layer for the scenario shapes.
     */
    private static final int SCENE_LAYER = 22;

    /**
     * Inset of the scene from the preview edges.
     */
    private static final float SCENE_INSET = 3.0F;

    // Knob width per unit of height for the layouts.
    private static final float KNOB_WIDTH_PER_HEIGHT = 1.7F;

    // Blur radius for the sample popover panels.
    private static final float POPOVER_BLUR = 30.0F;

    // Variable size ladder, logical pixels.
    private static final float[] LADDER = {
            8, 12, 16, 20, 26, 32, 40,
    };

    // Vanilla block textures for the block scene.
    private static final Identifier[] BLOCKS = {
            Identifier.withDefaultNamespace("textures/block/stone.png"),
            Identifier.withDefaultNamespace("textures/block/grass_block_side.png"),
            Identifier.withDefaultNamespace("textures/block/oak_planks.png"),
            Identifier.withDefaultNamespace("textures/block/diamond_ore.png"),
            Identifier.withDefaultNamespace("textures/block/bricks.png"),
            Identifier.withDefaultNamespace("textures/block/gold_block.png"),
    };

    /**
     * Lines cycled by `textWall`. Each one is drawn doubled with two spaces between the copies,
     * and the index wraps with modulo, so any number of visible rows reuses these six.
     */
    private static final String[] TEXT_LINES = {
            "The quick brown fox jumps over the lazy dog",
            "Liquid glass should keep text readable underneath",
            "0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            "Small print: lens edges bend the letters near the rim",
            "WalksyLib glass test page, scrolling text scene",
            "abcdefghijklmnopqrstuvwxyz .,:;!?()[]{}",
    };

    /**
     * One glass style under comparison; look builds it from a tint and tint
     * alpha.
     */
    private record Variant(String name, String description, BiFunction<Integer, Float, GlassStyle> look) {}

    /**
     * A background: produces the draw commands under the test glass.
     */
    private interface Scene {
        /**
         * Draws the background into the rectangle from (x0, y0) to (x1, y1) while a scissor clips
         * output to that rectangle. The arguments s and time are the UI scale and the canvas time.
         */
        void paint(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float uiScale, float time);
    }

    /**
     * Places the test glass shapes over whatever the scene drew.
     */
    private interface Layout {
        /**
         * Runs after the scene, outside the scissor, and gets no bounds, so each layout positions
         * its shapes from the canvas rectangle itself.
         */
        void place(PreviewCanvas canvas, float uiScale, float time);
    }

    /**
     * Pairs one background with one glass arrangement. The name becomes both the option label and
     * part of its save key.
     */
    private record Scenario(String name, String description, Scene scene, Layout layout) {}

    /**
     * One toggle cell. The motion profile is attached to the toggle's option in `switchGroup`.
     */
    private record SwitchVariant(String name, String description, ToggleMotion motion) {}

    /**
     * One popover cell. The demo is stored as the option's fixed value in `popoverGroup`.
     */
    private record PopoverVariant(String name, String description, PopoverDemo demo) {}

    /**
     * Style variants shown by `render`. Each look receives the row's tint and alpha, so the same
     * style is seen once on the light row and once on the dark row.
     */
    private static final List<Variant> VARIANTS = List.of(
            new Variant("Controls Default",
                    "The glass knobs, buttons and the search bar now use, without the drop shadow",
                    (tint, alpha) -> LiquidKnob.bevelKnobStyle(12)
                            .tint(tint, alpha)
                            .outline(1.0F, 0, 0.33F)),
            new Variant("A2d", "The test version, with light bands that shrink on small widgets",
                    (tint, alpha) -> apple(tint, alpha, 2.0F, 30.0F, 30.0F, 0.22F, 0.33F)));

    /**
     * Backdrops for the large glass shapes: each one stresses a different part
     * of the lens (motion lines, hard boundaries, busy color, scrolling text).
     */
    private static final List<Scenario> BACKGROUNDS = List.of(
            new Scenario("Pure White", "Solid white behind every kind of glass",
                    (c, x0, y0, x1, y1, s, t) -> solid(c, x0, y0, x1, y1, 0xFFFFFFFF), GlassTestConfig::standardLayout),
            new Scenario("Pure Black", "Solid black behind every kind of glass",
                    (c, x0, y0, x1, y1, s, t) -> solid(c, x0, y0, x1, y1, 0xFF000000), GlassTestConfig::standardLayout),
            new Scenario("Apple Grey", "The #808080 grey from the Apple design kit",
                    (c, x0, y0, x1, y1, s, t) -> solid(c, x0, y0, x1, y1, 0xFF808080), GlassTestConfig::standardLayout),
            new Scenario("Light Interface", "A light settings screen with cards and text rows",
                    (c, x0, y0, x1, y1, s, t) -> interfaceScene(c, x0, y0, x1, y1, s, t, false),
                    GlassTestConfig::standardLayout),
            new Scenario("Dark Interface", "A dark settings screen with cards and text rows",
                    (c, x0, y0, x1, y1, s, t) -> interfaceScene(c, x0, y0, x1, y1, s, t, true),
                    GlassTestConfig::standardLayout),
            new Scenario("Scrolling Stripes", "Black and white vertical stripes sliding sideways, shows the lens bending lines",
                    GlassTestConfig::verticalStripes, GlassTestConfig::standardLayout),
            new Scenario("Falling Stripes", "Horizontal stripes moving down, shows the top and bottom bands",
                    GlassTestConfig::horizontalStripes, GlassTestConfig::standardLayout),
            new Scenario("Checkerboard", "A still checkerboard, shows distortion at the edges",
                    (c, x0, y0, x1, y1, s, t) -> checker(c, x0, y0, x1, y1, s, 0, 0), GlassTestConfig::standardLayout),
            new Scenario("Panning Checkerboard", "A checkerboard drifting diagonally",
                    (c, x0, y0, x1, y1, s, t) -> checker(c, x0, y0, x1, y1, s, t * 9.0F * s, t * 5.0F * s),
                    GlassTestConfig::standardLayout),
            new Scenario("Fine Grid", "One pixel grid lines, shows aliasing and crispness",
                    GlassTestConfig::fineGrid, GlassTestConfig::standardLayout),
            new Scenario("Rainbow Sweep", "A full colour gradient sliding sideways, shows chromatic aberration",
                    GlassTestConfig::rainbow, GlassTestConfig::standardLayout),
            new Scenario("Colour Blocks", "Large saturated blocks sliding past each other",
                    GlassTestConfig::colourBlocks, GlassTestConfig::standardLayout),
            new Scenario("Bright Orbs", "Glowing orbs floating on a dark sky",
                    GlassTestConfig::orbs, GlassTestConfig::standardLayout),
            new Scenario("Text Wall", "Lines of text scrolling up behind the glass",
                    GlassTestConfig::textWall, GlassTestConfig::standardLayout),
            new Scenario("Half Black, Half White", "A hard split with glass sitting on both sides of it",
                    GlassTestConfig::split, GlassTestConfig::standardLayout),
            new Scenario("Minecraft Blocks", "Tiled block textures scrolling slowly",
                    GlassTestConfig::blocks, GlassTestConfig::standardLayout),
            new Scenario("Sky and Clouds", "A Minecraft style sky with drifting clouds over grass",
                    GlassTestConfig::sky, GlassTestConfig::standardLayout),
            new Scenario("Static Noise", "Random grey noise that changes ten times a second",
                    GlassTestConfig::noise, GlassTestConfig::standardLayout),
            new Scenario("Flashing", "The whole background flips between white and black every second",
                    (c, x0, y0, x1, y1, s, t) -> solid(c, x0, y0, x1, y1, ((int) t % 2 == 0) ? 0xFFFFFFFF : 0xFF000000),
                    GlassTestConfig::standardLayout),
            new Scenario("Spotlight", "A bright light sweeping across a dark background",
                    GlassTestConfig::spotlight, GlassTestConfig::standardLayout)
    );

    /**
     * Layouts: size ladders, merging knobs and glass moving over still scenes.
     */
    private static final List<Scenario> LAYOUTS = List.of(
            new Scenario("Size Ladder", "Knobs from 8 to 40 tall over moving stripes, to compare small and large glass",
                    GlassTestConfig::verticalStripes, GlassTestConfig::ladderLayout),
            new Scenario("Size Ladder On Grey", "The same ladder on the Apple grey",
                    (c, x0, y0, x1, y1, s, t) -> solid(c, x0, y0, x1, y1, 0xFF808080), GlassTestConfig::ladderLayout),
            new Scenario("Liquid Merge", "Two knobs drifting together and apart over a checkerboard",
                    (c, x0, y0, x1, y1, s, t) -> checker(c, x0, y0, x1, y1, s, 0, 0), GlassTestConfig::mergeLayout),
            new Scenario("Moving Glass", "Glass circling over a still checkerboard, the opposite of the moving backgrounds",
                    (c, x0, y0, x1, y1, s, t) -> checker(c, x0, y0, x1, y1, s, 0, 0), GlassTestConfig::movingLayout),
            new Scenario("Moving Glass Over Text", "Glass circling over still text",
                    (c, x0, y0, x1, y1, s, t) -> textWall(c, x0, y0, x1, y1, s, 0), GlassTestConfig::movingLayout)
    );

    /**
     * Cached result of `config()`, null until the first call.
     */
    private Config config;

    /**
     * Builds the category on the first call and returns the same instance afterwards. Group order
     * here is the order in the category: switches, popovers, styles, backgrounds, layouts. The
     * method is not synchronized, so two first calls on different threads could each build a
     * config.
     */
    public Config config() {
        if (config == null) {
            // Style preview cells are built inline because they use `render` rather than the
            // scenario path, and unlike the other groups they set no save key.
            var styles = OptionGroup.builder("Styles");
            for (Variant variant : VARIANTS) {
                styles.option(Options
                        .ofPreview(variant.name(), canvas -> render(canvas, variant))
                        .description(variant.description())
                        .build());
            }
            // The config path is a library-directory path named "walksylib-test", so test values
            // are stored apart from the library's own settings.
            config = Config.builder()
                    .path(PathUtils.ofLibraryDir("walksylib-test"))
                    .category(Category.builder(CATEGORY)
                            .library()
                            .group(switchGroup())
                            .group(popoverGroup())
                            .group(styles.build())
                            .group(scenarioGroup("Backgrounds", BACKGROUNDS))
                            .group(scenarioGroup("Layouts", LAYOUTS))
                            .build())
                    .build();
        }
        return config;
    }

    // Switch motion profiles to compare side by side.
    private static List<SwitchVariant> switchVariants() {
        // Returns a new list on every call. `switchGroup` calls it once per build, and the option
        // names here also feed the save keys, so each name must stay distinct within the list.
        return List.of(
                new SwitchVariant("Current", "The switch as it ships today", ToggleMotion.DEFAULT),
                new SwitchVariant("iOS Lens",
                        "Knob swells into a clear lens that hangs past the track, magnifies it, and frosts as it shrinks back",
                        ToggleMotion.create()
                                .pressOutset(3.2F).pressWidthRatio(1.8F).pressShift(0.22F)
                                .material(30.0F, 9.0F)
                                .sizeSpring(300.0F, 17.0F).releaseSpring(320.0F, 25.0F)
                                .lensRefraction(1.7F).lensRim(2.2F).releaseFrost(0.85F)
                                .trackFlip(0.5F).trackColorSpeed(9.0F)),
                new SwitchVariant("iOS Lens, Clear", "Same lens, no frost on the way back, stronger magnification",
                        ToggleMotion.create()
                                .pressOutset(3.2F).pressWidthRatio(1.8F).pressShift(0.22F)
                                .material(30.0F, 12.0F)
                                .sizeSpring(300.0F, 17.0F).releaseSpring(320.0F, 25.0F)
                                .lensRefraction(2.2F).lensRim(2.6F)
                                .trackFlip(0.5F).trackColorSpeed(9.0F)),
                new SwitchVariant("iOS Lens, Frosted", "Milky lens that slowly clears into a solid knob",
                        ToggleMotion.create()
                                .pressOutset(3.2F).pressWidthRatio(1.8F).pressShift(0.22F)
                                .material(24.0F, 5.0F)
                                .sizeSpring(280.0F, 18.0F).releaseSpring(260.0F, 24.0F)
                                .lensRefraction(1.5F).lensRim(1.6F).lensTint(0.12F).releaseFrost(1.0F)
                                .trackFlip(0.5F).trackColorSpeed(7.0F)),
                new SwitchVariant("iOS Lens, Bouncy", "Lens overshoots when it pops up and wobbles back into the knob",
                        ToggleMotion.create()
                                .pressOutset(3.4F).pressWidthRatio(1.8F).pressShift(0.22F)
                                .material(32.0F, 9.0F)
                                .sizeSpring(220.0F, 9.0F).releaseSpring(240.0F, 11.0F)
                                .stretch(0.05F, 6.0F, 140.0F, 7.0F).minHeightScale(0.70F)
                                .lensRefraction(1.7F).lensRim(2.2F).releaseFrost(0.7F)
                                .trackFlip(0.5F).trackColorSpeed(9.0F)),
                new SwitchVariant("Big Bubble", "Oversized lens that swallows most of the track",
                        ToggleMotion.create()
                                .pressOutset(6.0F).pressWidthRatio(1.55F).pressShift(0.35F)
                                .material(28.0F, 8.0F)
                                .sizeSpring(260.0F, 15.0F).releaseSpring(280.0F, 22.0F)
                                .lensRefraction(1.9F).lensRim(2.4F).releaseFrost(0.8F)
                                .trackFlip(0.5F).trackColorSpeed(9.0F)),
                new SwitchVariant("Jelly Drag",
                        "Soft knob that stretches hard while you drag and settles with a wobble",
                        ToggleMotion.create()
                                .pressOutset(3.0F).pressWidthRatio(1.7F).pressShift(0.15F)
                                .material(30.0F, 10.0F)
                                .sizeSpring(200.0F, 10.0F).releaseSpring(220.0F, 10.0F)
                                .dragSpring(220.0F, 18.0F).settleSpring(90.0F, 9.0F)
                                .stretch(0.08F, 8.0F, 110.0F, 6.0F).minHeightScale(0.62F)
                                .lensRefraction(1.6F).releaseFrost(0.6F)
                                .trackFlip(0.5F)),
                new SwitchVariant("Quick Tap", "Small fast lens, tight springs, no wobble",
                        ToggleMotion.create()
                                .pressOutset(2.2F).pressWidthRatio(1.65F).pressShift(0.1F)
                                .material(50.0F, 16.0F)
                                .sizeSpring(600.0F, 40.0F).sizeFollow(55.0F).settleSpring(200.0F, 26.0F)
                                .lensRefraction(1.4F).releaseFrost(0.5F)
                                .trackFlip(0.5F).trackColorSpeed(14.0F)),
                new SwitchVariant("Slow Motion", "iOS Lens at quarter speed, to compare against the recording",
                        ToggleMotion.create()
                                .pressOutset(3.2F).pressWidthRatio(1.8F).pressShift(0.22F)
                                .material(8.0F, 2.5F)
                                .sizeSpring(40.0F, 6.0F).releaseSpring(45.0F, 9.0F)
                                .dragSpring(60.0F, 14.0F).settleSpring(25.0F, 7.0F)
                                .lensRefraction(1.7F).releaseFrost(0.85F)
                                .trackFlip(0.5F).trackColorSpeed(3.0F)));
    }

    // Popover morph profiles to compare side by side.
    private static List<PopoverVariant> popoverVariants() {
        // Returns a new list of demos. The trailing constructor arguments of `PopoverDemo` are
        // passed through unchanged, and each profile starts from a `MorphProfile` preset with
        // chained overrides on top.
        return List.of(
                new PopoverVariant("Current", "The popover morph as it ships today",
                        new PopoverDemo(MorphProfile.apple(),
                                1.0F, 0, 300, 20, false, PopoverDemo.music())),
                new PopoverVariant("Bubble Pop",
                        "Hold to swell the button into a white bubble, release to fling it into the menu (first recording)",
                        new PopoverDemo(MorphProfile.apple()
                                .swellFactor(1.35F).swellTicks(0.6F).swellOmega(1.5F)
                                .flightOmegaX(0.95F).flightZetaX(0.64F)
                                .flightOmegaY(0.85F).flightZetaY(0.58F)
                                .overshootFraction(0.10F).overshootMax(10.0F).anchorResidue(0.55F)
                                .bridge(0.6F).contentBlur(5.0F)
                                .contentRevealStart(0.2F).contentRevealFull(0.7F)
                                .contentAlphaTicks(5.0F)
                                .openGlow(0.4F),
                                1.32F, 0.95F, 320, 15, false, PopoverDemo.music())),
                new PopoverVariant("Bubble Pop, Big Swell",
                        "Bubble Pop with a much bigger press swell, closer to the size jump in the first recording",
                        new PopoverDemo(MorphProfile.apple()
                                .swellFactor(1.25F).swellTicks(0.5F).swellOmega(1.5F)
                                .flightOmegaX(0.95F).flightZetaX(0.64F)
                                .flightOmegaY(0.85F).flightZetaY(0.58F)
                                .overshootFraction(0.10F).overshootMax(10.0F).anchorResidue(0.55F)
                                .bridge(0.6F).contentBlur(5.0F)
                                .contentRevealStart(0.2F).contentRevealFull(0.7F)
                                .contentAlphaTicks(5.0F)
                                .openGlow(0.4F),
                                1.70F, 1.0F, 260, 13, false, PopoverDemo.music())),
                new PopoverVariant("Droplet",
                        "Button lights up, then a droplet stretches out of it and settles into the menu (second recording)",
                        new PopoverDemo(MorphProfile.apple()
                                .swellFactor(1.15F).swellBias(0.6F).swellTicks(0.8F)
                                .flightOmegaX(1.15F).flightZetaX(0.80F)
                                .flightOmegaY(0.72F).flightZetaY(0.60F)
                                .meltGain(0.07F).meltCap(0.07F)
                                .anchorResidue(0.80F).bridge(0.85F)
                                .contentBlur(6.0F)
                                .contentRevealStart(0.3F).contentRevealFull(0.8F)
                                .contentAlphaTicks(6.0F)
                                .closeFlash(0.85F).closeFlashTicks(3.5F)
                                .openGlow(0),
                                1.08F, 0.85F, 420, 22, false, PopoverDemo.screenshot())),
                new PopoverVariant("Droplet, Flash Only", "Current morph with the white flash when you pick an item",
                        new PopoverDemo(MorphProfile.apple()
                                .contentBlur(4.0F)
                                .closeFlash(1.0F).closeFlashTicks(4.0F),
                                1.05F, 0.85F, 420, 22, false, PopoverDemo.screenshot())),
                new PopoverVariant("Jelly", "Low damping on every edge so the menu wobbles into place",
                        new PopoverDemo(MorphProfile.apple()
                                .flightZetaX(0.45F).flightZetaY(0.42F)
                                .collapseZetaX(0.5F).collapseZetaY(0.48F)
                                .overshootFraction(0.16F).overshootMax(16.0F)
                                .contentBlur(4.0F),
                                1.15F, 0.6F, 260, 10, false, PopoverDemo.music())),
                new PopoverVariant("Gooey", "Heavy residue and bridge blobs, stays round for longer",
                        new PopoverDemo(MorphProfile.blobby()
                                .anchorResidue(0.95F).bridge(1.0F).meltGain(0.09F).meltCap(0.09F)
                                .contentBlur(5.0F).contentRevealStart(0.45F).contentRevealFull(0.9F),
                                1.2F, 0.7F, 300, 16, false, PopoverDemo.music())),
                new PopoverVariant("Snappy", "Fast springs, short swell, light blur",
                        new PopoverDemo(MorphProfile.apple()
                                .swellTicks(0.4F).swellOmega(1.8F)
                                .flightOmegaX(1.6F).flightZetaX(0.85F)
                                .flightOmegaY(1.5F).flightZetaY(0.8F)
                                .collapseOmegaX(1.6F).collapseOmegaY(1.5F).contractOmega(1.6F)
                                .contentBlur(2.0F).contentAlphaTicks(2.5F),
                                1.1F, 0.5F, 600, 30, true, PopoverDemo.music())),
                new PopoverVariant("Slow Motion",
                        "Bubble Pop at roughly half speed, to compare against the recordings",
                        new PopoverDemo(MorphProfile.apple()
                                .swellFactor(1.35F).swellTicks(1.4F).swellOmega(0.7F)
                                .flightOmegaX(0.5F).flightZetaX(0.64F)
                                .flightOmegaY(0.45F).flightZetaY(0.58F)
                                .collapseOmegaX(0.55F).collapseOmegaY(0.5F).contractOmega(0.5F)
                                .collapseTicks(4.8F)
                                .anchorResidue(0.55F)
                                .bridge(0.6F).contentBlur(5.0F)
                                .contentRevealStart(0.2F).contentRevealFull(0.7F)
                                .contentAlphaTicks(10.0F)
                                .closeFlash(0.85F).closeFlashTicks(7.0F),
                                1.32F, 0.95F, 120, 9, false, PopoverDemo.screenshot())));
    }

    /**
     * Each toggle's value lives in one slot of the local boolean array. The getter and setter
     * lambdas capture the array and a fixed index, so the array stays alive as long as the options
     * that use it.
     */
    private static OptionGroup switchGroup() {
        var group = OptionGroup.builder("Switch Motion");
        var variants = switchVariants();
        // Interactive cells: each toggle animates against its own motion
        // profile so the profiles can be compared side by side.
        boolean[] state = new boolean[variants.size()];
        for (int i = 0; i < variants.size(); i++) {
            // The index is copied into a final local because the lambdas below cannot capture the
            // changing loop variable.
            final int index = i;
            SwitchVariant variant = variants.get(i);
            // Even cells start on and odd cells start off, so neighbouring switches begin in
            // opposite states. The default value passed to `ofBoolean` uses the same parity, so
            // both agree.
            state[i] = (i % 2) == 0;
            Option<Boolean> option = Options
                    .ofBoolean(variant.name(), () -> state[index], (i % 2) == 0, value -> state[index] = value)
                    .saveKey("Switch Motion " + variant.name())
                    .description(variant.description())
                    .build();
            // The motion profile is attached to the built option before the option is added to the
            // group.
            ToggleMotion.assign(option, variant.motion());
            group.option(option);
        }
        return group.build();
    }

    /**
     * Each popover cell is a `SimpleOptionBuilder` whose getter always returns the same demo
     * object, which is also passed as the default value. No setter is given, and the value type is
     * `PopoverDemo.class`.
     */
    private static OptionGroup popoverGroup() {
        var group = OptionGroup.builder("Popover Motion");
        for (PopoverVariant variant : popoverVariants()) {
            // Each cell holds its demo as a fixed value.
            PopoverDemo demo = variant.demo();
            // The constructor arguments here are name, getter, default, setter (null) and value
            // class.
            group.option(new SimpleOptionBuilder<>(
                    variant.name(),
                    () -> demo,
                    demo,
                    null,
                    PopoverDemo.class)
                    .saveKey("Popover Motion " + variant.name())
                    .description(variant.description())
                    .build());
        }
        return group.build();
    }

    /**
     * Turns a scenario list into preview options. Each save key joins the group name and the
     * scenario name, for example "Backgrounds Checkerboard", so equal scenario names in different
     * groups still get separate keys.
     */
    private static OptionGroup scenarioGroup(String name, List<Scenario> scenarios) {
        var group = OptionGroup.builder(name);
        for (Scenario scenario : scenarios) {
            group.option(Options
                    .ofPreview(scenario.name(), canvas -> renderScenario(canvas, scenario))
                    .saveKey(name + " " + scenario.name())
                    .description(scenario.description())
                    .build());
        }
        return group.build();
    }

    /**
     * Paints the scene inside a rectangle inset by 3 logical pixels times the scale, then places
     * the glass. Example: with `uiScale` 2 and a canvas at x = 100 with width 200, the inset is 6,
     * giving x0 = 106 and x1 = 294. The scene is clipped to that rectangle, while the layout draws
     * over the full canvas.
     */
    private static void renderScenario(PreviewCanvas canvas, Scenario scenario) {
        WLGraphics2D graphics = canvas.graphics();
        float s = canvas.uiScale();
        float inset = SCENE_INSET * s;
        float x0 = canvas.x() + inset;
        float y0 = canvas.y() + inset;
        float x1 = canvas.x() + canvas.width() - inset;
        float y1 = canvas.y() + canvas.height() - inset;
        // The scissor stops scenes that start one period or tile before x0, or run past x1, from
        // drawing outside the inset rectangle.
        graphics.enableScissorWithin(x0, y0, x1, y1);
        try {
            // The canvas time is read once here and again for the layout. Both reads are plain
            // calls, and the scene and the layout each get their own value.
            scenario.scene().paint(canvas, x0, y0, x1, y1, s, canvas.time());
        } finally {
            // Sits in a finally block so the scissor is turned off even if a scene throws.
            // Otherwise the clip would stay on for later drawing.
            graphics.disableScissor();
        }
        // Runs after the scissor is off, so glass shapes near the edges are not cut by the scene's
        // clip.
        scenario.layout().place(canvas, s, canvas.time());
    }

    /**
     * Fills a plain rectangle whose colour alpha is replaced with the canvas alpha, so the whole
     * scene fades together with the preview.
     */
    private static void solid(PreviewCanvas canvas, float x0, float y0, float x1, float y1, int color) {
        canvas.graphics().fill(x0, y0, x1, y1, fade(canvas, color), null);
    }

    /**
     * Replaces the colour's alpha with the canvas alpha through `ColorUtils.withAlpha`. The result
     * does not keep the colour's own alpha byte, which is why scenes pass fully opaque colours.
     */
    private static int fade(PreviewCanvas canvas, int color) {
        return ColorUtils.withAlpha(color, canvas.alpha());
    }

    /**
     * Wraps the hue into the range 0 to 1 by subtracting its floor, so 1.3 becomes 0.3 and -0.2
     * becomes 0.8. Callers can then add time to the hue freely. The alpha byte is then set to
     * fully opaque.
     */
    private static int hsb(float hue, float saturation, float brightness) {
        return WLColor.getHSBColor(hue - (float) Math.floor(hue), saturation, brightness).getRGB() | 0xFF000000;
    }

    /**
     * Fills a rounded rectangle by passing the same faded colour to all four gradient corners,
     * which gives a flat colour with rounded corners.
     */
    private static void rounded(PreviewCanvas canvas, float x0, float y0, float x1, float y1, int color, float radius) {
        int c = fade(canvas, color);
        canvas.graphics().fillRoundedGradient(x0, y0, x1, y1, c, c, c, c, radius);
    }

    /**
     * Paints a settings-style page: two columns of cards that scroll upward, each holding a title,
     * a subtitle, a separator and a small rounded pill. The dark flag only switches colours, not
     * the geometry.
     */
    private static void interfaceScene(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t, boolean dark) {
        solid(canvas, x0, y0, x1, y1, dark ? 0xFF000000 : 0xFFF2F2F7);
        int card = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        int text = dark ? 0xFFEBEBF5 : 0xFF1C1C1E;
        int secondary = dark ? 0xFF8E8E93 : 0xFF8E8E93;
        int separator = dark ? 0xFF38383A : 0xFFC6C6C8;
        // Cards scroll upward over time.
        float scroll = (t * 8.0F * s) % (60.0F * s);
        // Each column is 44 percent of the width. With an 8-pixel left margin and a 12-pixel gap
        // (both times the scale), a 200-pixel-wide scene at s = 1 has cards at x 8–96 and 108–196.
        float cardW = (x1 - x0) * 0.44F;
        for (int column = 0; column < 2; column++) {
            float cx0 = x0 + 8.0F * s + column * (cardW + 12.0F * s);
            // Starting at y0 minus the scroll makes the top card partly off-screen, and the loop
            // stops only once a card begins at or below y1, so the area is covered at both ends.
            for (float cy = y0 - scroll; cy < y1; cy += 60.0F * s) {
                rounded(canvas, cx0, cy + 6.0F * s, cx0 + cardW, cy + 54.0F * s, card, 10.0F * s);
                canvas.text("Setting", cx0 + 8.0F * s, cy + 22.0F * s, 8.0F * s, text);
                canvas.text("Description", cx0 + 8.0F * s, cy + 34.0F * s, 6.0F * s, secondary);
                // The separator is at least 1 logical pixel thick, or half the scale if that is
                // larger, so it does not vanish at small scales.
                canvas.graphics().fill(cx0 + 8.0F * s, cy + 40.0F * s, cx0 + cardW - 8.0F * s,
                        cy + 40.0F * s + Math.max(1.0F, s * 0.5F), fade(canvas, separator), null);
                rounded(canvas, cx0 + cardW - 30.0F * s, cy + 14.0F * s,
                        cx0 + cardW - 8.0F * s, cy + 26.0F * s, 0xFF34C759, 6.0F * s);
            }
        }
    }

    /**
     * Draws black bars half a period wide on white. The offset is the time-driven shift modulo the
     * period, in the range 0 up to the period. Starting one period left of x0 covers the left edge
     * for every offset: at s = 1 and offset 6, the first bar spans x0 − 6 to x0 and the next spans
     * x0 + 6 to x0 + 12.
     */
    private static void verticalStripes(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFFFFFFFF);
        float period = 12.0F * s;
        float offset = (t * 20.0F * s) % period;
        for (float x = x0 - period + offset; x < x1; x += period) {
            canvas.graphics().fill(x, y0, x + period / 2.0F, y1, fade(canvas, 0xFF000000), null);
        }
    }

    /**
     * Draws the vertical counterpart of the stripes: light bands 40 percent of a 10-pixel period
     * on a dark base, moving down as time grows. Starting one period above y0 fills the top edge.
     */
    private static void horizontalStripes(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFF1E1E1E);
        float period = 10.0F * s;
        float offset = (t * 14.0F * s) % period;
        for (float y = y0 - period + offset; y < y1; y += period) {
            canvas.graphics().fill(x0, y, x1, y + period * 0.4F, fade(canvas, 0xFFF5F5F5), null);
        }
    }

    /**
     * Starts two cells before each edge and wraps the pan at two cells. A wrap therefore moves the
     * grid by an even number of cells, and the `(row + column)` parity stays the same, so the
     * panning pattern continues without flipping colours. A pan of zero gives the still board.
     */
    private static void checker(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float panX, float panY) {
        float cell = 10.0F * s;
        float ox = panX % (cell * 2.0F);
        float oy = panY % (cell * 2.0F);
        solid(canvas, x0, y0, x1, y1, 0xFFE8E8E8);
        int row = 0;
        for (float y = y0 - cell * 2.0F + oy; y < y1; y += cell, row++) {
            int column = 0;
            for (float x = x0 - cell * 2.0F + ox; x < x1; x += cell, column++) {
                // Only cells with an even sum of row and column are filled. The others show the
                // light base fill underneath.
                if (((row + column) & 1) == 0) {
                    canvas.graphics().fill(x, y, x + cell, y + cell, fade(canvas, 0xFF303030), null);
                }
            }
        }
    }

    /**
     * Draws grid lines exactly one device pixel wide. The width is 1 divided by device pixels per
     * logical pixel, clamped so it is never wider than 1 logical pixel: 2 device pixels per
     * logical pixel gives 0.5. Lines repeat every 6 logical pixels times the scale, starting at
     * the top-left corner.
     */
    private static void fineGrid(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFFFAFAFA);
        float pixel = 1.0F / Math.max(1.0F, DevicePixels.perLogicalX());
        float step = 6.0F * s;
        int line = fade(canvas, 0xFF202020);
        for (float x = x0; x < x1; x += step) {
            canvas.graphics().fill(x, y0, x + pixel, y1, line, null);
        }
        for (float y = y0; y < y1; y += step) {
            canvas.graphics().fill(x0, y, x1, y + pixel, line, null);
        }
    }

    /**
     * Draws columns 4 logical pixels wide times the scale, each a vertical gradient. The top hue
     * runs from 0 to 1 across the width plus a time drift. The bottom uses the hue 0.15 further
     * on, at lower brightness.
     */
    private static void rainbow(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        float column = 4.0F * s;
        float span = x1 - x0;
        for (float x = x0; x < x1; x += column) {
            float hue = (x - x0) / span + t * 0.08F;
            int top = fade(canvas, hsb(hue, 0.9F, 1.0F));
            int bottom = fade(canvas, hsb(hue + 0.15F, 0.9F, 0.6F));
            // Each column is drawn half a unit wider than its step, so neighbouring columns
            // overlap and leave no gap between them.
            canvas.graphics().fillRoundedGradient(x, y0, x + column + 0.5F, y1, top, top, bottom, bottom, 0.0F);
        }
    }

    /**
     * Slides six saturated bars across a dark base, alternately rightward and leftward. Each bar
     * is 70 logical pixels wide times the scale, and its start position is offset by its index.
     */
    private static void colourBlocks(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFF101010);
        int[] colours = {0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759, 0xFF007AFF, 0xFFAF52DE};
        float width = x1 - x0;
        float blockW = 70.0F * s;
        for (int i = 0; i < colours.length; i++) {
            float speed = (i % 2 == 0 ? 18.0F : -12.0F) * s;
            float travel = width + blockW;
            // Java's `%` keeps the sign of the left operand, so bars with negative speed can
            // produce a negative remainder here.
            float pos = ((i * 61.0F * s) + t * speed) % travel;
            // Adding the travel and taking the modulo again brings the position into 0 up to the
            // travel length, and subtracting the bar width then gives a left edge from −blockW up
            // to the width. Example with s = 1, width 200, bar 70, travel 270, i = 1 and t = 10:
            // 61 − 120 = −59, then (−59 + 270) % 270 = 211, and 211 − 70 = 141.
            pos = ((pos + travel) % travel) - blockW;
            // Bar i starts at i sixths of the height and is 1.6 sixths tall, so each bar overlaps
            // the next one's band by 0.6 of a sixth.
            float top = y0 + (y1 - y0) * (i / (float) colours.length);
            float bottom = top + (y1 - y0) / colours.length * 1.6F;
            canvas.graphics().fill(x0 + pos, top, x0 + pos + blockW, bottom, fade(canvas, colours[i]), null);
        }
    }

    /**
     * Draws seven discs over a vertical gradient. Disc radius grows from 10 to 28 times the scale.
     * Each centre follows its own pair of sine waves, and each hue drifts slowly over time.
     */
    private static void orbs(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        int top = fade(canvas, 0xFF0B1030);
        int bottom = fade(canvas, 0xFF2A0F3A);
        canvas.graphics().fillRoundedGradient(x0, y0, x1, y1, top, top, bottom, bottom, 0.0F);
        float w = x1 - x0;
        float h = y1 - y0;
        for (int i = 0; i < 7; i++) {
            float r = (10.0F + i * 3.0F) * s;
            // The term 0.5 + 0.5·sin lies between 0 and 1, so the centre stays between x0 + r and
            // x1 − r and the disc never crosses the scene edge. The same holds for the y
            // coordinate below.
            float cx = x0 + r + (w - r * 2.0F) * (0.5F + 0.5F * (float) Math.sin(t * (0.2F + i * 0.05F) + i * 1.7F));
            float cy = y0 + r + (h - r * 2.0F) * (0.5F + 0.5F * (float) Math.sin(t * (0.27F + i * 0.04F) + i * 2.3F));
            // A square 2r wide with corner radius r renders as a circle.
            rounded(canvas, cx - r, cy - r, cx + r, cy + r, hsb(i / 7.0F + t * 0.02F, 0.75F, 1.0F), r);
        }
    }

    /**
     * Scrolls text lines up on white. The scroll wraps after one full cycle of the six lines, so
     * when it wraps, the line at each position has the same text as before. Every third line is
     * larger and every fourth is drawn in the accent colour.
     */
    private static void textWall(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFFFFFFFF);
        float line = 12.0F * s;
        float scroll = (t * 10.0F * s) % (line * TEXT_LINES.length);
        int index = 0;
        // The loop runs until one line past y1, so the bottom line is drawn even when its top is
        // above y1. Each text y is placed at 70 percent of the line height below the line top.
        for (float y = y0 - scroll; y < y1 + line; y += line, index++) {
            String text = TEXT_LINES[index % TEXT_LINES.length];
            float size = (index % 3 == 0 ? 9.0F : 7.0F) * s;
            canvas.text(text + "  " + text, x0 + 4.0F * s, y + line * 0.7F, size,
                    (index % 4 == 0) ? 0xFF007AFF : 0xFF111111);
        }
    }

    /**
     * Splits the scene into white on the left and black on the right, then covers the lower half
     * with grey. Glass near the centre therefore straddles both a vertical and a horizontal
     * boundary.
     */
    private static void split(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        float mid = (x0 + x1) / 2.0F;
        solid(canvas, x0, y0, mid, y1, 0xFFFFFFFF);
        solid(canvas, mid, y0, x1, y1, 0xFF000000);
        // Grey over the bottom half so a horizontal boundary crosses the glass too.
        solid(canvas, x0, (y0 + y1) / 2.0F, x1, y1, 0xFF808080);
    }

    /**
     * Tiles block textures 16 logical pixels square times the scale, scrolling right. The row is
     * offset by 3 tiles per row in the texture choice so that neighbouring rows differ.
     */
    private static void blocks(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        float tile = 16.0F * s;
        float ox = (t * 6.0F * s) % tile;
        int row = 0;
        for (float y = y0; y < y1; y += tile, row++) {
            int column = 0;
            for (float x = x0 - tile + ox; x < x1; x += tile, column++) {
                // Subtracting the number of whole tiles scrolled keeps each texture attached to
                // its tile. When the offset wraps from one tile back to 0, the positions shift one
                // tile left, and this count grows by 1. Column k then takes the texture column k −
                // 1 had, at the same spot. `floorMod` keeps the index non-negative.
                Identifier texture = BLOCKS[Math.floorMod(row * 3 + column - (int) Math.floor(t * 6.0F * s / tile), BLOCKS.length)];
                // The UV range from 0 to 1 maps the whole texture onto one tile. The trailing −1
                // is passed unchanged to `blit`.
                canvas.blit(texture, x, y, tile, tile, 0.0F, 0.0F, 1.0F, 1.0F, -1);
            }
        }
    }

    /**
     * Paints a sky gradient down to a horizon at 72 percent of the height, a grass strip 4 logical
     * pixels tall, and ground below it. Five clouds drift right on top of this.
     */
    private static void sky(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        float horizon = y0 + (y1 - y0) * 0.72F;
        int top = fade(canvas, 0xFF78A7FF);
        int low = fade(canvas, 0xFFB5D3FF);
        canvas.graphics().fillRoundedGradient(x0, y0, x1, horizon, top, top, low, low, 0.0F);
        solid(canvas, x0, horizon, x1, horizon + 4.0F * s, 0xFF5D9E34);
        solid(canvas, x0, horizon + 4.0F * s, x1, y1, 0xFF79553A);
        // Pixel clouds drifting right.
        float w = x1 - x0;
        for (int i = 0; i < 5; i++) {
            float cloudW = (40.0F + i * 12.0F) * s;
            float travel = w + cloudW;
            // Speeds here are always positive, so a single modulo keeps the left edge between
            // −cloudW and the width. Each cloud is a flat bar with a narrower bump 4 pixels above
            // it.
            float pos = ((i * 83.0F * s) + t * (6.0F + i * 2.0F) * s) % travel - cloudW;
            float cy = y0 + (10.0F + i * 11.0F) * s;
            solid(canvas, x0 + pos, cy, x0 + pos + cloudW, cy + 8.0F * s, 0xFFFFFFFF);
            solid(canvas, x0 + pos + cloudW * 0.2F, cy - 4.0F * s, x0 + pos + cloudW * 0.7F, cy, 0xFFFFFFFF);
        }
    }

    /**
     * Fills 8-pixel cells (times the scale) with grey levels hashed from the row, column and frame
     * number. The frame number is the time times 10, truncated, so the pattern holds steady
     * between frame changes and every cell changes together when the frame advances.
     */
    private static void noise(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        float cell = 8.0F * s;
        int frame = (int) (t * 10.0F);
        int row = 0;
        for (float y = y0; y < y1; y += cell, row++) {
            int column = 0;
            for (float x = x0; x < x1; x += cell, column++) {
                // The three products are combined with XOR, then mixed with shifts and a multiply.
                // These are integer operations that silently overflow in Java, which gives
                // well-spread low bits.
                int hash = row * 73856093 ^ column * 19349663 ^ frame * 83492791;
                hash ^= hash >>> 13;
                hash *= 1540483477;
                hash ^= hash >>> 15;
                // The lowest 8 bits become the grey level, and the same level is copied into the
                // red, green and blue bytes.
                int grey = hash & 0xFF;
                canvas.graphics().fill(x, y, x + cell, y + cell,
                        fade(canvas, 0xFF000000 | (grey << 16) | (grey << 8) | grey), null);
            }
        }
    }

    /**
     * Sweeps a spot over a near-black base. The centre x swings between 5 and 95 percent of the
     * width, and the centre y swings up to a quarter of the height above or below the middle.
     */
    private static void spotlight(PreviewCanvas canvas, float x0, float y0, float x1, float y1, float s, float t) {
        solid(canvas, x0, y0, x1, y1, 0xFF050505);
        float w = x1 - x0;
        float cx = x0 + w * (0.5F + 0.45F * (float) Math.sin(t * 0.5F));
        float cy = (y0 + y1) / 2.0F + (y1 - y0) * 0.25F * (float) Math.sin(t * 0.8F);
        // Six discs are drawn from the largest radius (54 times the scale) down to the smallest
        // (9). Each uses the same low alpha, so overlapping discs add up and the centre, covered
        // by all six, is brightest.
        for (int i = 6; i >= 1; i--) {
            float r = (i * 9.0F) * s;
            int c = ColorUtils.withAlpha(0xFFFFF4D6, 0.22F * canvas.alpha());
            canvas.graphics().fillRoundedGradient(cx - r, cy - r, cx + r, cy + r, c, c, c, c, r);
        }
    }

    /**
     * Puts a style on the scene layer, exempt from appearance, scaled and
     * faded with the preview.
     */
    private static GlassStyle scene(GlassStyle style, float s, float alpha) {
        // Moves a style onto layer 22, marks it exempt from appearance, then scales it and applies
        // the preview alpha.
        return style.layer(SCENE_LAYER).exemptFromAppearance()
                .scaled(s)
                .opacity(alpha);
    }

    /**
     * Builds and draws one test glass shape.
     */
    private static void glass(PreviewCanvas canvas, float x, float y, float w, float h, float radius, GlassStyle style) {
        // Every scenario shape goes through this helper, so all of them get the same scene-layer
        // settings from `scene`.
        canvas.graphics().glass()
                .dimensions(x, y, w, h)
                .cornerRadius(radius)
                .style(scene(style, canvas.uiScale(), canvas.alpha()))
                .extract();
    }

    /**
     * Centers label text on the cap line so it reads as optically centered.
     */
    private static void label(PreviewCanvas canvas, String text, float x, float y, float w, float h, int color) {
        // Label size is 42 percent of the shape's height. The y position sits below the vertical
        // centre by half the cap height: for h = 32 the size is 13.44 and the shift is about 3.97.
        float size = h * LABEL_PER_HEIGHT;
        canvas.centeredText(text, x + w / 2.0F,
                y + h / 2.0F + size * CAP_HEIGHT_RATIO * 0.5F, size, color);
    }

    // Standard layout: a panel, knobs, buttons and lensed shapes over the scene.
    private static void standardLayout(PreviewCanvas canvas, float s, float t) {
        // Positions scale with the canvas size through fractions, while knob and button sizes
        // scale with `uiScale`. A wider preview therefore spreads the shapes apart without
        // enlarging them.
        float x = canvas.x();
        float y = canvas.y();
        float w = canvas.width();
        float h = canvas.height();
        // A sample popover panel and a row of knobs.
        float panelW = w * 0.30F;
        float panelH = h * 0.56F;
        // The panel uses the popover panel style on the scene layer with blur radius 30. This is
        // the same call `movingLayout` makes.
        glass(canvas, x + w * 0.03F, y + h * 0.08F, panelW, panelH,
                14.0F * s, PopoverHost.panelStyle(SCENE_LAYER).blurRadius(Math.round(POPOVER_BLUR)));
        float knobY = y + h * 0.74F;
        float knobX = x + w * 0.03F;
        float[] knobSizes = {12.0F, 18.0F, 24.0F};
        for (float size : knobSizes) {
            float kh = size * s;
            float kw = kh * KNOB_WIDTH_PER_HEIGHT;
            // Each knob is vertically centred in a band 24 logical pixels tall. At s = 1 the three
            // knobs are 20.4, 30.6 and 40.8 wide, with 8-pixel gaps between them.
            glass(canvas, knobX, knobY + (24.0F * s - kh) / 2.0F, kw, kh, kh / 2.0F,
                    LiquidKnob.bevelKnobStyle(SCENE_LAYER));
            knobX += kw + 8.0F * s;
        }
        // A plain and a dark tinted button, each over its label.
        float buttonW = 92.0F * s;
        float buttonH = 32.0F * s;
        float buttonX = x + w * 0.5F - buttonW / 2.0F;
        float lightY = y + h * 0.14F;
        float darkY = y + h * 0.56F;
        // The label is drawn before its glass, so the text is part of what the glass covers.
        label(canvas, "Button", buttonX, lightY, buttonW, buttonH, 0xFF000000);
        glass(canvas, buttonX, lightY, buttonW, buttonH, buttonH / 2.0F, LiquidKnob.bevelKnobStyle(SCENE_LAYER));
        label(canvas, "Button", buttonX, darkY, buttonW, buttonH, 0xFFFFFFFF);
        // The dark button uses tint 0 at alpha 0.8, the same values as the dark row of the style
        // test.
        glass(canvas, buttonX, darkY, buttonW, buttonH, buttonH / 2.0F,
                LiquidKnob.bevelKnobStyle(SCENE_LAYER).tint(0, 0.8F));
        // A lensed knob sliding back and forth like a dragged slider.
        float sliderH = 24.0F * s;
        float sliderW = 40.0F * s;
        float travelX0 = x + w * 0.68F;
        float travelX1 = x + w * 0.97F - sliderW;
        // The slide factor moves between 0 and 1, which carries the knob from 68 percent of the
        // width until its right edge reaches 97 percent.
        float slide = 0.5F + 0.5F * (float) Math.sin(t * 0.9F);
        glass(canvas, travelX0 + (travelX1 - travelX0) * slide, y + h * 0.16F,
                sliderW, sliderH, sliderH / 2.0F, LiquidKnob.lensedKnobStyle(SCENE_LAYER));
        // A round lensed button.
        float circle = 36.0F * s;
        glass(canvas, x + w * 0.80F - circle / 2.0F, y + h * 0.58F,
                circle, circle, circle / 2.0F, LiquidKnob.lensedKnobStyle(SCENE_LAYER));
    }

    // Sizes 8..40 in a row: bevel knobs on top, lensed knobs below.
    private static void ladderLayout(PreviewCanvas canvas, float s, float t) {
        // Divides the width into one slot per ladder size and centres each knob in its slot. With
        // a width of 350 there are 7 slots of 50, so the first centre is at x + 25. Bevel knobs go
        // on the row at 30 percent of the height and lensed knobs on the row at 72 percent.
        float slot = canvas.width() / LADDER.length;
        for (int i = 0; i < LADDER.length; i++) {
            float kh = LADDER[i] * s;
            float kw = kh * KNOB_WIDTH_PER_HEIGHT;
            float cx = canvas.x() + slot * (i + 0.5F);
            glass(canvas, cx - kw / 2.0F, canvas.y() + canvas.height() * 0.30F - kh / 2.0F,
                    kw, kh, kh / 2.0F, LiquidKnob.bevelKnobStyle(SCENE_LAYER));
            glass(canvas, cx - kw / 2.0F, canvas.y() + canvas.height() * 0.72F - kh / 2.0F,
                    kw, kh, kh / 2.0F, LiquidKnob.lensedKnobStyle(SCENE_LAYER));
        }
    }

    // Two lensed knobs drifting together and apart.
    private static void mergeLayout(PreviewCanvas canvas, float s, float t) {
        // Both knobs are 30 logical pixels tall and sit on the horizontal midline. The gap swings
        // from 0 to a quarter of the width.
        float kh = 30.0F * s;
        float kw = kh * KNOB_WIDTH_PER_HEIGHT;
        float cx = canvas.x() + canvas.width() / 2.0F;
        float cy = canvas.y() + canvas.height() / 2.0F;
        float gap = (0.5F + 0.5F * (float) Math.sin(t * 0.7F)) * canvas.width() * 0.25F;
        // The left knob's right edge and the right knob's left edge are both one gap from the
        // centre. At gap 0 the two knobs touch exactly at the middle.
        glass(canvas, cx - gap - kw, cy - kh / 2.0F, kw, kh, kh / 2.0F, LiquidKnob.lensedKnobStyle(SCENE_LAYER));
        glass(canvas, cx + gap, cy - kh / 2.0F, kw, kh, kh / 2.0F, LiquidKnob.lensedKnobStyle(SCENE_LAYER));
    }

    // Glass shapes circling the scene: position and motion direction changes
    // every frame, the opposite of the moving backgrounds.
    private static void movingLayout(PreviewCanvas canvas, float s, float t) {
        float cx = canvas.x() + canvas.width() / 2.0F;
        float cy = canvas.y() + canvas.height() / 2.0F;
        // The orbit is an ellipse whose radii are 30 percent of the width and 22 percent of the
        // height, centred on the canvas.
        float rx = canvas.width() * 0.30F;
        float ry = canvas.height() * 0.22F;
        // A dummy popover panel orbiting the middle of the scene.
        float panelW = 110.0F * s;
        float panelH = 56.0F * s;
        float px = cx + rx * (float) Math.cos(t * 0.5F) - panelW / 2.0F;
        float py = cy + ry * (float) Math.sin(t * 0.5F) - panelH / 2.0F;
        glass(canvas, px, py, panelW, panelH, 14.0F * s,
                PopoverHost.panelStyle(SCENE_LAYER).blurRadius(Math.round(POPOVER_BLUR)));
        // A dummy button on the same orbit, half a turn out of phase.
        float buttonW = 80.0F * s;
        float buttonH = 28.0F * s;
        // Adding pi to the angle puts the button at the opposite point of the panel's ellipse at
        // every moment.
        float bx = cx + rx * (float) Math.cos(t * 0.5F + Math.PI) - buttonW / 2.0F;
        float by = cy + ry * (float) Math.sin(t * 0.5F + Math.PI) - buttonH / 2.0F;
        glass(canvas, bx, by, buttonW, buttonH, buttonH / 2.0F, LiquidKnob.bevelKnobStyle(SCENE_LAYER));
        // A lensed knob on a smaller orbit, turning the other way.
        float knob = 24.0F * s;
        // Negating the time makes this knob turn in the opposite direction from the panel. It uses
        // half the ellipse radii and turns faster. Its width comes from the same width-per-height
        // ratio as the other knobs.
        float kx = cx + rx * 0.5F * (float) Math.cos(-t * 0.8F) - knob * KNOB_WIDTH_PER_HEIGHT / 2.0F;
        float ky = cy + ry * 0.5F * (float) Math.sin(-t * 0.8F) - knob / 2.0F;
        glass(canvas, kx, ky, knob * KNOB_WIDTH_PER_HEIGHT, knob, knob / 2.0F,
                LiquidKnob.lensedKnobStyle(SCENE_LAYER));
    }

    /**
     * Starts a style on layer 12 with only the tint set and blur, smoothing, fresnel, glare,
     * refraction, rim light and shadow all zeroed. The second style variant begins from this and
     * then sets its own values.
     */
    private static GlassStyle base(int tint, float alpha) {
        return new GlassStyle()
                .layer(12)
                .blurRadius(0)
                .tint(tint, alpha)
                .smoothing(0)
                .edgeDarken(0)
                .innerShadow(0)
                .rimLight(Theme.get().rimLightColor(), 0)
                .fresnelFactor(0)
                .fresnelRange(0)
                .fresnelHardness(0)
                .glareRange(0)
                .glareHardness(0)
                .refractionShift(0)
                .shadow(0, 0, 0, 0)
                .shadowColor(0, 0);
    }

    private static GlassStyle apple(int tint, float alpha, float bandPixels, float shine, float tightness, float ring, float outlineAlpha) {
        // Converts a band width given in device pixels into logical pixels. For example, 2 device
        // pixels at 2 device pixels per logical pixel gives a band of 1, and then a bevel of 0.34.
        float band = bandPixels / DevicePixels.perLogicalY();
        // These settings are applied after `base`, so the fresnel values given here come after the
        // zero values that `base` set.
        return base(tint, alpha)
                .bevel(band * BEVEL_PER_BAND)
                .refractionThickness(band)
                .refractionFactor(1.5F)
                .refractionDispersion(0)
                .fresnelFactor(shine)
                .fresnelHardness(tightness)
                .brightEdge(0)
                .innerRim(RIM, ring)
                .outline(1, 0, outlineAlpha);
    }

    /**
     * Draws one style-variant cell: a flat grey glass backdrop on layer 10 covering the whole
     * preview, then a light row and a dark row of pills. The backdrop is drawn first in this
     * method.
     */
    private static void render(PreviewCanvas canvas, Variant variant) {
        WLGraphics2D graphics = canvas.graphics();
        float s = canvas.uiScale();
        float alpha = canvas.alpha();
        graphics.glass()
                .dimensions(canvas.x(), canvas.y(), canvas.width(), canvas.height())
                .cornerRadius(BACKDROP_RADIUS * s)
                .style(new GlassStyle().layer(10).blurRadius(0).flat()
                        .tint(0x808080, OPAQUE_TINT)
                        .exemptFromAppearance().scaled(s).opacity(alpha))
                .extract();
        // Rows are centred at 30 and 72 percent of the preview height. Each row passes its own
        // tint, alpha and label colour to every pill.
        row(canvas, variant, canvas.y() + canvas.height() * LIGHT_ROW, LIGHT_TINT, LIGHT_TINT_ALPHA, LIGHT_LABEL);
        row(canvas, variant, canvas.y() + canvas.height() * DARK_ROW, DARK_TINT, DARK_TINT_ALPHA, DARK_LABEL);
    }

    private static void row(PreviewCanvas canvas, Variant variant, float centerY, int tint, float tintAlpha, int label) {
        float s = canvas.uiScale();
        // Splits the width into four slots, one per entry in `SIZES`, and centres a pill in each.
        // With a width of 240 at s = 1, the slot is 60. The 12-pixel pill is then 26.4 wide and
        // starts at x + 30 − 13.2.
        float slot = canvas.width() / SIZES.length;
        for (int i = 0; i < SIZES.length; i++) {
            float h = SIZES[i] * s;
            float w = h * WIDTH_PER_HEIGHT;
            button(canvas, variant, canvas.x() + slot * (i + 0.5F) - w / 2.0F, centerY - h / 2.0F, w, h, tint, tintAlpha, label);
        }
    }

    private static void button(PreviewCanvas canvas, Variant variant,
            float x, float y, float w, float h, int tint, float tintAlpha, int label) {
        float s = canvas.uiScale();
        float alpha = canvas.alpha();
        // The variant's look is built fresh for each pill from the row tint. It is then exempted
        // from appearance, scaled and faded like the scene shapes. The corner radius of half the
        // height turns the shape into a pill.
        canvas.graphics().glass()
                .dimensions(x, y, w, h)
                .cornerRadius(h / 2.0F)
                .style(variant.look()
                        .apply(tint, tintAlpha)
                        .exemptFromAppearance()
                        .scaled(s)
                        .opacity(alpha))
                .extract();
        // The label here is drawn after the glass, unlike `standardLayout`, and the call goes
        // through `ResetButton.lift` with false. It uses the same cap-line centring as the `label`
        // helper.
        float size = h * LABEL_PER_HEIGHT;
        ResetButton.lift(false, () ->
                canvas.centeredText(LABEL, x + w / 2.0F, y + h / 2.0F + size * CAP_HEIGHT_RATIO * 0.5F, size, label));
    }
}
