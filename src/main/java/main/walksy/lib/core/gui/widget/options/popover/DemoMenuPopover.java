/*
 * Shows a fixed-width popover that lists a demo's items as rows, each with an optional icon and a
 * label drawn in the destructive red or the style's label color. The panel size comes from the
 * constants times the UI scale. rowAt maps a pointer to a row index, and both the per-frame hover
 * easing in extract and the click handling rely on it. Each frame, extract eases a per-row hover
 * value toward the hovered row and draws inside a beginPopover/endPopover bracket, then tags the
 * queued text as popover text. A click on a row runs dismiss, every click is consumed, and the
 * optional onClosed callback runs when the popover closes.
 */
package main.walksy.lib.core.gui.widget.options.popover;

import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.core.config.internal.PopoverDemo;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A demo menu popover listing the demo's items.
 *
 * <p>A click on an item dismisses the menu.
 */
public final class DemoMenuPopover implements PopoverHost.PopoverContent {

    private static final float WIDTH = 150f;
    private static final float PADDING = 6f;
    private static final float ROW_H = 22f;
    private static final float ICON_SIZE = 9f;
    private static final float ICON_GAP = 7f;
    private static final float ROW_RADIUS = 6f;
    private static final float HOVER_SPEED = 16f;
    private static final int DESTRUCTIVE = 0xFFFF453A;

    private final PopoverDemo demo;
    private final List<PopoverDemo.Item> items;
    private final Runnable dismiss;
    private final Runnable onClosed;
    private final Supplier<GlassStyle> originStyle;
    private final int panelLayer;
    /**
     * The scale is read once, when the popover is built, so its size and layout keep that factor
     * for as long as it stays open.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    /**
     * Holds one eased 0..1 hover amount per item, indexed like items, which is why it is sized
     * from the list at construction.
     */
    private final float[] hover;

    public DemoMenuPopover(
            PopoverDemo demo,
            Runnable dismiss,
            Runnable onClosed,
            Supplier<GlassStyle> originStyle,
            int panelLayer) {
        this.demo = demo;
        this.items = demo.items();
        this.dismiss = dismiss;
        this.onClosed = onClosed;
        this.originStyle = originStyle;
        this.panelLayer = panelLayer;
        this.hover = new float[items.size()];
    }

    @Override
    public int preferredWidth() {
        return Math.round(WIDTH * uiScale);
    }

    @Override
    public int preferredHeight() {
        // For example, 3 items at scale 1 give 6*2 + 22*3 = 78 pixels.
        return Math.round((PADDING * 2f + ROW_H * items.size()) * uiScale);
    }

    @Override
    public MorphProfile morphProfile() {
        return demo.profile();
    }

    @Override
    public @Nullable GlassStyle originStyle() {
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public void onClosed() {
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Returns -1 for points inside the side padding, above the first row or below the last row.
     * With pad 6, rowH 22 and y 100, my 130 gives floor(24/22) = row 1. floor matters here: my 103
     * gives floor(-0.14) = -1, which is rejected, whereas an int cast would give row 0.
     */
    private int rowAt(double mx, double my, int x, int y, int w) {
        float pad = PADDING * uiScale;
        if (mx < x + pad || mx > x + w - pad) {
            return -1;
        }
        int i = (int) Math.floor((my - y - pad) / (ROW_H * uiScale));
        return (i >= 0 && i < items.size()) ? i : -1;
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
        float pad = PADDING * uiScale;
        float rowH = ROW_H * uiScale;
        // Easing uses the render system's frame time, not the delta argument, which only gates
        // whether hover advances.
        float dt = WLRenderSystem.frameDeltaSeconds();
        int hovered = rowAt(mouseX, mouseY, panelX, panelY, panelW);

        MsdfFont font = Type.SUBHEADLINE.regular();
        float size = Type.SUBHEADLINE.size() * uiScale;
        float iconSize = ICON_SIZE * uiScale;
        TextQueueMark textMark = WLRenderSystem.textMark();

        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            for (int i = 0; i < items.size(); i++) {
                PopoverDemo.Item item = items.get(i);
                float y0 = panelY + pad + i * rowH;

                // When delta is 0, hover values stay frozen for that frame.
                if (delta > 0f) {
                    hover[i] = MathUtils.approach(hover[i], i == hovered ? 1f : 0f, HOVER_SPEED, dt);
                }

                if (hover[i] > 0.001f) {
                    // The alpha is multiplied by reveal and hover, so the wash fades in with the
                    // panel's opening and with the hover at once.
                    int fill = ColorUtils.withAlpha(
                            Theme.get().hoverFillArgb(),
                            reveal * hover[i]);
                    graphics.fillRoundedGradient(
                            panelX + pad, y0, panelX + panelW - pad, y0 + rowH,
                            fill, fill, fill, fill, ROW_RADIUS * uiScale);
                }

                int color = ColorUtils.withAlpha(
                        item.destructive() ? DESTRUCTIVE : style().label(), reveal);
                // The content starts 6 scaled units inside the padding.
                float x = panelX + pad + 6f * uiScale;
                float cy = y0 + rowH / 2f;

                if (item.icon() != null) {
                    item.icon().extract(graphics, x, cy - iconSize / 2f, iconSize, color);
                }

                // The label x always reserves the icon slot, so labels line up whether or not an
                // item has an icon. The baseline sits 0.30 of the text size below the row center.
                font.extract(graphics, item.label(), x + iconSize + ICON_GAP * uiScale,
                        font.topForBaseline(cy + size * 0.30f, size), size, color);
            }
        } finally {
            // Running in finally keeps the popover bracket balanced even if drawing an item
            // throws, and tags the text queued since the mark was taken.
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        // A click on an item dismisses the menu
        if (rowAt(event.x(), event.y(), panelX, panelY, panelW) >= 0) {
            // A click in the padding or outside the rows does not dismiss, but it is still
            // consumed below.
            dismiss.run();
        }
        // Always consumed
        return true;
    }
}
