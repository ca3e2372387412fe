package main.walksy.lib.core.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.options.EmptyStateWidget;
import main.walksy.lib.core.gui.widget.options.OptionWidgetFactory;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.LiquidGlassUniforms;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The shared HUD editor. It works every HUD feature through {@link HudSpace} alone, so every mod
 * gets the same editor.
 *
 * Click a space to select it and a panel opens with that space's settings. The panel can be
 * dragged by its header. Drag a space to move it, drag its corner handle to resize it, or scroll
 * over it to scale it. Arrow keys nudge the selected space (shift for larger steps); Alt+Z undoes
 * and Alt+Shift+Z redoes.
 *
 * A move never carries a space into another one, keeping {@linkplain #clearance() a small gap},
 * unless both spaces allow it through {@link HudSpace#mayOverlap}.
 */
public final class HudEditScreen extends WLScreen {
    private static final float HINT_SIZE = 11f;
    /**
     * Layout px between a space's art and its outline.
     */
    private static final float OUTLINE_PAD = 2f;
    /**
     * Extra slack added on top of {@link #OUTLINE_PAD} when keeping spaces apart.
     */
    private static final float CLEARANCE_ROUNDING = 0.5f;
    /**
     * The smallest hit-box a space is given, so tiny spaces stay grabbable.
     */
    private static final float MIN_GRAB = 14f;
    /**
     * The resize handle: a small square at a space's bottom-right corner.
     */
    private static final float HANDLE_SIZE = 5f;
    /**
     * How big the handle's grab area is - bigger than drawn, like any small control.
     */
    private static final float HANDLE_GRAB = 11f;

    /**
     * Vanilla sprites for the reference HUD drawn when there is no game HUD.
     */
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final Identifier HOTBAR_OFFHAND = Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier EXPERIENCE_BAR = Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier HEART = Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier FOOD = Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("hud/crosshair");
    /**
     * Steps to bisect a move when a space does not fit all the way.
     */
    private static final int SLIDE_STEPS = 10;
    /**
     * Undo depth.
     */
    private static final int MAX_HISTORY = 100;
    /**
     * Mergeable changes to the same space within this window undo as one.
     */
    private static final long MERGE_WINDOW_MS = 600;
    /**
     * An arrow-key nudge, in layout px; <b>shift</b> uses the larger step.
     */
    private static final float NUDGE = 0.5f, NUDGE_FAST = 5.0f;
    /**
     * The padding around a chip's text.
     */
    private static final float CHIP_PAD_X = 8f, CHIP_PAD_Y = 4f;
    /**
     * The chip backplate's blur radius.
     */
    private static final int CHIP_BLUR = 2;
    /**
     * How strongly the chip backplate is tinted.
     */
    private static final float CHIP_TINT = 0.2f;
    /**
     * Chip text colour: dimmed white.
     */
    private static final int CHIP_TEXT_DIM = ColorUtils.withAlpha(0xFFFFFFFF, 0.85f);
    /**
     * The flat dimmer under everything the editor draws.
     */
    private static final int BACKDROP = ColorUtils.withAlpha(0xFF000000, 0.15f);
    /**
     * Glass layers: the panel's, and the one the panel rows' popovers use.
     */
    private static final int BLUR_KEEPER = 0, PANEL_LAYER = 4, CARD_LAYER = 5;
    /**
     * Panel geometry in layout pixels, scaled by {@link #uiScale} when drawn.
     */
    private static final float PANEL_MARGIN = 14f, PANEL_WIDTH = 236f, PANEL_PADDING = 12f, PANEL_RADIUS = 18f;
    /**
     * The panel never grows past this fraction of the screen; its content scrolls beyond it.
     */
    private static final float PANEL_MAX_HEIGHT_RATIO = 0.8f;
    private static final float TITLE_GAP = 2f;
    /**
     * Gap between the header text and the panel content.
     */
    private static final float HEADER_GAP = 10f;
    /**
     * The Reset button in the panel header, and its gap to the title.
     */
    private static final float RESET_HEIGHT = 18f, RESET_GAP = 8f;
    /**
     * The reset label, and the empty state shown when a space has no settings.
     */
    private static final String RESET_LABEL = "Reset Position", EMPTY_TITLE = "No settings",
            EMPTY_DETAIL = "Drag it to move it, or drag its corner to resize it";
    /**
     * Where the panel was last dragged to. NaN means "never dragged", so that axis is auto-placed.
     * Static, so the editor reopens where you left it for the rest of the session.
     */
    private static float panelPosX = Float.NaN, panelPosY = Float.NaN;

    /**
     * The UI scale factor, read once per screen.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    /**
     * The chip backplate's style, kept <b>unscaled</b> and scaled at draw time.
     */
    private final GlassStyle chipStyle = LiquidKnob.bevelKnobStyle(LiquidKnob.knobLayer())
            .blurRadius(CHIP_BLUR).tint(0xFFFFFFFF, CHIP_TINT)
            .toneRange(Theme.get().toneFloor(), Theme.get().toneCeiling())
            .chroma(Theme.get().chroma()).innerShadow(Theme.get().innerShadow());
    /**
     * The one popover host of this screen, shared by every panel row.
     */
    private final PopoverHost popover = new PopoverHost();

    @Nullable
    private HudSpace dragging;

    /**
     * The space the panel shows settings for, or {@code null}.
     */
    @Nullable
    private HudSpace selected;
    private float grabOffsetX, grabOffsetY;

    /**
     * The space being resized by its handle, with the drag it started from.
     */
    @Nullable
    private HudSpace resizing;
    private float resizeLeft, resizeTop, resizeStartScale, resizeStartReach;

    /**
     * The panel's scroll panel, which owns the option widgets as its children.
     */
    @Nullable
    private ScrollPanel content;
    @Nullable
    private ResetButton resetButton;

    private String owner = "";

    /**
     * Which side the panel is auto-placed on, fixed when the panel is built.
     */
    private boolean panelOnRight;
    private int panelX, panelY, panelW, panelH;

    private boolean draggingPanel;
    private float panelGrabX, panelGrabY;
    /**
     * What the current press went to, so its drag and release events follow it.
     */
    private PressTarget pressTarget = PressTarget.NONE;

    /**
     * The undo record, newest first. The undo stack keeps at most {@link #MAX_HISTORY} entries.
     */
    private final Deque<Change> undoStack = new ArrayDeque<>();
    private final Deque<Change> redoStack = new ArrayDeque<>();

    /**
     * The space a gesture started on and its state then, and the deadline after which the next
     * change stops merging.
     */
    @Nullable
    private HudSpace gestureSpace;
    @Nullable
    private HudSpace.State gestureStart;
    private long mergeDeadline;

    public HudEditScreen(Screen parent) {
        this(parent, null);
    }

    /**
     * Opens focused on a space, so its settings are already up. {@code null} or a space that is
     * not bound opens with nothing selected.
     */
    public HudEditScreen(Screen parent, @Nullable HudSpace selected) {
        super(parent, "Edit HUD");
        // A space given here must be bound to be selected.
        this.selected = selected != null && selected.isBound() ? selected : null;
    }

    @Override
    protected void init() {
        super.init();
        // Widgets are rebuilt on every init.
        content = null;
        resetButton = null;
        // A selection survives a re-init, such as a window resize, by rebuilding its panel.
        if (selected != null) {
            buildPanel(selected);
        }
    }

    /**
     * Whether opening the editor would show anything.
     */
    public static boolean hasAnything() {
        return !WalksyLib.getInstance().getHudSpaces().isEmpty();
    }

    /**
     * Whether the editor is the open screen.
     */
    public static boolean isOpen() {
        return WLClient.screen() instanceof HudEditScreen;
    }

    /**
     * Leaving the editor commits the edit: the HUD spaces and every mod config are saved.
     */
    @Override
    public void removed() {
        // A keybind row still capturing input stops here, so the capture does not outlive the
        // screen.
        KeybindOptionWidget.cancelCapture();
        // Closed without a fade, since this screen is going away.
        popover.closeInstant();
        // Saving runs on every close, whether or not anything was edited.
        WalksyLib.getInstance().getHudSpaces().save();
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (mod.hasConfig()) mod.getConfig().saveAndNotify();
        }
        super.removed();
    }

    private void select(@Nullable HudSpace space) {
        // Re-selecting the same space leaves its panel, scroll position and popover as they are.
        if (space == selected) {
            return;
        }
        selected = space;
        // The popover is anchored to widgets about to be removed, so it closes instantly.
        popover.closeInstant();
        if (content != null) {
            removeWidget(content);
            content = null;
        }
        if (resetButton != null) {
            removeWidget(resetButton);
            resetButton = null;
        }
        if (space != null) {
            buildPanel(space);
        }
    }

    /**
     * Build the panel for a space: its settings as the scroll panel's children, and the reset
     * button in the header.
     */
    private void buildPanel(HudSpace space) {
        HudOptions options = HudOptions.of(space);
        owner = options.owner();
        // The panel goes on the opposite half: a space whose centre lies left of the screen's
        // middle puts it on the right.
        panelOnRight = space.screenX() + space.width() / 2f < width / 2f;
        // The width is fixed when the panel is built, so a change in uiScale takes effect only on
        // the next build.
        panelW = Math.round(PANEL_WIDTH * uiScale);
        int pad = Math.round(PANEL_PADDING * uiScale);
        // A placeholder height, sized by layoutPanel once the content is measured.
        ScrollPanel scroll = new ScrollPanel(0, 0, panelW - pad * 2, 1);
        scroll.setContentInsetBottom(pad);
        scroll.setScrollbarInsets(6f, 0);
        // The empty state stands in when the space has no settings.
        OptionWidgetFactory.populateGroups(scroll, options.groups(), rowContext(),
                (x, y, w) -> new EmptyStateWidget(EMPTY_TITLE, EMPTY_DETAIL,
                        x, y, w, EmptyStateWidget.preferredHeight()));
        content = scroll;
        addRenderableWidget(scroll);
        // A reset is one undoable change.
        int resetH = Math.round(RESET_HEIGHT * uiScale);
        ResetButton reset = new ResetButton(0, 0, ResetButton.preferredWidth(RESET_LABEL, resetH), resetH,
                RESET_LABEL, () -> { if (selected != null) tracked(selected, false, selected::reset); });
        resetButton = reset;
        addRenderableWidget(reset);
        layoutPanel();
    }

    /**
     * Host wiring for the panel's rows: their popovers open through the shared host, on the card layer.
     */
    private RowContext rowContext() {
        return new RowContext(
                option -> {},
                (anchor, content) -> popover.open(anchor, width, height, content),
                (anchor, content) -> popover.openCentered(anchor, panelX, panelY, panelW, panelH,
                        width, height, content),
                (anchor, x, y, content) -> popover.openAt(anchor, x, y, width, height, content),
                popover::close, CARD_LAYER);
    }

    /**
     * Header height in px, scaled - the title, the subtitle and their gaps. Read by both the layout
     * and the input hit-tests.
     */
    private int headerHeight() {
        float s = uiScale;
        return Math.round((PANEL_PADDING + TITLE_GAP + HEADER_GAP) * s + Type.TITLE3.size() * s
                + Type.SUBHEADLINE.size() * s);
    }

    /**
     * Size the panel to its content, capped, then place it. Run every frame; does nothing without
     * a panel.
     */
    private void layoutPanel() {
        ScrollPanel scroll = content;
        ResetButton reset = resetButton;
        if (scroll == null || reset == null || selected == null) {
            return;
        }

        int pad = Math.round(PANEL_PADDING * uiScale);
        int header = headerHeight();
        // For example, a window 500 px high allows 400 px for the whole panel, minus the header.
        // It is kept at least 1, so the scroll panel never gets a zero or negative height.
        int maxContent = Math.max(1, Math.round(height * PANEL_MAX_HEIGHT_RATIO) - header);
        // Content plus its bottom inset, capped.
        int contentHeight = Math.max(1, Math.min(scroll.contentHeight() + pad, maxContent));
        // The height is set only when it changes, since this runs every frame.
        if (scroll.getHeight() != contentHeight) scroll.setHeight(contentHeight);
        panelH = header + contentHeight;

        int margin = Math.round(PANEL_MARGIN * uiScale);
        // Auto-placed on the side away from the space, or wherever the user last left it.
        float wantedX = Float.isNaN(panelPosX)
                ? (panelOnRight ? width - margin - panelW : margin) : panelPosX;
        float wantedY = Float.isNaN(panelPosY) ? margin : panelPosY;
        // Clamped to the screen, so a window shrunk under a saved position pulls the panel back on.
        panelX = Math.round(Math.max(margin, Math.min(Math.max(margin, width - margin - panelW), wantedX)));
        panelY = Math.round(Math.max(margin, Math.min(Math.max(margin, height - margin - panelH), wantedY)));

        int scrollX = panelX + pad;
        int scrollY = panelY + header;
        if (scroll.getX() != scrollX || scroll.getY() != scrollY) scroll.moveTo(scrollX, scrollY);

        // Reset sits in the header, right-aligned.
        reset.setX(panelX + panelW - pad - reset.getWidth());
        reset.setY(panelY + pad);
        reset.active = !selected.isDefault();
    }

    /**
     * Whether a space is selected and its panel is built.
     */
    private boolean panelShown() {
        return selected != null && content != null;
    }

    private boolean inPanel(double x, double y) {
        return panelShown()
                && x >= panelX && x < panelX + panelW
                && y >= panelY && y < panelY + panelH;
    }

    /**
     * Whether (x, y) lands on the panel header outside the reset button, where a drag moves the panel.
     */
    private boolean inPanelHeader(double x, double y) {
        return inPanel(x, y) && y < panelY + headerHeight()
                && (resetButton == null || !resetButton.isMouseOver(x, y));
    }

    /**
     * The vanilla HUD behind the spaces, or a reference HUD when there is no player or world.
     */
    private void extractGameHud(WLGraphics2D graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // F1 hides the HUD here too.
        if (graphics.context().hudHidden()) return;
        // The game's own HUD needs a player and a world.
        if (minecraft.player == null || minecraft.level == null) {
            extractReferenceHud(graphics);
            return;
        }

        graphics.context().extractHud();
    }

    /**
     * A fixed reference HUD from vanilla sprites: hotbar, offhand slot, selection, experience bar,
     * hearts, food and crosshair.
     */
    private void extractReferenceHud(WLGraphics2D graphics) {
        int left;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // The hotbar sprite is 182 px wide, so subtracting 91 centres it.
        left = width / 2 - 91;
        graphics.blitSprite(HOTBAR, left, height - 22, 182, 22);
        graphics.blitSprite(HOTBAR_OFFHAND, left - 29, height - 23, 29, 24);
        graphics.blitSprite(HOTBAR_SELECTION, left - 1, height - 23, 24, 23);

        graphics.blitSprite(EXPERIENCE_BAR, left, height - 29, 182, 5);

        // Hearts from the left edge of the hotbar, food from the right.
        for (int i = 0; i < 10; i++) {
            graphics.blitSprite(HEART, left + i * 8, height - 39, 9, 9);
            // Mirrors the hearts: the first food icon ends at the hotbar's right edge, and each
            // next one steps 8 px left.
            graphics.blitSprite(FOOD, width / 2 + 91 - 9 - i * 8, height - 39, 9, 9);
        }

        // The 15 px crosshair is centred on the screen.
        graphics.blitSprite(CROSSHAIR, (width - 15) / 2, (height - 15) / 2, 15, 15);
    }

    @Override
    protected void extractBackground(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        // With a world behind the editor it shows through; otherwise the panorama is drawn.
        if (Minecraft.getInstance().level == null) extractPanorama(graphics, delta);
    }

    @Override
    public void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, BACKDROP, null);
        extractGameHud(graphics);
        graphics.nextStratum();

        // Laid out every frame so the panel follows its content.
        layoutPanel();

        // One snapshot, so the whole frame draws the same list.
        List<HudSpace> spaces = WalksyLib.getInstance().getHudSpaces().all();

        LiquidGlassUniforms glass = WLRenderSystem.glassUniforms();
        glass.holdGlassPass();
        try {
            extractSpaces(graphics, spaces, mouseX, mouseY);
        } finally {
            // Released in finally, so a space whose render throws cannot leave the glass pass
            // held.
            glass.releaseGlassPass();
        }
        glass.lowerEarlyTextBoundary(3);
        graphics.nextStratum();
        glass.requestGlassPass(graphics);
        graphics.fill(0, 0, 1, 1, 0, null);

        if (panelShown()) {
            extractPanel(graphics, mouseX, mouseY);
        } else if (spaces.isEmpty()) {
            chipText(graphics, "No mod has registered anything to place here yet.", width / 2f, height / 2f,
                    HINT_SIZE * uiScale);
        }
        popover.extract(graphics, mouseX, mouseY, delta);
    }

    /**
     * The space outlines, elements and - on the hovered or selected space - the resize handle,
     * then the alignment guides.
     */
    private void extractSpaces(WLGraphics2D graphics, List<HudSpace> spaces, int mouseX, int mouseY) {
        // Hover only counts while no drag, panel or popover holds the pointer.
        boolean idle = dragging == null && resizing == null && !draggingPanel && !inPanel(mouseX, mouseY)
                && !popover.isOpen();
        // During a resize, the handle stays lit even if the pointer leaves it. During a drag, the
        // dragged space stays hovered.
        HudSpace handle = idle ? handleAt(mouseX, mouseY) : resizing;
        HudSpace pointed = idle
                ? (handle != null ? handle : at(mouseX, mouseY))
                : dragging != null ? dragging : resizing;

        for (HudSpace space : spaces) {
            float x = space.screenX();
            float y = space.screenY();
            boolean hovered = pointed == space;

            // A resize cursor over the handle, a move cursor over the body.
            if (hovered) WLRenderSystem.cursors().request(
                    handle == space ? Cursors.Cursor.RESIZE_DIAGONAL : Cursors.Cursor.MOVE);
            extractBox(graphics, x, y, space.width(), space.height(), hovered, selected == space,
                    space.element().visible());
            extractElement(graphics, space);

            // The handle is drawn only on the hovered or selected space.
            if (!hovered && selected != space) continue;
            extractHandle(graphics, space, handle == space);
        }
        extractAlignmentGuides(graphics);
    }

    /**
     * Render a space's element. Its shapes are captured first; if the render added glass, they are
     * queued as early content so they draw over that glass, otherwise they are submitted directly.
     */
    private void extractElement(WLGraphics2D graphics, HudSpace space) {
        LiquidGlassUniforms glass = WLRenderSystem.glassUniforms();
        int glassBefore = glass.getCount();
        TextQueueMark text = WLRenderSystem.textMark();
        List<WLElement> shapes = new ArrayList<>();
        WLGraphics2D.capture(shapes, () -> space.render(graphics, true));
        // A rise in the glass count means the element's render added glass.
        boolean overGlass = glass.getCount() > glassBefore;
        for (WLElement shape : shapes) {
            if (overGlass) WLRenderSystem.contentStratum().addEarly(shape);
            else graphics.context().submit(shape);
        }
        WLRenderSystem.markEarlyText(text);
    }


    /**
     * The frosted panel with the selected space's name and, under it, its owner and scale.
     */
    private void extractPanel(WLGraphics2D graphics, int mouseX, int mouseY) {
        HudSpace space = selected;
        if (space == null) {
            return;
        }
        float s = uiScale;
        graphics.glass().dimensions(panelX, panelY, panelW, panelH).cornerRadius(PANEL_RADIUS * s)
                .style(WalksyLibPanelScreen.panelStyle().layer(PANEL_LAYER).scaled(s)).extract();

        // The move cursor only where a press would move the panel.
        WLRenderSystem.cursors().requestIf(draggingPanel
                || (dragging == null && resizing == null && inPanelHeader(mouseX, mouseY)),
                Cursors.Cursor.MOVE);

        Theme theme = Theme.get();
        float pad = PANEL_PADDING * s;
        float left = panelX + pad;
        float titleSize = Type.TITLE3.size() * s;
        float subtitleSize = Type.SUBHEADLINE.size() * s;
        // The title stops RESET_GAP short of the reset button, or at the right padding when there
        // is no button.
        float titleWidth = (resetButton == null ? panelX + panelW - pad : resetButton.getX() - RESET_GAP * s) - left;

        // For example, scale 1.25 reads "125%", with the owner and a dot separator before it when
        // there is an owner.
        String subtitle = (owner.isEmpty() ? "" : owner + "  ·  ") + Math.round(space.scale() * 100) + "%";

        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().begin();
        try {
            Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, Fonts.SFPRO_DISPLAY_BOLD.truncate(space.name(), titleSize, titleWidth),
                    left, panelY + pad, titleSize, theme.label());
            Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(subtitle, subtitleSize, panelW - pad * 2),
                    left, panelY + pad + titleSize + TITLE_GAP * s, subtitleSize, theme.secondaryLabel());
        } finally {
            WLRenderSystem.contentStratum().end();
            WLRenderSystem.markContentText(textMark);
        }
    }

    /**
     * A quiet line of text on a faint lens backplate.
     */
    private void chipText(WLGraphics2D graphics, String text, float cx, float top, float size) {
        float padX = CHIP_PAD_X * uiScale;
        float padY = CHIP_PAD_Y * uiScale;
        float chipW = Fonts.SFPRO_DISPLAY.width(text, size) + padX * 2;
        float chipH = size + padY * 2;
        float x0 = cx - chipW / 2;
        // A radius of half the height gives fully round ends.
        graphics.glass().dimensions(x0, top, chipW, chipH).cornerRadius(chipH / 2)
                .style(chipStyle.scaled(uiScale)).extract();
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x0 + padX, top + padY, size, CHIP_TEXT_DIM);
    }

    /**
     * The live alignment guide: a hairline on each anchor line the dragged space sits on.
     */
    private void extractAlignmentGuides(WLGraphics2D graphics) {
        HudSpace space = dragging;
        if (space == null) {
            return;
        }
        float line = DevicePixels.snapSizeY(WLScreen.hairlinePx());
        /*
         * Accented, not a faint white - a guide you have to squint for is not a guide.
         */
        int color = ColorUtils.withAlpha(Theme.get().accent(), 0.7f);
        if (space.isOnAnchorX()) {
            float x = DevicePixels.snapX(space.anchorX() * width);
            // Keeps the hairline on screen for an anchor at the far edge: anchorX 1.0 gives x =
            // width, which is pulled back to width - line.
            x = Math.min(x, width - line);
            graphics.fill(x, 0, x + line, height, color, null);
        }
        if (space.isOnAnchorY()) {
            float y = DevicePixels.snapY(space.anchorY() * height);
            // The same clamp applies at the bottom edge.
            y = Math.min(y, height - line);
            graphics.fill(0, y, width, y + line, color, null);
        }
    }

    /**
     * A pixel-snapped hairline outline, {@link #OUTLINE_PAD} layout px outside the box. Accent when
     * hovered or selected; otherwise white, fainter when the element is not visible.
     */
    private void extractBox(WLGraphics2D graphics, float x, float y, float w, float h,
                            boolean hovered, boolean selected, boolean live) {
        float pad = OUTLINE_PAD * uiScale;
        float line = DevicePixels.snapSizeY(WLScreen.hairlinePx());
        int edge = hovered || selected
                ? Theme.get().accent()
                : ColorUtils.withAlpha(0xFFFFFFFF, live ? 0.85f : 0.35f);
        float x0 = DevicePixels.snapX(x - pad);
        float y0 = DevicePixels.snapY(y - pad);
        float x1 = DevicePixels.snapX(x + w + pad);
        float y1 = DevicePixels.snapY(y + h + pad);
        graphics.fill(x0, y0, x1, y0 + line, edge, null);
        graphics.fill(x0, y1 - line, x1, y1, edge, null);
        graphics.fill(x0, y0, x0 + line, y1, edge, null);
        graphics.fill(x1 - line, y0, x1, y1, edge, null);
    }

    /**
     * The resize handle - a small rounded square at the box's bottom-right corner: white edge over
     * an accent fill, inverted while active.
     */
    private void extractHandle(WLGraphics2D graphics, HudSpace space, boolean active) {
        float size = HANDLE_SIZE * uiScale;
        float line = DevicePixels.snapSizeY(WLScreen.hairlinePx());
        float x0 = DevicePixels.snapX(handleX(space) - size / 2);
        float y0 = DevicePixels.snapY(handleY(space) - size / 2);
        float x1 = x0 + DevicePixels.snapSizeX(size);
        float y1 = y0 + DevicePixels.snapSizeY(size);
        int accent = Theme.get().accent();
        int edge = active ? accent : 0xFFFFFFFF;
        int fill = active ? 0xFFFFFFFF : accent;
        float radius = size * 0.25f;
        graphics.fillRoundedGradient(x0, y0, x1, y1, edge, edge, edge, edge, radius);
        // The fill is inset by one hairline, and its radius shrinks by the same amount, so the
        // edge ring keeps an even width. The radius never goes below 0.
        graphics.fillRoundedGradient(x0 + line, y0 + line, x1 - line, y1 - line, fill, fill, fill, fill,
                Math.max(0, radius - line));
    }

    private float handleX(HudSpace space) {
        // The handle sits on the outline's corner, OUTLINE_PAD outside the art.
        return space.screenX() + space.width() + OUTLINE_PAD * uiScale;
    }

    private float handleY(HudSpace space) {
        return space.screenY() + space.height() + OUTLINE_PAD * uiScale;
    }

    /**
     * The topmost space whose resize handle is under (x, y), if any.
     */
    @Nullable
    private HudSpace handleAt(double x, double y) {
        List<HudSpace> spaces = WalksyLib.getInstance().getHudSpaces().all();
        // Half the grab size each way: at uiScale 1 this is a square 11 px across, centred on the
        // handle.
        float reach = HANDLE_GRAB * uiScale / 2;
        for (int i = spaces.size() - 1; i >= 0; i--) {
            HudSpace space = spaces.get(i);
            if (Math.abs(x - handleX(space)) <= reach && Math.abs(y - handleY(space)) <= reach) {
                return space;
            }
        }
        return null;
    }

    /**
     * Remember where a gesture starts, so it is recorded as ONE undo entry when it ends - and so a
     * press that changed nothing records nothing.
     */
    private void beginGesture(HudSpace space) {
        gestureSpace = space;
        gestureStart = space.state();
    }

    private void endGesture() {
        HudSpace space = gestureSpace;
        HudSpace.State start = gestureStart;
        gestureSpace = null;
        gestureStart = null;
        if (space != null && start != null) {
            // Recorded as non-mergeable, so a whole drag or resize is one entry and is never
            // folded into neighbouring nudges.
            record(space, start, space.state(), false);
        }
    }

    /**
     * Run a change and record it for undo, captured from the space's state before and after.
     */
    private void tracked(HudSpace space, boolean mergeable, Runnable change) {
        HudSpace.State before = space.state();
        change.run();
        record(space, before, space.state(), mergeable);
    }

    /**
     * As {@link #tracked}, mergeable, and guarded by {@link #keepClear}.
     */
    private void nudged(HudSpace space, Runnable change) {
        tracked(space, true, () -> keepClear(space, change));
    }

    private void record(HudSpace space, HudSpace.State before, HudSpace.State after, boolean mergeable) {
        // A press or key that changed nothing records nothing. The redo stack is left intact too.
        if (before.equals(after)) {
            return;
        }
        // Any real new change makes the redo history unreachable.
        redoStack.clear();
        long now = System.currentTimeMillis();
        Change top = undoStack.peekFirst();
        // Merging needs all of these: this change and the newest entry are both mergeable, they
        // touch the same space, and the window is still open. Three arrow nudges 200 ms apart
        // therefore undo as one entry. A drag, resize or reset is recorded as non-mergeable, so it
        // always starts its own entry.
        if (mergeable && top != null && top.mergeable()
                && top.space() == space && now < mergeDeadline) {
            /*
             * Coalesce onto the existing entry, keeping its ORIGINAL baseline so undo still lands on
             * the state before the first change.
             */
            undoStack.pollFirst();
            undoStack.addFirst(new Change(space, top.before(), after, true));
        } else {
            undoStack.addFirst(new Change(space, before, after, mergeable));
            // The stack is trimmed only when an entry is added, because a merge replaces the top
            // entry and cannot grow the stack. The oldest entries drop off the tail.
            while (undoStack.size() > MAX_HISTORY) {
                undoStack.pollLast();
            }
        }
        // Each mergeable change pushes the deadline to now + 600 ms, so a steady run of nudges
        // keeps merging. A non-mergeable change sets it to 0.
        mergeDeadline = mergeable ? now + MERGE_WINDOW_MS : 0;
    }

    private void undo() {
        Change change = undoStack.pollFirst();
        if (change == null) {
            return;
        }
        change.space().restore(change.before());
        redoStack.addFirst(change);
        // Closing the merge window keeps the next nudge from merging into an entry that was just
        // undone or redone.
        mergeDeadline = 0;
        // The panel switches to the affected space so the restored change is in view.
        select(change.space());
    }

    private void redo() {
        Change change = redoStack.pollFirst();
        if (change == null) {
            return;
        }
        change.space().restore(change.after());
        undoStack.addFirst(change);
        mergeDeadline = 0;
        select(change.space());
    }

    /**
     * Whether the space, placed at the clamped (x, y), would overlap, within {@link #clearance},
     * another space it may not overlap.
     */
    private boolean blockedAt(HudSpace space, float x, float y) {
        // The test runs at the clamped position, not the raw target.
        float ax = space.clampX(x);
        float ay = space.clampY(y);
        for (HudSpace other : WalksyLib.getInstance().getHudSpaces().all()) {
            if (other == space || space.mayOverlap(other)) continue;
            if (space.overlapsAt(ax, ay, other, clearance())) return true;
        }
        return false;
    }

    /**
     * The gap kept between two spaces: the outline padding plus {@link #CLEARANCE_ROUNDING}.
     */
    private float clearance() {
        // For example, at uiScale 2 this is 2 x 2 + 0.5 = 4.5 px.
        return OUTLINE_PAD * uiScale + CLEARANCE_ROUNDING;
    }

    private boolean blocked(HudSpace space) {
        return blockedAt(space, space.screenX(), space.screenY());
    }

    /**
     * Run a change, undoing it if it moved a space that was clear into another one. A space that
     * was already blocked may still move.
     */
    private void keepClear(HudSpace space, Runnable change) {
        boolean wasBlocked = blocked(space);
        HudSpace.State before = space.state();

        change.run();

        // Only a move from clear into blocked is reverted. A space that already overlaps may still
        // move, so it can be worked back out.
        if (!wasBlocked && blocked(space)) {
            space.restore(before);
        }
    }

    /**
     * Move a space to (x, y), but never <em>through</em> another one. When the target is blocked,
     * each axis is tried alone, bisected to its furthest free point, and the longer move wins.
     */
    private void moveClear(HudSpace space, float x, float y) {
        if (!blockedAt(space, x, y)) {
            space.setScreenPosition(x, y);
            return;
        }
        float fromX = space.screenX();
        float fromY = space.screenY();

        // Already blocked where it stands: hold still.
        if (blockedAt(space, fromX, fromY)) return;

        // The diagonal target is blocked, so each axis is tried on its own. This lets the space
        // slide along an obstacle in x or y instead of stopping dead.
        float[][] axes = {{x, fromY}, {fromX, y}};
        float bestX = fromX;
        float bestY = fromY;
        float bestProgress = 0;
        for (float[] axis : axes) {
            float toStop;
            if (!blockedAt(space, axis[0], axis[1])) {
                toStop = 1.0f; // free to the end: one jump.
            } else {
                // Bisect for the furthest free fraction of the travel along this axis.
                float free = 0;
                float blocked = 1;
                // Ten halvings narrow the stop to 1/1024 of the travel. On a 100 px move, the
                // space stops within about 0.1 px of the obstacle. free always stays a free
                // fraction, since fraction 0 is the current spot and was checked free above.
                for (int i = 0; i < SLIDE_STEPS; i++) {
                    float mid = (free + blocked) / 2;
                    if (blockedAt(space, fromX + (axis[0] - fromX) * mid, fromY + (axis[1] - fromY) * mid)) {
                        blocked = mid;
                    } else {
                        free = mid;
                    }
                }
                toStop = free;
            }
            float nx = fromX + (axis[0] - fromX) * toStop;
            float ny = fromY + (axis[1] - fromY) * toStop;
            // Each candidate moves along one axis only, so this sum is the distance travelled. The
            // axis that gets further wins, and on a tie the horizontal one, tried first, stays.
            float progress = Math.abs(nx - fromX) + Math.abs(ny - fromY);
            if (progress > bestProgress) {
                bestProgress = progress;
                bestX = nx;
                bestY = ny;
            }
        }
        // A move of less than the full step still counts, so the space comes to rest against the
        // obstacle rather than short of it.
        if (bestProgress > 0) space.setScreenPosition(bestX, bestY);
        // bestProgress == 0: blocked on both axes - hold still.
    }

    /**
     * The topmost space under (x, y), or none. The hit-box never shrinks below {@link #MIN_GRAB},
     * so a shrunk-down space can still be found and grabbed.
     */
    @Nullable
    private HudSpace at(double x, double y) {
        List<HudSpace> spaces = WalksyLib.getInstance().getHudSpaces().all();
        float minimum = MIN_GRAB * uiScale;
        // The list is walked from the end, so the space drawn last, on top, wins.
        for (int i = spaces.size() - 1; i >= 0; i--) {
            HudSpace space = spaces.get(i);
            // At uiScale 1, a 6 x 20 space gets a 14 x 20 hit-box, with 4 px added on each side.
            float w = Math.max(minimum, space.width());
            float h = Math.max(minimum, space.height());
            // The inflation is centred on the box rather than grown off one corner.
            float left = space.screenX() - (w - space.width()) / 2;
            float top = space.screenY() - (h - space.height()) / 2;
            if (x >= left && x < left + w && y >= top && y < top + h) {
                return space;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (popover.isOpen()) {
            // A press the popover takes follows it through drag and release.
            if (popover.mouseClicked(event, doubleClick)) {
                pressTarget = PressTarget.POPOVER;
                return true;
            }
            /*
             * A press the popover does not take goes nowhere else.
             */
            pressTarget = PressTarget.NONE;
            return true;
        }
        pressTarget = PressTarget.NONE;

        final boolean left = event.button() == 0;
        // Over the panel: a press on its header starts a panel drag; anywhere else on it goes to the
        // widgets.
        if (inPanel(event.x(), event.y())) {
            // Only the left button drags the panel. Other buttons on the header go to the widgets.
            if (left && inPanelHeader(event.x(), event.y())) {
                draggingPanel = true;
                panelGrabX = (float) event.x() - panelX;
                panelGrabY = (float) event.y() - panelY;
                return true;
            }
            pressTarget = PressTarget.WIDGETS;
            super.mouseClicked(event, doubleClick);
            return true;
        }

        // Off the panel: a handle starts a resize, a space starts a drag, and empty canvas deselects.
        if (left) {
            // The handle is tested before the bodies, so it wins even where it overlaps its own
            // box or a neighbour's.
            HudSpace handle = handleAt(event.x(), event.y());
            if (handle != null) {
                select(handle);
                beginGesture(handle);
                resizing = handle;
                resizeLeft = handle.screenX();
                resizeTop = handle.screenY();
                resizeStartScale = handle.scale();
                // The reach from the top-left corner, which stays pinned while resizing.
                resizeStartReach = Math.max(1f,
                        (float) (event.x() - resizeLeft + event.y() - resizeTop));
                return true;
            }

            HudSpace hit = at(event.x(), event.y());
            if (hit != null) {
                select(hit);
                beginGesture(hit);
                dragging = hit;
                // The hit-box can be larger than the space (see MIN_GRAB), so the grab point is
                // clamped into the space. A press in the inflated margin makes the space's nearest
                // edge jump under the cursor on the first drag.
                grabOffsetX = Math.max(0, Math.min(hit.width(), (float) event.x() - hit.screenX()));
                grabOffsetY = Math.max(0, Math.min(hit.height(), (float) event.y() - hit.screenY()));
                return true;
            }

            select(null);
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (pressTarget == PressTarget.POPOVER) {
            return popover.mouseDragged(event, dragX, dragY);
        }
        if (draggingPanel) {
            panelPosX = (float) event.x() - panelGrabX;
            panelPosY = (float) event.y() - panelGrabY;
            layoutPanel();
            return true;
        }
        if (resizing != null) {
            // Measured from the top-left corner the space grows from, which stays pinned.
            float reach = (float) (event.x() - resizeLeft + event.y() - resizeTop);
            HudSpace space = resizing;
            float left = resizeLeft;
            float top = resizeTop;
            float start = resizeStartScale;
            float base = resizeStartReach;
            // Scale and position change together, under one overlap guard.
            keepClear(space, () -> {
                // Scale follows the ratio of the reach to its value at the press. With a press at
                // reach 40 and scale 1.0, dragging to reach 60 asks for 1.5 and to reach 20 asks
                // for 0.5. Dragging past the pinned corner gives a negative reach, which asks for
                // 0.
                space.resize(start * Math.max(0, reach) / base);
                // The position is re-pinned after resizing, so the top-left corner stays where it
                // was at the press.
                space.setScreenPosition(left, top);
            });
            return true;
        }
        if (dragging != null) {
            moveClear(dragging, (float) event.x() - grabOffsetX, (float) event.y() - grabOffsetY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        PressTarget target = pressTarget;
        // Cleared before dispatch, so a stale target cannot steer the next press.
        pressTarget = PressTarget.NONE;
        if (target == PressTarget.POPOVER) {
            return popover.mouseReleased(event);
        }
        // End what this press started; any other release goes on to the widgets.
        if (draggingPanel || dragging != null || resizing != null) {
            // A panel drag never began a gesture, so endGesture records nothing for it. Its
            // position is already stored in panelPosX/Y.
            endGesture();
            draggingPanel = false;
            dragging = null;
            resizing = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // An open popover owns the wheel, so nothing beneath it scrolls.
        if (popover.isOpen()) {
            popover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }

        // Over the panel the wheel scrolls its settings.
        if (inPanel(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        // Anywhere else it scales the space under the cursor (scroll up grows).
        HudSpace hit = at(mouseX, mouseY);
        if (hit != null) {
            select(hit);
            // Wheel steps are mergeable, so a burst of scrolling undoes as one entry. keepClear
            // reverts any step that would grow the space into a neighbour. With a scaleStep of
            // 0.05, one notch up from 1.0 asks for 1.05.
            nudged(hit, () -> hit.setScale(hit.scale() + (float) scrollY * hit.element().scaleStep()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A keybind row capturing input gets the key directly.
        KeybindOptionWidget capturing = KeybindOptionWidget.capturing();
        if (capturing != null) {
            return capturing.keyPressed(event);
        }

        // An open popover owns the keyboard.
        if (popover.isOpen()) {
            return popover.keyPressed(event);
        }

        // Alt+Z undoes, Alt+Shift+Z redoes - not while a drag or resize is under way.
        if (event.hasAltDown() && event.key() == GLFW.GLFW_KEY_Z) {
            // While a drag or resize runs, the key is swallowed. Restoring a state mid-gesture
            // would put the space out of step with the baseline the gesture recorded when it
            // began.
            if (dragging == null && resizing == null) {
                if (event.hasShiftDown()) {
                    redo();
                } else {
                    undo();
                }
            }
            // Returns true either way, so Alt+Z never falls through to other key handling.
            return true;
        }

        if (selected != null) {
            /*
             * Arrow keys nudge the selected space: a small precise step, shift for a larger one.
             */
            float step = event.hasShiftDown() ? NUDGE_FAST : NUDGE;
            switch (event.key()) {
                case GLFW.GLFW_KEY_RIGHT -> nudged(selected, () -> selected.nudge(step, 0));
                case GLFW.GLFW_KEY_LEFT -> nudged(selected, () -> selected.nudge(-step, 0));
                case GLFW.GLFW_KEY_DOWN -> nudged(selected, () -> selected.nudge(0, step));
                case GLFW.GLFW_KEY_UP -> nudged(selected, () -> selected.nudge(0, -step));
                // With a space selected, keys other than the arrows still reach the screen's own
                // handling.
                default -> { return super.keyPressed(event); }
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (popover.isOpen()) {
            return popover.charTyped(event);
        }
        return super.charTyped(event);
    }

    /**
     * One recorded change to a space, with its state before and after.
     */
    private record Change(HudSpace space, HudSpace.State before, HudSpace.State after, boolean mergeable) {
    }

    private enum PressTarget {
        NONE,
        POPOVER,
        WIDGETS
    }
}
