/*
 * Shows a glass configuration panel that animates open from an optional origin rectangle. It lays
 * out a sidebar of mod rows and library pages, a search bar with a reset button, and a detail
 * pane. init computes every rectangle, and rebuildDetailPane swaps the pane's widgets whenever the
 * selected mod, category or search query changes. The static `active` field lets static entry
 * points reach the open panel. Appearance changes are queued by beginSwap, faded out by
 * advanceAppearanceSwap, applied in tick through finishSwap and faded back in. onClose saves
 * configs and starts a shrinking close, which tick completes once the transition reports it is
 * done.
 */
package main.walksy.lib.core.gui;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.SpriteCache;
import main.walksy.lib.core.gui.animation.ScreenAnimation;
import main.walksy.lib.core.gui.liquid.LiquidProfile;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.LiquidTransition;
import main.walksy.lib.core.gui.modal.ConfirmPopover;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.CategoryHolder;
import main.walksy.lib.core.gui.widget.LinkButton;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.SidebarActionRow;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.AllModsPaneWidget;
import main.walksy.lib.core.gui.widget.options.ChangelogPaneWidget;
import main.walksy.lib.core.gui.widget.options.EmptyStateWidget;
import main.walksy.lib.core.gui.widget.options.ModUpdateBanner;
import main.walksy.lib.core.gui.widget.options.OptionGroupHeaderWidget;
import main.walksy.lib.core.gui.widget.options.OptionWidgetFactory;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.SuggestionPaneWidget;
import main.walksy.lib.core.gui.widget.options.UpdateHeroWidget;
import main.walksy.lib.core.gui.widget.options.category.CategoryOverflowButton;
import main.walksy.lib.core.gui.widget.options.category.CategorySidebarWidget;
import main.walksy.lib.core.gui.widget.options.category.CategoryTabBar;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.types.BooleanOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * Everything is laid out in logical pixels scaled by uiScale. The resting panel rectangle
 * (targetX/Y/W/H) is the frame of reference for the transition transform, which maps content into
 * the animated rectangle.
 */
public class WalksyLibPanelScreen extends WLScreen {

    public static Theme THEME = Theme.LIGHT;

    /**
     * Glass layer index for the main panel sheet. The sidebar draws on SIDEBAR_LAYER, which is
     * higher.
     */
    public static final int PANEL_LAYER = 0;
    /**
     * Given in device pixels. contentAtRest divides it by DevicePixels.perLogicalX(), so at 2
     * device pixels per logical pixel the tolerance is 0.125 logical pixels.
     */
    private static final float REST_TOLERANCE_PX = 0.25f;
    /**
     * Base radius in unscaled units. init multiplies it by uiScale into panelCornerRadius, which
     * getBounds and the close rectangle use.
     */
    private static final float PANEL_CORNER_RADIUS = 18.0f;
    private static final float PANEL_REFRACTION_REACH = 0.34f;
    private static final float LARGE_RING = 0.4f;

    /**
     * Glow width in device pixels. panelSheetStyle divides it by DevicePixels.perLogicalY()
     * (floored at 1), so the glow keeps the same physical thickness on high-density displays.
     */
    private static final float LARGE_GLOW_PIXELS = 8.0f;
    private static final float LARGE_TOP_GLOW = 0.12f;
    private static final float LARGE_BOTTOM_GLOW = 0.03f;
    private static final float LARGE_OUTLINE_TOP = 0.60f;
    private static final float LARGE_OUTLINE_BOTTOM = 1.00f;
    private static final float LARGE_OUTLINE_WIDTH = 1.0f;
    private static final int LARGE_OUTLINE_COLOR = 0x000000;
    private static final float LARGE_OUTLINE_ALPHA = 0.8f;
    private static final float LARGE_SHADOW_ALPHA = 0.15f;
    private static final float LARGE_SHADOW_EXPAND = 16.0f;
    private static final float LARGE_SHADOW_OFFSET_Y = 6.0f;

    private static final boolean FLAT_PANEL_STYLE = false;
    private static final float FLAT_PANEL_OPACITY = 0.80f;


    /**
     * Glass layer for the sidebar shell and sidebar-based styles. It is public so other widgets
     * can draw on the same layer.
     */
    public static final int SIDEBAR_LAYER = 5;
    /**
     * The margin separates the sidebar and search controls from the panel edge, and also separates
     * the sidebar from the content area. Both values are multiplied by uiScale and rounded in
     * init.
     */
    private static final int SIDEBAR_MARGIN = 8;
    private static final int SIDEBAR_PADDING = 12;

    /**
     * End inset for the detail scroll bar, passed to setScrollbarInsets with a zero start inset in
     * rebuildDetailPane.
     */
    private static final float CONTENT_SCROLLBAR_END_INSET = 10.0f;
    private static final float SIDEBAR_CORNER_RADIUS = 10.0f;
    /**
     * Also used as the reset button's height, so the two controls line up in the top-right row.
     */
    public static final int SEARCH_BAR_HEIGHT = 18;
    private static final int SEARCH_BAR_WIDTH = 160;
    private static final int RESET_SEARCH_GAP = 8;
    /**
     * Font sizes come from the shared Type scale. Row heights and gaps below are unscaled and get
     * multiplied by uiScale in init.
     */
    private static final float MODS_HEADER_SIZE = Type.SUBHEADLINE.size();
    private static final float EMPTY_MODS_SIZE = Type.FOOTNOTE.size();
    private static final int MODS_HEADER_HEIGHT = 6;
    private static final int MODS_HEADER_GAP = 8;
    private static final int MOD_ROW_HEIGHT = 20;
    private static final int MOD_ROW_GAP = 2;


    /**
     * Top content inset of the sidebar scroll panel, so the first row does not sit flush against
     * the sidebar's rounded top.
     */
    private static final int SIDEBAR_CONTENT_TOP_INSET = 18;
    private static final int SAVE_ROW_GAP = 8;

    private static final float MOD_TITLE_SIZE = Type.TITLE2.size();
    /**
     * Fraction of the title font size treated as cap height. buildTitleLinks uses half of it to
     * centre link buttons on the title's capitals rather than on its full em box.
     */
    private static final float TITLE_CAP_HEIGHT_RATIO = 0.59043f;
    private static final float MOD_SUBTITLE_SIZE = Type.SUBHEADLINE.size();
    private static final float MOD_AUTHOR_SIZE = Type.CAPTION1.size();
    private static final int TITLE_SUBTITLE_GAP = 2;
    private static final int SUBTITLE_CONTROLS_GAP = 4;
    /**
     * Subtitle wrapping keeps at most this many lines. Any further wrapped text is folded into the
     * last line and truncated.
     */
    private static final int MAX_SUBTITLE_LINES = 3;
    private static final int TITLE_AUTHOR_GAP = 6;
    private static final int AUTHOR_LINK_GAP = 8;
    private static final int LINK_GAP = 4;
    /**
     * Link buttons are squares whose side is title size times uiScale times this ratio. At scale 1
     * that is round(TITLE2 size × 1.05).
     */
    private static final float LINK_BUTTON_RATIO = 1.05f;
    private static final int TITLE_TABS_GAP = 10;

    private static final int ALL_MODS_CONTENT_TOP_INSET = 8;

    /**
     * When tabs are shown, the detail scroll's top edge sits this many scaled units above the tab
     * row.
     */
    private static final int TAB_EDGE_LIFT = 4;

    private static final int TAB_HEIGHT = 26;

    /**
     * Shorter glare range used by floatingChromeStyle for small floating controls, compared with
     * the sidebar's 34.
     */
    private static final float SMALL_CHROME_GLARE_RANGE = 11.0f;

    /**
     * Drives the panel's animated rectangle and its 0–1 value. That value is used as panel and
     * content opacity and to blend from originStyle.
     */
    private final LiquidTransition transition;

    /**
     * Rectangle the panel grows out of. When null, init uses transition.open instead of expand.
     */
    private final LiquidRect origin;

    /**
     * Style the panel blends from during opening. Once transition.value() reaches 1 it is ignored,
     * and it is never used when null.
     */
    private final GlassStyle originStyle;

    /**
     * Resting panel bounds in screen coordinates, centred in the screen and recomputed on every
     * init.
     */
    private int targetX, targetY, targetW, targetH;

    private int sidebarX, sidebarY, sidebarW, sidebarH;

    /**
     * Unscaled inset removed from both the top and bottom of the panel height to get the maximum
     * height of the category rail and the overflow list.
     */
    private static final float RAIL_INSET = 48.0f;

    /**
     * Ensures transition.reset() only runs on the first init, so later inits (after a resize) keep
     * the animation's progress.
     */
    private boolean initialized;

    /**
     * Size seen by the previous init. A later init with a different size closes any popover,
     * because its anchor positions would be stale.
     */
    private int lastInitWidth = -1;
    private int lastInitHeight = -1;

    private SearchBar searchBar;
    private ResetButton resetButton;
    /**
     * Survives widget rebuilds. init writes it back into the fresh SearchBar, and
     * rebuildDetailPane reads it to choose between search results and the category view.
     */
    private String searchQuery = "";

    /**
     * Captured when the sidebar scroll builds its last row. tick refreshes its active flag from
     * HudEditScreen.hasAnything().
     */
    private SidebarActionRow editHudRow;
    private boolean showingAllMods;

    private static final String SECTION_MODS = "Mods";
    private static final String SECTION_LIBRARY = "WalksyLib";
    private static final String SECTION_DEV = "Dev";

    private static final String UPDATE_ROW_LABEL = "Update Available";

    private static final int UPDATE_ROW_PALETTE_INDEX = 3;

    private static final float UPDATE_ROW_DARKEN = 0.22f;

    private static final float CHANGELOG_TOGGLE_GAP = 14.0f;

    /**
     * The panel whose init ran most recently. The static entry points act on it, and removed()
     * only clears it if it still points at this instance.
     */
    private static WalksyLibPanelScreen active;

    private float panelCornerRadius = PANEL_CORNER_RADIUS;
    private float sidebarCornerRadius = SIDEBAR_CORNER_RADIUS;
    private float uiScale = 1.0f;
    private Mod selectedMod;
    private Category selectedCategory;
    private CategoryTabBar tabBar;

    /**
     * Overflow button and category rail from the current layout. rebuildDetailPane reuses them
     * when their matches() check passes, so their animation state survives rebuilds.
     */
    private CategoryOverflowButton categoryOverflow;

    private CategorySidebarWidget categoryRail;

    /**
     * Categories the rail showed the last time it was wanted. A rail that is animating away can
     * keep its entries after switching to a mod with fewer categories.
     */
    private List<Category> lastRailCategories = List.of();

    /**
     * On the first layout the rail's presence snaps to its wanted state instead of animating in or
     * out.
     */
    private boolean firstLayout = true;
    /**
     * Set by prepareWarmFrame. While it is true, advanceTransition does not advance any animation.
     */
    private boolean warming;
    /**
     * Frame id of the last animation step. Both extractBlurredBackground and extract call
     * advanceTransition, and this field makes the step happen only once per frame.
     */
    private long animatedFrame = -1;
    /**
     * Every widget owned by the detail pane. rebuildDetailPane removes all of them and clears the
     * list first, and detailScroll searches it for the pane's scroll panel.
     */
    private final List<AbstractWidget> detailWidgets = new ArrayList<>();
    private final PopoverHost activePopover = new PopoverHost();
    /**
     * Area right of the sidebar. It runs from one margin past the sidebar to one margin inside the
     * panel's right edge, and down to the panel's bottom.
     */
    private int contentX, contentY, contentW, contentH;

    /**
     * Records who took the last press, so drag and release events follow it even if the popover
     * state changes mid-gesture.
     */
    private PressTarget pressTarget = PressTarget.NONE;

    /**
     * One-shot selection requests, consumed by the next init only if nothing is selected and All
     * Mods is not showing.
     */
    private String preselectModId;

    private String preselectLibraryPage;

    private boolean pendingShowAllMods;

    private enum PressTarget {
        NONE, POPOVER, WIDGETS
    }

    /**
     * Tick countdown before an in-place rebuild requested by applyAppearance. -1 means no rebuild
     * is pending.
     */
    private int pendingAppearanceRebuild = -1;

    /**
     * Appearance change waiting to run at the swap's midpoint. Further requests made before it
     * runs are chained after it in order.
     */
    private Runnable pendingSwap;
    /**
     * When set, finishSwap also waits until the popover has finished closing.
     */
    private boolean swapClosesPopover;

    /**
     * Swap progress from 0 to 1, where 1 means idle. Content alpha is lowest at 0.5
     * (APPEARANCE_SWAP_FLIP), which is when the queued change is applied.
     */
    private float appearanceSwap = 1.0f;

    /**
     * Eases between 0 and 1 toward whether the target style is the Minecraft look. It is passed
     * through smoothstep to the glass shells during a swap.
     */
    private float shellMinecraft;

    /**
     * Shell styles captured just before a swap is applied. After the flip, swapBlend interpolates
     * from them to the new live styles.
     */
    private GlassStyle swapPanelFrom;
    private GlassStyle swapSidebarFrom;

    /**
     * Progress per tick. Going from 0 to the flip at 0.5 takes about 4.2 ticks, and a full swap
     * takes about 8.3 ticks.
     */
    private static final float APPEARANCE_SWAP_SPEED = 0.12f;

    private static final float APPEARANCE_SWAP_FLIP = 0.5f;

    /**
     * In ticks. The countdown only runs while the left mouse button is up, so dragging an
     * appearance control does not rebuild under the cursor.
     */
    private static final int APPEARANCE_REBUILD_DELAY_TICKS = 7;

    /**
     * Fraction of screen width and height given to the panel, multiplied by
     * WLScreen.sizeMultiplier() and capped at MAX_PANEL_FRACTION. A 1000-pixel-wide screen at
     * multiplier 1 gives a panel 608 pixels wide.
     */
    private static final float PANEL_FRACTION = 0.6085f;

    private static final float MAX_PANEL_FRACTION = 0.96f;

    /**
     * Lazily created wrappers for the library's own pages, cached once built. rebuildDetailPane
     * and tick compare selectedMod against them by identity.
     */
    private Mod library;
    private Mod appearanceLibraryMod;
    private Mod keyBindsLibraryMod;
    private Mod logsLibraryMod;
    private Mod changelogLibraryMod;
    private Mod glassTestLibraryMod;
    private Mod updateLibraryMod;

    /**
     * Whether the last build showed the update row and the mod-update banner. tick compares these
     * with the current state to decide when to rebuild.
     */
    private boolean builtWithUpdateRow;
    private boolean builtWithBanner;

    /**
     * Cache key for subtitleLines: the subtitle text, content width and scale that produced
     * subtitleLines.
     */
    private String subtitleLinesSource;
    private float subtitleLinesWidth;
    private float subtitleLinesScale;
    private List<String> subtitleLines = List.of();

    private Mod devPerformanceMod;

    /**
     * Unscaled gap between the last visible tab and the overflow button, reserved out of the tab
     * budget.
     */
    private static final float OVERFLOW_GAP = 6.0f;

    /**
     * Builds a new style from the current Theme on each call, so theme changes take effect on the
     * next call. The glow width is converted from device to logical pixels.
     */
    private static GlassStyle panelSheetStyle() {
        return new GlassStyle()
                .layer(PANEL_LAYER)
                .blurRadius(48)
                .tint(Theme.get().panelTint(), Theme.get().panelTintAlpha())
                .toneRange(Theme.get().toneFloor(), Theme.get().toneCeiling())
                .chroma(Theme.get().panelChroma())
                .refractionReach(PANEL_REFRACTION_REACH)
                .refractionThickness(6.0f)
                .refractionFactor(1.6f)
                .refractionDispersion(0.0f)
                .lensFold(1.0f)
                .refractionShift(0.0f)
                .fresnelFactor(0.0f)
                .glareFactor(0.00f)
                .glareRange(0.0f)
                .glareHardness(0.0f)
                .brightEdge(0.0f)
                .edgeDarken(0.0f)
                .innerRim(0xFFFFFF, LARGE_RING, true)
                .edgeProfile(LARGE_GLOW_PIXELS / Math.max(1.0f,
                                DevicePixels.perLogicalY()), LARGE_TOP_GLOW,
                        LARGE_RING, LARGE_BOTTOM_GLOW, LARGE_OUTLINE_TOP, LARGE_OUTLINE_BOTTOM)
                .outlineWithShadow(LARGE_OUTLINE_WIDTH, LARGE_OUTLINE_COLOR,
                        LARGE_OUTLINE_ALPHA, LARGE_SHADOW_ALPHA,
                        LARGE_SHADOW_EXPAND, LARGE_SHADOW_OFFSET_Y)
                .themed();
    }

    private static GlassStyle flatPanelLook() {
        return new GlassStyle()
                .layer(PANEL_LAYER)
                .blurRadius(4)
                .tint(Theme.get().flatSurface(), 1.0f)
                .refractionStrength(0.0f)
                .refractionThickness(0.0f)
                .refractionFactor(0.0f)
                .refractionDispersion(0.0f)
                .fresnelFactor(0.0f)
                .glareFactor(0.0f)
                .brightEdge(0.0f)
                .shadow(Theme.get().shadowExpand() * 2.5f,
                        Theme.get().shadowFactor(),
                        0.0f,
                        Theme.get().shadowOffsetY() * 2.0f)
                .shadowColor(Theme.get().shadowColor(), Theme.get().shadowAlpha())
                .themed();
    }

    /**
     * Glass chrome for the sidebar on SIDEBAR_LAYER with no blur. Its tint colour comes from the
     * appearance page and its glare, rim and edge values from the Theme.
     */
    public static GlassStyle sidebarStyle() {
        return new GlassStyle()
                .layer(SIDEBAR_LAYER)
                .blurRadius(0)
                .tint(chromeTintColor(), chromeTintAlpha())
                .refractionStrength(0.40f)
                .refractionThickness(4.0f)
                .refractionFactor(1.2f)
                .refractionDispersion(1.0f)
                .brightEdge(0.45f)
                .fresnelFactor(1.5f)
                .glareFactor(Theme.get().chromeGlareFactor())
                .glareRange(34.0f)
                .glareHardness(9.0f)
                .rimLight(Theme.get().rimLightColor(), Theme.get().rimLightChrome())
                .edgeDarken(Theme.get().edgeDarkenColor(), Theme.get().chromeEdgeDarken())
                .standardShadow()
                .themed();
    }

    /**
     * Sidebar shell style: the knob bevel style on the sidebar layer, with the theme's inner
     * shadow and the same blur radius as sidebarStyle.
     */
    public static GlassStyle sidebarPanelStyle() {
        return LiquidKnob.bevelKnobStyle(SIDEBAR_LAYER)
                .innerShadow(Theme.get().innerShadow())
                .blurRadius(sidebarStyle().getBlurRadius());
    }

    /**
     * Copies sidebarStyle before changing it, so the returned style never shares state with a
     * fresh sidebarStyle().
     */
    public static GlassStyle floatingChromeStyle() {
        return sidebarStyle()
                .copy()
                .glareRange(SMALL_CHROME_GLARE_RANGE)
                .labelled();
    }

    /**
     * Returns a copy, so callers can change opacity or scale without touching the sheet style.
     */
    public static GlassStyle panelStyle() {
        return panelSheetStyle().copy();
    }

    private static int modsHeaderColor() {
        return Theme.get().secondaryLabel();
    }

    public static int chromeTintColor() {
        return WalksyLib.getInstance().getAppearancePage().sidebarTint();
    }

    public static float chromeTintAlpha() {
        return Theme.get().sidebarTintAlpha();
    }

    public static int fieldTintColor() {
        return WalksyLib.getInstance().getAppearancePage().tabBarTint();
    }

    public static float fieldTintAlpha() {
        return Theme.get().fieldTintAlpha();
    }

    public WalksyLibPanelScreen(Screen parent, String title) {
        this(parent, title, null, null);
    }

    /**
     * The origin and originStyle arguments may be null. With the short constructor the panel
     * simply opens in place.
     */
    public WalksyLibPanelScreen(Screen parent, String title, LiquidRect origin, GlassStyle originStyle) {
        super(parent, title);
        this.origin = origin;
        this.originStyle = originStyle;
        this.transition = new LiquidTransition(LiquidProfile.smooth(), 0.5f);
    }

    /**
     * Fluent setter. The mod id is matched against container metadata ids on the next init and
     * then cleared, whether or not it was found.
     */
    public WalksyLibPanelScreen preselect(String modId) {
        this.preselectModId = modId;
        return this;
    }

    public WalksyLibPanelScreen openOnAllMods() {
        this.pendingShowAllMods = true;
        return this;
    }

    /**
     * The page name must be one of the names libraryPageMod recognises, otherwise nothing is
     * preselected.
     */
    public WalksyLibPanelScreen preselectLibraryPage(String category) {
        this.preselectLibraryPage = category;
        return this;
    }

    /**
     * Skips super.resize when the dimensions have not changed, so a redundant resize does not
     * re-run init.
     */
    @Override
    public void resize(int width, int height) {
        if (width == this.width && height == this.height) {
            return;
        }
        super.resize(width, height);
    }

    /**
     * Returns false when there is no open panel, when it is closing, or when it has not been laid
     * out yet, leaving the caller to apply the change directly. Otherwise it queues the change as
     * a fade swap and closes the popover.
     */
    public static boolean swapAppearance(Runnable apply) {
        if (active == null || active.transition.isClosing() || active.targetW <= 0 || active.targetH <= 0) {
            return false;
        }
        active.beginSwap(apply, true);
        return true;
    }

    /**
     * While a change is already pending, the new one is chained after it and progress is left
     * alone. From idle, progress starts at 0. Mid-swap, min(p, 1−p) mirrors a fade-in to the
     * fade-out point with the same alpha, so 0.8 becomes 0.2 and both give content alpha 0.648.
     */
    private void beginSwap(Runnable apply, boolean closePopover) {
        if (pendingSwap != null) {
            Runnable previous = pendingSwap;
            pendingSwap = () -> {
                previous.run();
                apply.run();
            };
        } else {
            pendingSwap = apply;
            appearanceSwap = appearanceSwap >= 1.0f ? 0.0f : Math.min(appearanceSwap, 1.0f - appearanceSwap);
        }
        if (closePopover) {
            swapClosesPopover = true;
            activePopover.close();
        }
    }

    /**
     * Captures the current shell styles and bounds before running the change, then rebuilds all
     * widgets. If the new scroll panel differs from the old one it carries over the scroll
     * position, and if the bounds changed it reshapes the transition so the panel animates to its
     * new size. Any pending delayed rebuild is cancelled because this rebuild covers it.
     */
    private void finishSwap() {
        Runnable apply = pendingSwap;
        pendingSwap = null;
        swapClosesPopover = false;
        pendingAppearanceRebuild = -1;
        swapPanelFrom = panelShellStyle();
        swapSidebarFrom = sidebarShellStyle();
        LiquidRect before = getBounds();
        ScrollPanel previousScroll = detailScroll();
        apply.run();
        rebuildWidgets();
        ScrollPanel nextScroll = detailScroll();
        if (nextScroll != null && nextScroll != previousScroll) {
            nextScroll.carryScroll(previousScroll);
        }
        LiquidRect after = getBounds();
        if (!before.equals(after)) {
            transition.reshape(before, after);
        }
    }

    /**
     * Rebuilds without any fade while keeping the detail scroll position. It is reached from tick
     * once the applyAppearance countdown expires.
     */
    private void rebuildInPlace() {
        pendingAppearanceRebuild = -1;
        ScrollPanel previous = detailScroll();
        rebuildWidgets();
        ScrollPanel next = detailScroll();
        if (next != null && next != previous) {
            next.carryScroll(previous);
        }
    }

    /**
     * Runs a queued change immediately without rebuilding. onClose and removed() call it so a
     * change requested mid-swap is still applied.
     */
    private void applyPendingSwap() {
        if (pendingSwap == null) {
            return;
        }
        Runnable apply = pendingSwap;
        pendingSwap = null;
        swapClosesPopover = false;
        apply.run();
    }

    /**
     * When idle, shellMinecraft snaps to the current style and the captured styles are dropped.
     * While a swap is pending, progress is capped at the flip, so content stays hidden until tick
     * calls finishSwap. shellMinecraft moves toward its target by at most one step: from 0 toward
     * 1 with delta 1 it becomes 0.12.
     */
    private void advanceAppearanceSwap(float delta) {
        if (appearanceSwap >= 1.0f) {
            shellMinecraft = UiStyle.minecraft() ? 1.0f : 0.0f;
            swapPanelFrom = null;
            swapSidebarFrom = null;
            return;
        }
        float step = APPEARANCE_SWAP_SPEED * Math.max(0.0f, delta);
        appearanceSwap = Math.min(pendingSwap != null ? APPEARANCE_SWAP_FLIP : 1.0f, appearanceSwap + step);

        float gap = (WalksyLib.getInstance().getAppearancePage().targetStyle() == UiStyle.MINECRAFT ? 1.0f : 0.0f)
                - shellMinecraft;
        shellMinecraft += Math.signum(gap) * Math.min(step, Math.abs(gap));
    }

    /**
     * Smoothstep of the distance from the midpoint. Progress 0 or 1 gives alpha 1 and 0.5 gives 0;
     * at 0.25, d is 0.5, so alpha is 0.5.
     */
    private float swapContentAlpha() {
        if (appearanceSwap >= 1.0f) {
            return 1.0f;
        }
        float d = Math.abs(2.0f * appearanceSwap - 1.0f);
        return d * d * (3.0f - 2.0f * d);
    }

    /**
     * Returns -1 when no swap is running. Otherwise it returns the smoothstepped shell blend
     * passed to the glass renderers.
     */
    private float shellMinecraftAmount() {
        if (appearanceSwap >= 1.0f) {
            return -1.0f;
        }
        float m = shellMinecraft;
        return m * m * (3.0f - 2.0f * m);
    }

    /**
     * Blends only after the flip, once the change has been applied. Progress 0.5–1 maps to t 0–1
     * before smoothstep, so 0.75 gives t = 0.5 and a halfway blend.
     */
    private GlassStyle swapBlend(GlassStyle from, GlassStyle live) {
        if (from == null || pendingSwap != null || appearanceSwap >= 1.0f) {
            return live;
        }
        float t = Mth.clamp((appearanceSwap - APPEARANCE_SWAP_FLIP) / (1.0f - APPEARANCE_SWAP_FLIP), 0.0f, 1.0f);
        return GlassStyle.lerp(from, live, t * t * (3.0f - 2.0f * t));
    }

    /**
     * While opening from an origin, the style is interpolated by transition progress. Blur radius
     * is not interpolated: it switches from the origin's radius to the panel's at t = 0.5.
     */
    private GlassStyle panelShellStyle() {
        GlassStyle basePanelStyle = panelSheetStyle();
        float t = transition.value();
        if (originStyle == null || t >= 1.0f) {

            return basePanelStyle.scaled(uiScale);
        }

        GlassStyle style = GlassStyle.lerp(originStyle, basePanelStyle, t);
        style.blurRadius(t < 0.5f ? originStyle.restyled().getBlurRadius() : basePanelStyle.restyled().getBlurRadius());
        return style.scaled(uiScale);
    }

    private GlassStyle sidebarShellStyle() {
        return sidebarPanelStyle().scaled(uiScale);
    }

    /**
     * Schedules a delayed in-place rebuild of the open panel rather than rebuilding immediately.
     * Calling it again restarts the countdown.
     */
    public static void applyAppearance() {
        if (active != null) {
            active.pendingAppearanceRebuild = APPEARANCE_REBUILD_DELAY_TICKS;
        }
    }

    /**
     * Flushes any queued appearance change and closes the popover without animation before the
     * screen goes away.
     */
    @Override
    public void removed() {
        applyPendingSwap();
        activePopover.closeInstant();
        super.removed();
        if (active == this) {
            active = null;
        }
    }

    @Override
    protected void init() {
        super.init();

        // Must be computed before the last-size fields are overwritten just below.
        boolean sizeChanged = width != lastInitWidth || height != lastInitHeight;
        lastInitWidth = width;
        lastInitHeight = height;
        if (initialized && sizeChanged) {
            activePopover.close();
        }

        // Every layout metric is derived from this one scale factor.
        float scale = uiScaleFactor();
        this.uiScale = scale;
        this.panelCornerRadius = PANEL_CORNER_RADIUS * scale;
        this.sidebarCornerRadius = SIDEBAR_CORNER_RADIUS * scale;
        int sidebarMargin = Math.round(SIDEBAR_MARGIN * scale);
        int sidebarPadding = Math.round(SIDEBAR_PADDING * scale);
        int searchBarHeight = Math.round(SEARCH_BAR_HEIGHT * scale);
        int searchBarWidth = Math.round(SEARCH_BAR_WIDTH * scale);
        int resetSearchGap = Math.round(RESET_SEARCH_GAP * scale);
        float modsHeaderSize = MODS_HEADER_SIZE * scale;
        float emptyModsSize = EMPTY_MODS_SIZE * scale;
        int modsHeaderHeight = Math.round(MODS_HEADER_HEIGHT * scale);
        int modsHeaderGap = Math.round(MODS_HEADER_GAP * scale);
        int modRowHeight = Math.round(MOD_ROW_HEIGHT * scale);
        int modRowGap = Math.round(MOD_ROW_GAP * scale);
        int sectionGap = modsHeaderGap * 2;
        int sidebarContentTopInset = Math.round(SIDEBAR_CONTENT_TOP_INSET * scale);

        float panelFraction = Math.min(MAX_PANEL_FRACTION, PANEL_FRACTION * WLScreen.sizeMultiplier());
        targetW = (int) (width * panelFraction);
        targetH = (int) (height * panelFraction);
        targetX = (width - targetW) / 2;
        targetY = (height - targetH) / 2;

        // reset() only runs the first time. Later inits keep the transition's progress while its
        // endpoints are updated below.
        if (!initialized) {
            transition.reset();
            initialized = true;
        }

        // Called on every init, so a resize retargets the animation at the new bounds.
        if (origin != null) {
            transition.setEndpoints(origin, getBounds());
            transition.expand();
        } else {
            transition.open(getBounds());
        }

        // The sidebar takes 20.8% of the panel width, clamped between min(128 scaled, 32% of the
        // panel) and 208 scaled. At scale 1, a 600-wide panel gives 124.8, raised to 128, and a
        // 1200-wide panel gives 249.6, capped at 208.
        float sidebarMin = Math.min(128.0f * scale, targetW * 0.32f);
        sidebarW = (int) Mth.clamp(targetW * 0.208f, sidebarMin, 208.0f * scale);
        sidebarX = targetX + sidebarMargin;
        sidebarY = targetY + sidebarMargin;
        sidebarH = targetH - sidebarMargin * 2;

        // The search bar is right-aligned inside the panel's top-right corner, and the reset
        // button sits a scaled gap to its left.
        int searchX = targetX + targetW - sidebarMargin - searchBarWidth;
        int searchY = targetY + sidebarMargin;
        searchBar = new SearchBar(searchX, searchY, searchBarWidth, searchBarHeight, this::applySearch)
                .setLiftedText(true)
                .deepLens();
        // Restores the query kept across rebuilds into the newly created search bar.
        searchBar.setValue(searchQuery);
        addRenderableWidget(searchBar);

        int resetButtonWidth = ResetButton.preferredWidth("Reset", searchBarHeight);
        int resetX = searchX - resetSearchGap - resetButtonWidth;
        resetButton = new ResetButton(resetX, searchY, resetButtonWidth, searchBarHeight, "Reset",
                this::askToReset);
        // Must run after resetButton is assigned, otherwise updateResetButtonVisibility returns
        // without effect.
        updateResetButtonVisibility();
        addRenderableWidget(resetButton);

        int sidebarContentX = sidebarX + sidebarPadding;
        int sidebarContentW = sidebarW - sidebarPadding * 2;
        ScrollPanel sidebarScroll = new ScrollPanel(sidebarContentX, sidebarY,
                sidebarContentW, Math.max(1, sidebarH));
        sidebarScroll.setContentInsetTop(sidebarContentTopInset);
        sidebarScroll.setScrollbarInsets(14.0f, 9.0f);

        // Recorded so tick can detect when the library's outdated state flips and rebuild the
        // sidebar.
        this.builtWithUpdateRow = WalksyLib.getInstance().getModUpdates().library().isOutdated();
        Mod update = builtWithUpdateRow ? updateMod() : null;
        if (update != null) {
            // When shown, the update row is the sidebar's first child with no gap. The Mods header
            // then gets a section gap instead of 0.
            sidebarScroll.addChild(0, (x, y, w) -> new ModWidget(update, this::selectMod,
                    () -> selectedMod, UPDATE_ROW_LABEL, Icons.UPDATE, x, y, w, modRowHeight)
                    .labelColor(WalksyLibPanelScreen::updateRowColor));
        }

        sidebarScroll.addChild(update == null ? 0 : sectionGap, (x, y, w) -> new CategoryHolder(x, y, w, modsHeaderHeight,
                SECTION_MODS, modsHeaderSize, modsHeaderColor()));
        // Stays true only if the mod list is empty, in which case a "No mods found" placeholder is
        // added under the header.
        boolean firstRow = true;
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            sidebarScroll.addChild(firstRow ? modsHeaderGap : modRowGap, (x, y, w) -> new ModWidget(mod,
                    this::selectMod, () -> selectedMod, x, y, w, modRowHeight)
                    .withUpdateMarker());
            firstRow = false;
        }
        if (firstRow) {
            sidebarScroll.addChild(modsHeaderGap, (x, y, w) -> new CategoryHolder(x, y, w,
                    modRowHeight, "No mods found", emptyModsSize, modsHeaderColor()));
        }

        // The library section only appears when the walksylib container exists. Each optional page
        // row is added only if its wrapper could be built.
        Mod library = libraryMod();
        if (library != null) {
            sidebarScroll.addChild(sectionGap,
                    (x, y, w) -> new CategoryHolder(x, y, w, modsHeaderHeight,
                            SECTION_LIBRARY, modsHeaderSize, modsHeaderColor()));
            sidebarScroll.addChild(modsHeaderGap, (x, y, w) -> new ModWidget(library, this::selectMod,
                    () -> selectedMod, "Teams", Icons.TEAM, x, y, w, modRowHeight));
            Mod appearance = appearanceMod();
            if (appearance != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(appearance, this::selectMod,
                        () -> selectedMod, "Appearance", Icons.APPEARANCE, x, y, w, modRowHeight));
            }
            Mod keyBinds = keyBindsMod();
            if (keyBinds != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(keyBinds, this::selectMod,
                        () -> selectedMod, "Key Binds", Icons.KEYBOARD, x, y, w, modRowHeight));
            }
            Mod changelog = changelogMod();
            if (changelog != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(changelog, this::selectMod,
                        () -> selectedMod, "Changelog", Icons.CHANGELOG, x, y, w, modRowHeight));
            }
            Mod glassTest = glassTestMod();
            if (glassTest != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(glassTest, this::selectMod,
                        () -> selectedMod, "Test", Icons.APPEARANCE, x, y, w, modRowHeight));
            }
            sidebarScroll.addChild(modRowGap, (x, y, w) -> new SidebarActionRow(x, y, w, modRowHeight,
                    "All Mods", Icons.ALL_MODS, this::showAllMods,
                    () -> showingAllMods));
        }

        // Edit HUD is always the last sidebar row. Its gap is a row gap under the library section,
        // or a section gap when that section is absent.
        sidebarScroll.addChild(library != null ? modRowGap : sectionGap, (x, y, w) -> {
            editHudRow = new SidebarActionRow(x, y, w, modRowHeight, "Edit HUD", Icons.HUD,
                    this::openHudEditor, null);
            editHudRow.active = HudEditScreen.hasAnything();
            return editHudRow;
        });

        // Lays out all children before the scroll panel is registered.
        sidebarScroll.relayout();
        addRenderableWidget(sidebarScroll);

        active = this;

        // The content area starts one margin right of the sidebar and ends one margin inside the
        // panel's right edge. It extends to the panel bottom with no margin.
        contentX = sidebarX + sidebarW + sidebarMargin;
        contentY = sidebarY;
        contentW = targetX + targetW - sidebarMargin - contentX;
        contentH = targetY + targetH - contentY;

        // Preselection only applies when nothing is selected and All Mods is not showing, so a
        // resize does not override the user's current choice.
        Mod toSelect = null;
        if (preselectModId != null && selectedMod == null && !showingAllMods) {
            for (Mod candidate : WalksyLib.getInstance().getModEntryPointList().getMods()) {
                if (preselectModId.equals(candidate.getContainer().getMetadata().getId())) {
                    toSelect = candidate;
                    break;
                }
            }
            preselectModId = null;
        }
        if (toSelect == null && preselectLibraryPage != null && selectedMod == null && !showingAllMods) {
            toSelect = libraryPageMod(preselectLibraryPage);
            preselectLibraryPage = null;
        }
        // The order of precedence is a preselected mod or page, then a pending All Mods request,
        // then a plain rebuild of the current state.
        if (toSelect != null) {
            selectMod(toSelect);
        } else if (pendingShowAllMods && selectedMod == null) {

            pendingShowAllMods = false;
            showingAllMods = true;
            rebuildDetailPane();
        } else {
            pendingShowAllMods = false;

            rebuildDetailPane();
        }
    }

    /**
     * Maps a page name to its cached wrapper. Any other name returns null.
     */
    private Mod libraryPageMod(String category) {
        if ("Teams".equals(category)) {
            return libraryMod();
        }
        if ("Appearance".equals(category)) {
            return appearanceMod();
        }
        if ("Key Binds".equals(category)) {
            return keyBindsMod();
        }
        if ("Logs".equals(category)) {
            return logsMod();
        }
        if ("Changelog".equals(category)) {
            return changelogMod();
        }
        if ("Update".equals(category)) {
            return updateMod();
        }
        if ("Test".equals(category)) {
            return glassTestMod();
        }
        return null;
    }

    /**
     * Takes the theme palette entry at UPDATE_ROW_PALETTE_INDEX and darkens it 22% toward opaque
     * black. It falls back to the label colour if the palette is too short.
     */
    private static int updateRowColor() {
        int[] palette = Theme.get().systemPalette();
        if (palette.length <= UPDATE_ROW_PALETTE_INDEX) {
            return Theme.get().label();
        }
        return ColorUtils.lerpColor(palette[UPDATE_ROW_PALETTE_INDEX], 0xFF000000, UPDATE_ROW_DARKEN);
    }

    /**
     * Returns null for no mod, no container, or the library itself, whose update has its own
     * sidebar row. Otherwise it returns the mod's update only if that update is outdated.
     */
    private ModUpdate bannerUpdateFor(Mod mod) {
        if (mod == null || mod.getContainer() == null
                || "walksylib".equals(mod.getContainer().getMetadata().getId())) {
            return null;
        }
        ModUpdate update = WalksyLib.getInstance().getModUpdates().of(mod);
        return update != null && update.isOutdated() ? update : null;
    }

    /**
     * Returns null while the library is up to date. Once the library is outdated, the wrapper is
     * built once and cached.
     */
    private Mod updateMod() {
        if (!WalksyLib.getInstance().getModUpdates().library().isOutdated()) {
            return null;
        }
        if (updateLibraryMod == null) {
            updateLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getUpdatePage()::config, "Update"))
                    .orElse(null);
        }
        return updateLibraryMod;
    }

    /**
     * Builds the Teams wrapper once, if the walksylib container exists. While the container is
     * missing it returns null and retries on the next call.
     */
    private Mod libraryMod() {
        if (library == null) {
            library = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> new Mod(container,
                            WalksyLib.getInstance().getGlobalTeams().config(), "Teams"))
                    .orElse(null);
        }
        return library;
    }

    private Mod appearanceMod() {
        if (appearanceLibraryMod == null) {
            appearanceLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> new Mod(container,
                            WalksyLib.getInstance().getAppearancePage().config(),
                            "Appearance"))
                    .orElse(null);
        }
        return appearanceLibraryMod;
    }

    private Mod keyBindsMod() {
        if (keyBindsLibraryMod == null) {
            keyBindsLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getKeyBinds()::config, "Key Binds"))
                    .orElse(null);
        }
        return keyBindsLibraryMod;
    }

    private Mod logsMod() {
        if (logsLibraryMod == null) {
            logsLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getLogsPage()::config, "Logs"))
                    .orElse(null);
        }
        return logsLibraryMod;
    }

    private Mod changelogMod() {
        if (changelogLibraryMod == null) {
            changelogLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getChangelogPage()::config, "Changelog"))
                    .orElse(null);
        }
        return changelogLibraryMod;
    }

    private Mod glassTestMod() {

        return null;
    }

    private Mod devMod() {

        return null;
    }

    /**
     * Clearing selectedCategory first stops selectMod's early return when Teams is already
     * selected, so the page resets to its first category.
     */
    public static void openTeamsEditor() {
        if (active == null) {
            return;
        }
        Mod library = active.libraryMod();
        if (library != null) {
            active.selectedCategory = null;
            active.selectMod(library);
        }
    }

    /**
     * Selects the mod first, then the category named by the global teams lookup if the mod has a
     * category with that exact name. Otherwise the mod's first category stays selected.
     */
    public static void openModTeams(Mod mod) {
        if (active == null || mod == null) {
            return;
        }
        String category = WalksyLib.getInstance().getGlobalTeams().categoryOf(mod);
        active.selectedCategory = null;
        active.selectMod(mod);
        if (category == null) {
            return;
        }
        for (Category candidate : mod.getConfig().categories()) {
            if (candidate.name().equals(category)) {
                active.selectCategory(candidate);
                return;
            }
        }
    }

    /**
     * Takes the longest prefix that fits the budget. If the selected category lies inside it, that
     * prefix is returned (at least one tab). Otherwise it returns a window that ends at the
     * selected category and extends left while it still fits. With five tabs, a budget for three
     * and index 4 selected, the window grows left from 4. A selected category not in the list
     * counts as index 0.
     */
    private List<Category> fittingCategories(List<Category> categories, float budget) {
        int selected = Math.max(0, categories.indexOf(selectedCategory));

        int end = 0;
        while (end < categories.size()
                && CategoryTabBar.measureWidth(categories.subList(0, end + 1)) <= budget) {
            end++;
        }
        if (selected < end) {
            return categories.subList(0, Math.max(1, end));
        }

        int start = selected;
        while (start > 0
                && CategoryTabBar.measureWidth(categories.subList(start - 1, selected + 1)) <= budget) {
            start--;
        }
        return categories.subList(start, selected + 1);
    }

    /**
     * Lists every category of each configured mod, labelled with the mod name, followed by the
     * library pages under a fixed label. addLibraryScopes skips null or config-less wrappers.
     */
    private List<OptionWidgetFactory.SearchScope> searchScopes() {
        List<OptionWidgetFactory.SearchScope> scopes = new ArrayList<>();
        for (Mod other : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (!other.hasConfig()) {
                continue;
            }
            String owner = other.getContainer().getMetadata().getName();
            for (Category category : other.getConfig().categories()) {
                scopes.add(new OptionWidgetFactory.SearchScope(
                        owner + "  ·  " + category.name(), category));
            }
        }
        addLibraryScopes(scopes, libraryMod());
        addLibraryScopes(scopes, appearanceMod());
        addLibraryScopes(scopes, keyBindsMod());
        addLibraryScopes(scopes, devMod());
        return scopes;
    }

    private void addLibraryScopes(List<OptionWidgetFactory.SearchScope> scopes, Mod library) {
        if (library == null || !library.hasConfig()) {
            return;
        }
        for (Category category : library.getConfig().categories()) {
            scopes.add(new OptionWidgetFactory.SearchScope(
                    "WalksyLib  ·  " + category.name(), category));
        }
    }

    /**
     * Reselecting the current mod is ignored when a category is already chosen. selectedCategory
     * is kept, and rebuildDetailPane falls back to the first category if it does not belong to the
     * new mod.
     */
    private void selectMod(Mod mod) {
        if (mod == selectedMod && selectedCategory != null && !showingAllMods) {
            return;
        }
        discardPanePopover();
        showingAllMods = false;
        selectedMod = mod;
        updateResetButtonVisibility();
        rebuildDetailPane();
    }

    /**
     * The button is visible for any selected mod with a config, but only clickable when something
     * differs from its defaults.
     */
    private void updateResetButtonVisibility() {
        if (resetButton == null) {
            return;
        }
        boolean hasConfig = !showingAllMods && selectedMod != null && selectedMod.hasConfig();
        resetButton.visible = hasConfig;
        resetButton.active = hasConfig && hasChangesToReset();
    }

    /**
     * A config counts as changed if any resettable option differs from its default, or if any
     * option's HUD element has left its default placement.
     */
    private boolean hasChangesToReset() {
        if (selectedMod == null || !selectedMod.hasConfig()) {
            return false;
        }
        return selectedMod.getConfig().options().anyMatch(option ->
                (option.canReset() && option.hasChanged()) || hudMoved(option));
    }

    private static boolean hudMoved(Option<?> option) {
        HudSpace space = option.getHudSpace();
        return space != null && !space.isDefault();
    }

    /**
     * Ignored while the button is inactive. The confirm popover is centred over the panel and
     * calls resetSelectedMod only if confirmed.
     */
    private void askToReset() {
        if (resetButton == null || !resetButton.active) {
            return;
        }
        activePopover.openFaded(targetX, targetY, targetW, targetH, width, height,
                new ConfirmPopover("Are you sure you want to reset all the settings for "
                        + modDisplayName() + " back to default?",
                        "Reset", this::resetSelectedMod, null, activePopover::close,
                        null, PopoverHost.PANEL_LAYER));
    }

    private String modDisplayName() {
        return selectedMod == null ? "this page" : selectedMod.getDisplayName();
    }

    /**
     * Resets every option, fires its change handler and resets its HUD placement. HUD spaces are
     * saved once at the end, and the pane is rebuilt at the same scroll position.
     */
    private void resetSelectedMod() {
        if (selectedMod == null || !selectedMod.hasConfig()) {
            return;
        }
        selectedMod.getConfig().options().forEach(option -> {
            option.reset();
            option.runChange();
            if (option.getHudSpace() != null) {
                option.getHudSpace().reset();
            }
        });
        WalksyLib.getInstance().getHudSpaces().save();

        ScrollPanel previous = detailScroll();
        rebuildDetailPane();
        ScrollPanel next = detailScroll();
        if (next != null) {
            next.carryScroll(previous);
        }
    }

    /**
     * Returns the first scroll panel in detailWidgets. Each pane adds at most one, so it is the
     * pane's scroll view.
     */
    private ScrollPanel detailScroll() {
        for (AbstractWidget widget : detailWidgets) {
            if (widget instanceof ScrollPanel scroll) {
                return scroll;
            }
        }
        return null;
    }

    /**
     * Saves all configs before opening the HUD editor, so the editor sees the latest values.
     */
    private void openHudEditor() {
        if (!HudEditScreen.hasAnything()) {
            return;
        }
        saveAllModConfigs();
        WLClient.setScreen(new HudEditScreen(this));
    }

    /**
     * Clears mod and category selection so that returning to a mod starts at its first category.
     */
    private void showAllMods() {
        if (showingAllMods) {
            return;
        }
        discardPanePopover();
        showingAllMods = true;
        selectedMod = null;
        selectedCategory = null;
        updateResetButtonVisibility();
        rebuildDetailPane();
    }

    private void discardPanePopover() {
        activePopover.closeInstant();
    }

    /**
     * Panel height minus 48 scaled units at top and bottom, never below 1. A 400-tall panel at
     * scale 1 gives 304.
     */
    private int railMaxHeight() {
        return Math.max(1, Math.round(targetH - 2.0f * RAIL_INSET * uiScaleFactor()));
    }

    private void selectCategory(Category category) {
        if (category == selectedCategory) {
            return;
        }
        discardPanePopover();
        selectedCategory = category;
        rebuildDetailPane();
    }

    /**
     * Shows a single widget listing all mods in a scroll panel below the title area, or an
     * empty-state card when no mod uses the library.
     */
    private void buildAllModsPane() {
        int scrollY = paneContentTop();
        int scrollH = Math.max(1, contentY + contentH - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.setContentInsetTop(Math.round(ALL_MODS_CONTENT_TOP_INSET * uiScale));

        List<Mod> mods = WalksyLib.getInstance().getModEntryPointList().getMods();
        if (mods.isEmpty()) {
            scroll.addChild(0, (x, y, w) -> new EmptyStateWidget("No mods yet",
                    "Nothing installed is using WalksyLib", x, y, w,
                    EmptyStateWidget.preferredHeight()));
        } else {
            scroll.addChild(0, (x, y, w) -> new AllModsPaneWidget(mods, this::selectMod, x, y, w));
        }

        scroll.relayout();
        addRenderableWidget(scroll);
        detailWidgets.add(scroll);
    }

    /**
     * The top of the pane content below the title and subtitle rows. It uses the same title size
     * and gap that extractModTitle draws with.
     */
    private int paneContentTop() {
        return contentY
                + Math.round(MOD_TITLE_SIZE * uiScale)
                + Math.round(TITLE_SUBTITLE_GAP * uiScale)
                + subtitleRowHeight();
    }

    /**
     * Returns null for All Mods, for library pages and for mods without a container, so those
     * pages show no author, links or description.
     */
    private ModMetadata ownMetadata() {
        if (showingAllMods || selectedMod == null || selectedMod.isLibraryPage()
                || selectedMod.getContainer() == null) {
            return null;
        }
        return selectedMod.getContainer().getMetadata();
    }

    private String modTitle() {
        return showingAllMods ? "All Mods" : selectedMod == null ? "" : selectedMod.getDisplayName();
    }

    /**
     * Right limit for items on the title row: 8 scaled units left of the reset button, or the
     * content's right edge when there is no button.
     */
    private int titleRowRightLimit() {
        return (resetButton == null ? contentX + contentW : resetButton.getX())
                - Math.round(8 * uiScale);
    }

    /**
     * The author is dropped entirely, not truncated, if it would end past the title row's limit.
     */
    private String modAuthor() {
        String author = modAuthorText();
        if (author.isEmpty()) {
            return "";
        }
        float end = contentX
                + Fonts.SFPRO_DISPLAY_BOLD.width(modTitle(), MOD_TITLE_SIZE * uiScale)
                + TITLE_AUTHOR_GAP * uiScale
                + Fonts.SFPRO_DISPLAY.width(author, MOD_AUTHOR_SIZE * uiScale);
        return end > titleRowRightLimit() ? "" : author;
    }

    /**
     * Blank names are skipped. Four named authors produce "By <first> and 3 others".
     */
    private String modAuthorText() {
        ModMetadata metadata = ownMetadata();
        if (metadata == null) {
            return "";
        }
        List<String> names = metadata.getAuthors().stream()
                .map(Person::getName)
                .filter(name -> name != null && !name.isBlank())
                .toList();
        if (names.isEmpty()) {
            return "";
        }
        if (names.size() == 1) {
            return "By " + names.get(0);
        }
        if (names.size() == 2) {
            return "By " + names.get(0) + " and " + names.get(1);
        }
        return "By " + names.get(0) + " and " + (names.size() - 1) + " others";
    }

    private String modLink(String contactKey) {
        ModMetadata metadata = ownMetadata();
        return metadata == null ? null : metadata.getContact().get(contactKey).orElse(null);
    }

    /**
     * Takes the top offset the font reports for a zero baseline and subtracts it from contentY,
     * the title's top, giving the title's baseline.
     */
    private float titleBaseline() {
        return contentY - Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(0, MOD_TITLE_SIZE * uiScale);
    }

    private float titleRowEndX() {
        float x = contentX + Fonts.SFPRO_DISPLAY_BOLD.width(modTitle(), MOD_TITLE_SIZE * uiScale);
        String author = modAuthor();
        if (!author.isEmpty()) {
            x += TITLE_AUTHOR_GAP * uiScale + Fonts.SFPRO_DISPLAY.width(author, MOD_AUTHOR_SIZE * uiScale);
        }
        return x;
    }

    /**
     * Places source and homepage buttons after the author text, skipping any button that would
     * cross the right limit. It returns the next free square {x, y, size} as the banner's slot, or
     * null if no square fits there.
     */
    private int @Nullable [] buildTitleLinks() {
        int size = Math.round(MOD_TITLE_SIZE * uiScale * LINK_BUTTON_RATIO);
        float capHeight = MOD_TITLE_SIZE * uiScale * TITLE_CAP_HEIGHT_RATIO;
        int y = Math.round(titleBaseline() - capHeight / 2.0f - size / 2.0f);
        int limit = titleRowRightLimit();
        int x = Math.round(titleRowEndX() + AUTHOR_LINK_GAP * uiScale);
        for (String contactKey : new String[]{"sources", "homepage"}) {
            String url = modLink(contactKey);
            if (url == null || url.isBlank() || x + size > limit) {
                continue;
            }
            LinkButton link = new LinkButton(x, y, size,
                    "sources".equals(contactKey) ? Icons.GITHUB : Icons.WEB, url);
            addRenderableWidget(link);
            detailWidgets.add(link);
            x += size + Math.round(LINK_GAP * uiScale);
        }
        return x + size > limit ? null : new int[]{x, y, size};
    }

    /**
     * Collapses runs of whitespace, including newlines, to single spaces so the description wraps
     * as one paragraph.
     */
    private String modSubtitle() {
        ModMetadata metadata = ownMetadata();
        if (metadata == null) {
            return "";
        }
        String description = metadata.getDescription();
        return description == null ? "" : description.replaceAll("\\s+", " ").trim();
    }

    /**
     * Cached until the text, content width or scale changes. If text wraps to five lines, lines
     * one and two are kept, lines three to five are joined into one truncated line, and every line
     * is then truncated to the width.
     */
    private List<String> subtitleLines() {
        String subtitle = modSubtitle();
        if (subtitle.isEmpty()) {
            return List.of();
        }
        if (subtitle.equals(subtitleLinesSource)
                && subtitleLinesWidth == contentW && subtitleLinesScale == uiScale) {
            return subtitleLines;
        }
        float size = MOD_SUBTITLE_SIZE * uiScale;
        List<String> wrapped = Fonts.SFPRO_DISPLAY.wrap(subtitle, size, contentW);
        List<String> lines = new ArrayList<>(wrapped.subList(0, Math.min(MAX_SUBTITLE_LINES, wrapped.size())));
        if (wrapped.size() > MAX_SUBTITLE_LINES) {
            int last = lines.size() - 1;
            lines.set(last, Fonts.SFPRO_DISPLAY.truncate(
                    String.join(" ", wrapped.subList(last, wrapped.size())), size, contentW));
        }
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, Fonts.SFPRO_DISPLAY.truncate(lines.get(i), size, contentW));
        }
        subtitleLinesSource = subtitle;
        subtitleLinesWidth = contentW;
        subtitleLinesScale = uiScale;
        subtitleLines = List.copyOf(lines);
        return subtitleLines;
    }

    private int subtitleLineAdvance() {
        return Math.round(Type.SUBHEADLINE.lineHeight() * uiScale);
    }

    /**
     * The first line contributes its font size and each further line one line advance, plus the
     * title gap and any shift below the top-right controls.
     */
    private int subtitleRowHeight() {
        List<String> lines = subtitleLines();
        if (lines.isEmpty()) {
            return 0;
        }
        return Math.round(MOD_SUBTITLE_SIZE * uiScale)
                + (lines.size() - 1) * subtitleLineAdvance()
                + Math.round(TITLE_SUBTITLE_GAP * uiScale)
                + subtitleControlsShift();
    }

    /**
     * If the first subtitle line would run under the search or reset controls, the subtitle is
     * pushed down to end a scaled gap below them. Otherwise the shift is 0.
     */
    private int subtitleControlsShift() {
        List<String> lines = subtitleLines();
        if (lines.isEmpty() || searchBar == null) {
            return 0;
        }
        int controlsLeft = resetButton == null ? searchBar.getX()
                : Math.min(resetButton.getX(), searchBar.getX());
        float subtitleWidth = Math.min(Fonts.SFPRO_DISPLAY.width(lines.get(0), MOD_SUBTITLE_SIZE * uiScale), contentW);
        if (contentX + subtitleWidth <= controlsLeft) {
            return 0;
        }
        int controlsBottom = searchBar.getY() + searchBar.getHeight()
                + Math.round(SUBTITLE_CONTROLS_GAP * uiScale);
        int subtitleTop = contentY + Math.round(MOD_TITLE_SIZE * uiScale)
                + Math.round(TITLE_SUBTITLE_GAP * uiScale);
        return Math.max(0, controlsBottom - subtitleTop);
    }

    private void buildSuggestionPane(ModSuggestion suggestion) {
        int scrollY = paneContentTop();
        int scrollH = Math.max(1, contentY + contentH - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.addChild(0, (x, y, w) -> new SuggestionPaneWidget(suggestion, x, y, w));
        scroll.relayout();
        addRenderableWidget(scroll);
        detailWidgets.add(scroll);
    }

    /**
     * Places the update-check toggle in an untitled group card, then the changelog widget after a
     * gap. The changelog widget receives scroll::relayout as a callback.
     */
    private void buildChangelogPane() {

        WalksyLib.getInstance().getChangelogPage().config();

        int scrollY = paneContentTop();
        int scrollH = Math.max(1, contentY + contentH - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.setContentInsetTop(Math.round(ALL_MODS_CONTENT_TOP_INSET * uiScale));

        RowContext ctx = rowContext();
        Option<Boolean> updateChecks =
                WalksyLib.getInstance().getAppearancePage().updateChecksOption();
        int rowHeight = Math.round(OptionWidgetFactory.ROW_HEIGHT_BASE * uiScaleFactor());
        OptionGroupHeaderWidget card = scroll.addChild(0,
                (x, y, w) -> new OptionGroupHeaderWidget("", x, y, w, 0));
        card.addRow(scroll.addChild(0, updateChecks, (x, y, w) -> new BooleanOptionWidget(
                updateChecks, ctx, x, y, w, rowHeight)));
        scroll.addChild(Math.round(CHANGELOG_TOGGLE_GAP * uiScale), (x, y, w) ->
                new ChangelogPaneWidget(x, y, w, ctx, scroll::relayout));

        scroll.relayout();
        addRenderableWidget(scroll);
        detailWidgets.add(scroll);
    }

    /**
     * Each popover-opening callback, after opening, attaches the popover to the detail scroll so
     * it follows the scrolled content.
     */
    private RowContext rowContext() {
        return new RowContext(
                option -> {},
                (anchor, content) -> {
                    activePopover.open(anchor, width, height, content);
                    rideDetailScroll();
                },
                (anchor, content) -> {
                    activePopover.openCentered(anchor, targetX, targetY, targetW, targetH,
                            width, height, content);
                    rideDetailScroll();
                },
                (anchor, x, y, content) -> {
                    activePopover.openAt(anchor, x, y, width, height, content);
                    rideDetailScroll();
                },
                activePopover::close);
    }

    /**
     * Provides the scroll offset and the scroll panel's screen bounds. Both are null when the pane
     * has no scroll panel.
     */
    private void rideDetailScroll() {
        ScrollPanel scroll = detailScroll();
        activePopover.rideScroll(
                scroll == null ? null : scroll::scrollOffset,
                scroll == null ? null : () -> new int[]{scroll.getX(), scroll.getY(),
                        scroll.getX() + scroll.getWidth(), scroll.getY() + scroll.getHeight()});
    }

    /**
     * Shows the library's update details followed by a changelog widget in one scroll panel.
     */
    private void buildUpdatePane() {

        WalksyLib.getInstance().getChangelogPage().config();
        ModUpdate update = WalksyLib.getInstance().getModUpdates().library();

        int scrollY = paneContentTop();
        int scrollH = Math.max(1, contentY + contentH - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.setContentInsetTop(Math.round(ALL_MODS_CONTENT_TOP_INSET * uiScale));

        scroll.addChild(0, (x, y, w) -> new UpdateHeroWidget(update, x, y, w));
        scroll.addChild(0, (x, y, w) -> new ChangelogPaneWidget(x, y, w, true));

        scroll.relayout();
        addRenderableWidget(scroll);
        detailWidgets.add(scroll);
    }

    /**
     * Removes the previous pane's widgets but keeps the old tab bar, overflow button and rail
     * references, so matching ones can be reused. It then builds one of: All Mods, a suggestion,
     * the changelog or update page, or a category or search view.
     */
    private void rebuildDetailPane() {
        CategoryTabBar previousTabBar = tabBar;
        for (AbstractWidget widget : detailWidgets) {
            removeWidget(widget);
        }

        CategoryOverflowButton previousOverflow = categoryOverflow;
        CategorySidebarWidget previousRail = categoryRail;
        detailWidgets.clear();
        tabBar = null;
        categoryOverflow = null;
        categoryRail = null;
        builtWithBanner = false;

        // The rail is not wanted by default. It only becomes wanted further down, for a config
        // with several categories when rail mode is on.
        CategorySidebarWidget.setWanted(false);
        if (contentW <= 0 || contentH <= 0) {
            return;
        }

        if (showingAllMods) {
            buildAllModsPane();
            return;
        }

        if (selectedMod == null) {
            return;
        }
        if (selectedMod.isSuggestion()) {
            buildSuggestionPane(selectedMod.getSuggestion());
            return;
        }

        // The changelog and update pages only take over while the search is empty. During a search
        // they fall through to the normal search results.
        if (selectedMod == changelogLibraryMod && searchQuery.isBlank()) {
            buildChangelogPane();
            return;
        }

        if (selectedMod == updateLibraryMod && searchQuery.isBlank()) {
            buildUpdatePane();
            return;
        }

        if (!selectedMod.hasConfig()) {
            return;
        }

        float scale = uiScale;
        Mod mod = selectedMod;
        List<Category> categories = mod.getConfig().categories();
        // Falls back to the first category when none is selected or the selection belongs to
        // another mod. It is null if the mod has no categories.
        if (selectedCategory == null || !categories.contains(selectedCategory)) {
            selectedCategory = categories.isEmpty() ? null : categories.get(0);
        }

        // Runs before heights are measured, because the banner built below needs the free slot it
        // returns.
        int[] updateSlot = buildTitleLinks();

        int titleRowHeight = Math.round(MOD_TITLE_SIZE * scale)
                + Math.round(6.0f * scale)
                + subtitleRowHeight();

        int titleTabsGap = Math.round(TITLE_TABS_GAP * scale);
        int tabHeight = Math.round(TAB_HEIGHT * scale);
        int scrollGap = Math.round(ALL_MODS_CONTENT_TOP_INSET * scale);
        int tabsRowY = contentY + titleRowHeight + titleTabsGap;

        boolean searching = !searchQuery.isBlank();
        // Tabs and rail are only shown for configs with more than one category and never during a
        // search. The appearance page's rail setting picks between them.
        boolean manyCategories = !searching && categories.size() > 1;

        boolean railMode = WalksyLib.getInstance().getAppearancePage().sidebarCategories();
        boolean showTabs = manyCategories && !railMode;
        boolean railWanted = manyCategories && railMode;
        CategorySidebarWidget.setWanted(railWanted);

        if (firstLayout) {
            firstLayout = false;
            CategorySidebarWidget.snapToWanted();
        }
        // The rail is also rebuilt while it is still visible but no longer wanted, so it can
        // finish animating away.
        if (railWanted || !CategorySidebarWidget.isGone()) {

            float railCenterY = targetY + targetH / 2.0f;
            int railMaxHeight = railMaxHeight();

            List<Category> railCategories = railWanted ? categories : lastRailCategories;
            if (railWanted) {
                lastRailCategories = categories;
            }
            if (railCategories.isEmpty()) {
                railCategories = categories;
            }
            // Reused only if it shows the same categories at the same anchor and height, and is
            // not already leaving.
            CategorySidebarWidget rail = previousRail != null
                    && previousRail.matches(railCategories, targetX + targetW, railCenterY, railMaxHeight)
                    && !previousRail.isLeaving() ? previousRail
                    : new CategorySidebarWidget(railCategories, this::selectCategory, () -> selectedCategory,
                    targetX + targetW, railCenterY, railMaxHeight);
            addRenderableWidget(rail);
            detailWidgets.add(rail);
            categoryRail = rail;
        }
        if (showTabs) {
            List<Category> visible = categories;
            // When all tabs do not fit, the budget reserves a square of tab height for the
            // overflow button plus the scaled gap.
            boolean overflowing = CategoryTabBar.measureWidth(categories) > contentW;
            if (overflowing) {
                visible = fittingCategories(categories,
                        contentW - tabHeight - Math.round(OVERFLOW_GAP * scale));
            }

            CategoryTabBar tabBar = previousTabBar != null
                    && previousTabBar.matches(visible, contentX, tabsRowY, tabHeight)
                    ? previousTabBar
                    : new CategoryTabBar(visible,
                    this::selectCategory, () -> selectedCategory, activePopover,
                    contentX, tabsRowY, tabHeight);
            addRenderableWidget(tabBar);
            detailWidgets.add(tabBar);
            this.tabBar = tabBar;

            if (overflowing) {
                // The overflow button sits flush with the content's right edge and lists every
                // category, not only the hidden ones.
                int buttonX = contentX + contentW - tabHeight;
                int overflowMaxHeight = railMaxHeight();
                float overflowCenterY = targetY + targetH / 2.0f;

                CategoryOverflowButton overflow = previousOverflow != null
                        && previousOverflow.matches(categories, overflowMaxHeight, overflowCenterY,
                        buttonX, tabsRowY, tabHeight)
                        ? previousOverflow
                        : new CategoryOverflowButton(categories, this::selectCategory,
                        () -> selectedCategory,
                        (anchor, ax, ay, content) -> activePopover
                                .openAt(anchor, ax, ay, width, height, content),
                        activePopover::close,
                        targetX + targetW, overflowMaxHeight, overflowCenterY,
                        buttonX, tabsRowY, tabHeight);
                addRenderableWidget(overflow);
                detailWidgets.add(overflow);
                categoryOverflow = overflow;
            }
        }

        // Without tabs, the scroll panel starts where the tab row would have been.
        int scrollY = showTabs ? tabsRowY + tabHeight + scrollGap : tabsRowY;

        ModUpdate modUpdate = bannerUpdateFor(mod);
        builtWithBanner = modUpdate != null;

        int scrollH = Math.max(1, contentY + contentH - scrollY);
        // No scroll panel is built when not searching and the mod has no categories. In that case
        // only the update banner, if any, is placed.
        ScrollPanel scroll = !searching && selectedCategory == null
                ? null : new ScrollPanel(contentX, scrollY, contentW, scrollH);
        if (scroll == null) {

            if (modUpdate != null) {
                ModUpdateBanner banner = new ModUpdateBanner(
                        modUpdate, contentX, scrollY, contentW, null, null);
                addRenderableWidget(banner);
                detailWidgets.add(banner);
            }
            return;
        }
        // The banner becomes the scroll's header, and the content inset grows by its height plus a
        // gap so the first row starts below it.
        if (modUpdate != null) {
            ModUpdateBanner banner = new ModUpdateBanner(
                    modUpdate, contentX, scrollY, scroll.contentWidth(), updateSlot, scroll);
            scroll.setHeader(banner);
            scroll.setContentInsetTop(banner.getHeight() + scrollGap);

            WLWidget shortcut = banner.shortcut();
            if (shortcut != null) {
                addRenderableWidget(shortcut);
                detailWidgets.add(shortcut);
            }
        }

        int edgeTop = showTabs ? tabsRowY - Math.round(TAB_EDGE_LIFT * uiScale)
                : tabsRowY - titleTabsGap;
        scroll.setTopEdge(edgeTop);
        scroll.setScrollbarInsets(CONTENT_SCROLLBAR_END_INSET, 0.0f);
        RowContext ctx = rowContext();
        if (searching) {
            String query = searchQuery.trim();
            OptionWidgetFactory.populateSearchScopes(scroll, searchScopes(), searchQuery, ctx,
                    (x, y, w) -> new EmptyStateWidget("No options found",
                            "Nothing in this window matches \"" + query + "\"", x, y, w,
                            EmptyStateWidget.preferredHeight()));
        } else {
            // The Key Binds category gets its own empty-state text.
            boolean keyBinds = "Key Binds".equals(selectedCategory.name());
            OptionWidgetFactory.populate(scroll, selectedCategory, ctx, (x, y, w) ->
                    new EmptyStateWidget(keyBinds ? "No key binds" : "Nothing here",
                            keyBinds ? "No mod has registered a key bind yet"
                                    : "This category has no options",
                            x, y, w, EmptyStateWidget.preferredHeight()));
        }
        addRenderableWidget(scroll);
        detailWidgets.add(scroll);
    }

    /**
     * A null query is treated as empty. An unchanged query does nothing, so repeated callbacks do
     * not rebuild the pane.
     */
    private void applySearch(String query) {
        String next = query == null ? "" : query;
        if (next.equals(searchQuery)) {
            return;
        }
        searchQuery = next;

        activePopover.close();
        rebuildDetailPane();
    }

    /**
     * Maps content laid out at rest into the transition's current rectangle: the rest centre moves
     * to the current centre and is scaled by the width and height ratios. A current rectangle half
     * the rest size with the same centre shrinks all content by half around that centre.
     */
    @Override
    protected void applyContentTransform(Matrix3x2fStack pose) {

        LiquidRect cur = transition.currentPrimary();
        if (cur == null || targetW <= 0 || targetH <= 0 || contentAtRest(cur)) {
            return;
        }
        float restCx = targetX + targetW / 2.0f;
        float restCy = targetY + targetH / 2.0f;
        float sx = cur.w() / targetW;
        float sy = cur.h() / targetH;

        pose.translate(cur.centerX(), cur.centerY());
        pose.scale(sx, sy);
        pose.translate(-restCx, -restCy);
    }

    @Override
    protected void prepareWarmFrame() {
        warming = true;
    }

    /**
     * Skipped while warming and after the first call in a frame, so the transition and swap
     * advance exactly once per frame.
     */
    private void advanceTransition() {
        long frame = WLRenderSystem.frameId();
        if (warming || animatedFrame == frame) {
            return;
        }
        animatedFrame = frame;
        transition.update(WLRenderSystem.frameDeltaTicks());
        advanceAppearanceSwap(WLRenderSystem.frameDeltaTicks());
    }

    /**
     * Keeps the screen animating until the panel has reached its rest rectangle and any appearance
     * swap has finished.
     */
    @Override
    protected boolean isAnimating() {
        return !contentAtRest(transition.currentPrimary()) || appearanceSwap < 1.0f;
    }

    /**
     * Treated as at rest when the transition has settled or has no rectangle. Otherwise all four
     * edges must be within the device-pixel tolerance.
     */
    private boolean contentAtRest(@Nullable LiquidRect cur) {
        if (transition.isSettled() || cur == null) {
            return true;
        }
        float tolerance = REST_TOLERANCE_PX / DevicePixels.perLogicalX();
        return Math.abs(cur.x() - targetX) <= tolerance
                && Math.abs(cur.y() - targetY) <= tolerance
                && Math.abs(cur.w() - targetW) <= tolerance
                && Math.abs(cur.h() - targetH) <= tolerance;
    }

    /**
     * Content fades in with the transition and dips to zero at the midpoint of an appearance swap.
     */
    @Override
    protected float contentOpacity() {
        return Mth.clamp(transition.value(), 0.0f, 1.0f) * swapContentAlpha();
    }

    /**
     * Tab bar text that must sit under the glass is drawn before the glass pass, using the content
     * transform unless it is already applied.
     */
    @Override
    protected void extractBlurredBackground(WLGraphics2D graphics) {
        advanceTransition();

        if (tabBar != null) {
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            if (!isContentTransformActive()) {
                applyContentTransform(pose);
            }
            tabBar.extractEarlyText(graphics);
            pose.popMatrix();
        }

        WLRenderSystem.glassUniforms().requestGlassPass(graphics);
    }

    /**
     * Draw order is panel shell, sidebar shell, title, then the popover, so the popover is drawn
     * last. The panel's opacity follows the transition value.
     */
    @Override
    public void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        advanceTransition();
        CategorySidebarWidget.tickPresence(WLRenderSystem.frameDeltaSeconds());
        GlassStyle style = swapBlend(swapPanelFrom, panelShellStyle())
                .copy().opacity(transition.value());

        transition.emit(graphics, style, PANEL_LAYER, shellMinecraftAmount());

        extractSidebar(graphics);
        ResetButton.lift(false, () -> extractModTitle(graphics));
        activePopover.setHostAlpha(swapContentAlpha());
        activePopover.extract(graphics, mouseX, mouseY, delta);
    }

    @Override
    protected void extractOverlay(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {

    }

    /**
     * Drawn under the content transform in the same positions that paneContentTop and
     * subtitleRowHeight reserve.
     */
    private void extractModTitle(WLGraphics2D graphics) {
        if (selectedMod == null && !showingAllMods) {
            return;
        }
        float op = contentOpacity();
        if (op <= 0.001F) {
            return;
        }
        float size = MOD_TITLE_SIZE * uiScale;
        String name = showingAllMods ? "All Mods" : selectedMod.getDisplayName();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        applyContentTransform(pose);
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, name, contentX, contentY, size,
                ColorUtils.withAlpha(Theme.get().label(), op));
        String author = modAuthor();
        if (!author.isEmpty()) {
            float authorSize = MOD_AUTHOR_SIZE * uiScale;
            Fonts.SFPRO_DISPLAY.extract(graphics, author,
                    contentX + Fonts.SFPRO_DISPLAY_BOLD.width(name, size) + TITLE_AUTHOR_GAP * uiScale,
                    Fonts.SFPRO_DISPLAY.topForBaseline(titleBaseline(), authorSize),
                    authorSize, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), op));
        }

        List<String> subtitleLines = subtitleLines();
        if (!subtitleLines.isEmpty()) {
            float subtitleSize = MOD_SUBTITLE_SIZE * uiScale;
            float subtitleTop = contentY + size + TITLE_SUBTITLE_GAP * uiScale
                    + subtitleControlsShift();
            int subtitleColor = ColorUtils.withAlpha(Theme.get().secondaryLabel(), op);
            for (int i = 0; i < subtitleLines.size(); i++) {
                Fonts.SFPRO_DISPLAY.extract(graphics, subtitleLines.get(i), contentX,
                        subtitleTop + i * subtitleLineAdvance(), subtitleSize, subtitleColor);
            }
        }
        pose.popMatrix();
    }

    /**
     * The sidebar shell is mapped through the transition like the content, and its opacity is
     * multiplied by transition progress.
     */
    private void extractSidebar(WLGraphics2D graphics) {
        if (targetW <= 0 || targetH <= 0) {
            return;
        }
        LiquidRect r = toContentRect(sidebarX, sidebarY, sidebarW, sidebarH, sidebarCornerRadius);
        float op = Mth.clamp(transition.value(), 0.0f, 1.0f);
        if (op <= 0.001f) {
            return;
        }

        GlassStyle shell = swapBlend(swapSidebarFrom, sidebarShellStyle());
        GlassStyle style = shell.copy().opacity(shell.getOpacity() * op);

        graphics.glass().dimensions(r.x(), r.y(), r.w(), r.h())
                .cornerRadius(r.cornerRadius())
                .style(style)
                .minecraftAmount(shellMinecraftAmount())
                .extract();
    }

    /**
     * Applies the same mapping as applyContentTransform to a single rectangle, and scales the
     * corner radius by the smaller factor. At a 0.5 scale, a 100-wide rectangle becomes 50 wide.
     */
    private LiquidRect toContentRect(float x, float y, float w, float h, float radius) {
        LiquidRect cur = transition.currentPrimary();
        if (cur == null) {
            return new LiquidRect(x, y, w, h, radius);
        }
        float restCx = targetX + targetW / 2.0f;
        float restCy = targetY + targetH / 2.0f;
        float sx = cur.w() / targetW;
        float sy = cur.h() / targetH;
        float nx = cur.centerX() + sx * (x - restCx);
        float ny = cur.centerY() + sy * (y - restCy);
        return new LiquidRect(nx, ny, w * sx, h * sy,
                radius * Math.min(sx, sy));
    }

    /**
     * The panorama is only drawn when no world is loaded. The blur is drawn either way.
     */
    @Override
    protected void extractBackground(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        if (minecraft == null || minecraft.level == null) {
            extractPanorama(graphics, delta);
        }

        extractScreenBlur(graphics, delta);
    }

    @Override
    protected void extractTransparentBackground(WLGraphics2D graphics) {
    }

    @Override
    protected void extractMenuBackground(WLGraphics2D graphics, int x, int y, int width, int height) {
    }

    /**
     * A click on the tab bar outside the popover panel closes the popover instantly, so the tab
     * receives the click. The popover otherwise gets first chance at the click. Clicking anywhere
     * outside the focused search bar removes its focus.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        boolean popoverTakesInput = activePopover.takesInput();

        if (popoverTakesInput && tabBar != null && tabBar.isMouseOver(click.x(), click.y())
                && !activePopover.isOverPanel(click.x(), click.y())) {
            activePopover.closeInstant();
        }

        if (popoverTakesInput && activePopover.isOpen()
                && activePopover.mouseClicked(click, doubled)) {
            pressTarget = PressTarget.POPOVER;
            return true;
        }
        pressTarget = PressTarget.WIDGETS;
        boolean handled = super.mouseClicked(click, doubled);

        if (searchBar != null && searchBar.isFocused()
                && !searchBar.isMouseOver(click.x(), click.y())) {
            setFocused(null);
        }
        return handled;
    }

    /**
     * Drags go to the popover only if it took the press, even if the pointer has left it.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (pressTarget == PressTarget.POPOVER) {
            return activePopover.mouseDragged(event, dragX, dragY);
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        PressTarget target = pressTarget;
        pressTarget = PressTarget.NONE;
        if (target == PressTarget.POPOVER) {
            return activePopover.mouseReleased(event);
        }
        return super.mouseReleased(event);
    }

    /**
     * A key bind being captured takes every key first, then an input-taking popover, then the
     * screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        KeybindOptionWidget capturing = KeybindOptionWidget.capturing();
        if (capturing != null) {
            return capturing.keyPressed(event);
        }
        if (activePopover.takesInput()) {
            return activePopover.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (activePopover.takesInput()) {
            return activePopover.charTyped(event);
        }
        return super.charTyped(event);
    }

    /**
     * While the popover takes input it consumes every scroll, so the pane underneath never
     * scrolls.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (activePopover.takesInput()) {
            activePopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The countdown only advances when no swap is pending and the left button is up. Because the
     * decrement happens after the comparison, a value of 7 rebuilds on the eighth eligible tick
     * and ends at -1.
     */
    @Override
    public void tick() {
        super.tick();
        if (pendingSwap == null && pendingAppearanceRebuild >= 0
                && !WalksyLib.getInstance().getMouseHandler().isLeftDown()
                && pendingAppearanceRebuild-- == 0) {

            rebuildInPlace();
        }
        if (editHudRow != null) {
            editHudRow.active = HudEditScreen.hasAnything();
        }
        // Rebuild checks are skipped during a swap, because finishSwap rebuilds anyway. A change
        // in the library's update state rebuilds everything, while banner or changelog staleness
        // only rebuilds the pane.
        if (pendingSwap == null) {
            if (WalksyLib.getInstance().getModUpdates().library().isOutdated() != builtWithUpdateRow) {
                rebuildWidgets();
            } else if ((bannerUpdateFor(selectedMod) != null) != builtWithBanner) {
                rebuildDetailPane();
            } else if (selectedMod != null
                    && (selectedMod == changelogLibraryMod || selectedMod == updateLibraryMod)
                    && !showingAllMods && WalksyLib.getInstance().getChangelogPage().isStale()) {
                rebuildDetailPane();
            }
        }

        updateResetButtonVisibility();
        // The swap finishes once content is hidden at the midpoint and any popover it closed has
        // gone. The screen is closed only after the close animation is done and no swap is
        // pending.
        if (pendingSwap != null) {
            if (appearanceSwap >= APPEARANCE_SWAP_FLIP
                    && (!swapClosesPopover || !activePopover.isOpen())) {
                finishSwap();
            }
        } else if (transition.isDoneClosing()) {
            super.onClose();
        }
    }

    /**
     * Applies any queued change and cancels the swap fade. A second close request while already
     * closing closes immediately. Otherwise configs are saved, and the Minecraft style closes at
     * once; the glass style instead shrinks to 90% around the centre, so a 600×400 panel at the
     * origin ends as 540×360 at (30, 20).
     */
    @Override
    public void onClose() {

        KeybindOptionWidget.cancelCapture();
        applyPendingSwap();
        appearanceSwap = 1.0f;
        if (transition.isClosing()) {
            super.onClose();
            return;
        }
        saveAllModConfigs();

        if (UiStyle.minecraft()) {
            super.onClose();
            return;
        }
        float sw = targetW * 0.9f;
        float sh = targetH * 0.9f;
        LiquidRect shrunken = new LiquidRect(
                targetX + (targetW - sw) / 2.0f,
                targetY + (targetH - sh) / 2.0f,
                sw, sh, panelCornerRadius);
        transition.setEndpoints(shrunken, getBounds());

        transition.profile().wobble = 0.0f;
        transition.profile().easing = ScreenAnimation.Easing.EASE_OUT_CUBIC;
        transition.closeSymmetric();
    }

    /**
     * Saves every configured mod, then the library's teams, appearance and key bind settings, and
     * finally sweeps unused sprites.
     */
    private void saveAllModConfigs() {
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (mod.hasConfig()) {
                mod.getConfig().saveAndNotify();
            }
        }

        WalksyLib.getInstance().getGlobalTeams().save();
        WalksyLib.getInstance().getAppearancePage().save();
        WalksyLib.getInstance().getKeyBinds().save();

        SpriteCache.sweepUnused();
    }

    /**
     * The resting panel rectangle with the scaled corner radius, used as the transition's target.
     */
    private LiquidRect getBounds() {
        return new LiquidRect(targetX, targetY, targetW, targetH, panelCornerRadius);
    }

    private static Mod createPerformanceMod(ModContainer container) {
        return new Mod(container, WalksyLib.getInstance().getPerformancePage().config(),
                "Performance");
    }

    private static Mod createGlassTestMod(ModContainer container) {
        return new Mod(container, WalksyLib.getInstance().getGlassTestPage().config(), "Test");
    }

}
