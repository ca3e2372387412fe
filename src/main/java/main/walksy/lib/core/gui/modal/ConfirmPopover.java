/*
 * Lays out and runs a confirmation popover inside a panel that a PopoverHost positions and sizes.
 * preferredWidth and preferredHeight size the panel from the UI scale captured at construction and
 * from the wrapped message. extract stacks the icon, title and message lines from the top and pins
 * the two buttons to the bottom. buttonAt supplies the same button geometry to both the hover
 * blending and click handling. The confirmed flag, set by a confirm click, is what onClosed reads
 * to decide whether the close counts as a cancel.
 */
package main.walksy.lib.core.gui.modal;

import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A yes/no question: an optional icon and title over the message, with Cancel and a confirm
 * button. Confirming runs {@code onConfirm}; either answer then asks the host to close. Closing
 * any other way than confirming (Cancel, Escape, a click outside) counts as a cancel.
 */
public final class ConfirmPopover implements PopoverHost.PopoverContent {

    /**
     * Base sizes in GUI units at 100% scale; each is multiplied by uiScale where it is used.
     */
    private static final float WIDTH = 260f;
    private static final float PADDING = 16f;
    private static final float ICON_SIZE = 22f;
    private static final float GAP = 8f;
    private static final float BUTTON_H = 28f;
    private static final float BUTTON_RADIUS = 8f;
    /**
     * Rate handed to MathUtils.approach, together with frame seconds, for the two hover blends.
     */
    private static final float HOVER_SPEED = 16f;

    private final String message;
    private final String confirmLabel;
    private final Runnable onConfirm;
    @Nullable
    private final Runnable onClosed;
    /**
     * Run after either button is clicked; the popover never closes itself.
     */
    private final Runnable requestClose;
    @Nullable
    private final Supplier<GlassStyle> originStyle;
    private final int panelLayer;

    @Nullable
    private String title;
    @Nullable
    private Icons.Icon icon;
    private int iconColor;
    @Nullable
    private Runnable onCancel;

    /**
     * Captured once at construction, so a UI-scale change made while the popover is open does not
     * resize it.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    /**
     * Set at most once, by a confirm click; it keeps onConfirm from running twice and tells
     * onClosed to skip onCancel.
     */
    private boolean confirmed;
    /**
     * Blends from 0 to 1, eased each frame toward whether the matching button is under the mouse.
     */
    private float cancelHover, confirmHover;

    public ConfirmPopover(String message, String confirmLabel, Runnable onConfirm, @Nullable Runnable onClosed,
                          Runnable requestClose, @Nullable Supplier<GlassStyle> originStyle, int panelLayer) {
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.onClosed = onClosed;
        this.requestClose = requestClose;
        this.originStyle = originStyle;
        this.panelLayer = panelLayer;
    }

    /** A bold title over the message. */
    public ConfirmPopover title(String title) {
        this.title = title;
        return this;
    }

    /** An icon over the title, drawn in {@code argb}. */
    public ConfirmPopover icon(Icons.Icon icon, int argb) {
        this.icon = icon;
        this.iconColor = argb;
        return this;
    }

    /** Runs when the question is answered with Cancel. */
    public ConfirmPopover onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    @Override
    @Nullable
    public GlassStyle originStyle() {
        // Evaluated on each call, so the host gets the supplier's current style; null when no
        // supplier was given.
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public void onClosed() {
        // Cancel, Escape and outside clicks all arrive here with confirmed false, so onCancel runs
        // for each of them; onClosed runs after it either way.
        if (!confirmed && onCancel != null) {
            onCancel.run();
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Override
    public int preferredWidth() {
        return Math.round(WIDTH * uiScale);
    }

    @Override
    public int preferredHeight() {
        // Sums the top and bottom padding, the body stacked at the preferred width, and one gap
        // plus the button row; at scale 1 with two message lines and no title or icon, that is 32
        // + 2 footnote line heights + 36.
        return Math.round(PADDING * 2f * uiScale + bodyHeight(preferredWidth()) + (GAP + BUTTON_H) * uiScale);
    }

    private List<String> messageLines(float panelW) {
        float size = Type.FOOTNOTE.size() * uiScale;
        // The wrap width is the panel width less both paddings, floored at 1 so a tiny panel never
        // gets a zero or negative width.
        return Fonts.SFPRO_DISPLAY.wrap(message, size, Math.max(1f, panelW - 2f * PADDING * uiScale));
    }

    /** Icon, title and message, stacked. */
    private float bodyHeight(float panelW) {
        // Must match extract, which advances by these same amounts for each message line, the
        // title and the icon, so the measured height fits what is drawn.
        float h = messageLines(panelW).size() * Type.FOOTNOTE.lineHeight() * uiScale;
        if (title != null) h += Type.HEADLINE.lineHeight() * uiScale;
        if (icon != null) h += (ICON_SIZE + GAP) * uiScale;
        return h;
    }

    /** 0 for Cancel, 1 for the confirm button, -1 elsewhere. */
    private int buttonAt(double mx, double my, int panelX, int panelY, int panelW, int panelH) {
        float pad = PADDING * uiScale;
        // The button row is the bottom BUTTON_H of the panel inside the padding; nothing outside
        // that band or inside the side paddings is hit.
        float y0 = panelY + panelH - pad - BUTTON_H * uiScale;
        if (my < y0 || my > panelY + panelH - pad || mx < panelX + pad || mx > panelX + panelW - pad) {
            return -1;
        }
        // Each button is half the inner width less the gap; at scale 1 and width 260 that is (260
        // - 32 - 8) / 2 = 110, so Cancel spans 16..126 and confirm 134..244 from the panel's left
        // edge, and the gap between them hits neither.
        float half = (panelW - 2f * pad - GAP * uiScale) / 2f;
        if (mx <= panelX + pad + half) return 0;
        return mx >= panelX + panelW - pad - half ? 1 : -1;
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY,
                        float delta, float alpha) {
        float pad = PADDING * uiScale;
        float cx = panelX + panelW / 2f;
        float dt = WLRenderSystem.frameDeltaSeconds();
        int hovered = buttonAt(mouseX, mouseY, panelX, panelY, panelW, panelH);
        // Hover is eased with the frame time from the render system, not with the passed delta.
        cancelHover = MathUtils.approach(cancelHover, hovered == 0 ? 1f : 0f, HOVER_SPEED, dt);
        confirmHover = MathUtils.approach(confirmHover, hovered == 1 ? 1f : 0f, HOVER_SPEED, dt);
        // Taken before any text is queued and handed to markPopoverText in the finally block, so
        // the span it marks covers this popover's drawing even when drawing throws.
        TextQueueMark textMark = WLRenderSystem.textMark();

        // beginPopover and endPopover must pair; the finally keeps the content stratum balanced if
        // drawing throws.
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            float y = panelY + pad;
            if (icon != null) {
                icon.extractCentered(graphics, cx, y + ICON_SIZE * uiScale / 2f, ICON_SIZE * uiScale,
                        ColorUtils.withAlpha(iconColor, alpha), 0f);
                y += (ICON_SIZE + GAP) * uiScale;
            }
            if (title != null) {
                y = centredLine(graphics, Fonts.SFPRO_DISPLAY_BOLD, title, cx, y, Type.HEADLINE,
                        ColorUtils.withAlpha(style().title(), alpha));
            }
            int messageColor = ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha);
            for (String line : messageLines(panelW)) {
                y = centredLine(graphics, Fonts.SFPRO_DISPLAY, line, cx, y, Type.FOOTNOTE, messageColor);
            }

            // This button geometry repeats buttonAt's, so the button drawn as hovered is the one a
            // click hits; change both together.
            float by0 = panelY + panelH - pad - BUTTON_H * uiScale;
            float half = (panelW - 2f * pad - GAP * uiScale) / 2f;
            int neutral = ColorUtils.lerpColor(Theme.get().fillTertiaryArgb(), Theme.get().fillSecondaryArgb(), cancelHover);
            button(graphics, panelX + pad, by0, half, "Cancel", neutral, style().label(), alpha);
            // At full hover the confirm fill moves only 15% of the way from the accent toward the
            // label colour.
            int accent = ColorUtils.lerpColor(Theme.get().accent(), Theme.get().label(), 0.15f * confirmHover);
            button(graphics, panelX + panelW - pad - half, by0, half, confirmLabel, accent, Theme.get().onAccent(), alpha);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    /** Draws one centred line of {@code type} at {@code top} and returns the next line's top. */
    private float centredLine(WLGraphics2D graphics, MsdfFont font, String line, float cx, float top, Type type, int color) {
        float size = type.size() * uiScale;
        float lineHeight = type.lineHeight() * uiScale;
        font.extract(graphics, line, cx - font.width(line, size) / 2f,
                font.topForBaseline(top + lineHeight * 0.75f, size), size, color);
        return top + lineHeight;
    }

    private void button(WLGraphics2D graphics, float x, float y, float w, String label, int fill, int labelColor, float alpha) {
        int shownFill = ColorUtils.withAlpha(fill, alpha);
        float h = BUTTON_H * uiScale;
        graphics.fillRoundedGradient(x, y, x + w, y + h, shownFill, shownFill, shownFill, shownFill, BUTTON_RADIUS * uiScale);
        float size = Type.SUBHEADLINE.size() * uiScale;
        MsdfFont font = Fonts.SFPRO_DISPLAY_MEDIUM;
        // A label wider than the button less one gap on each side is truncated before being
        // centred.
        String shown = font.truncate(label, size, w - 2f * GAP * uiScale);
        font.extract(graphics, shown, x + (w - font.width(shown, size)) / 2f,
                font.topForBaseline(y + h / 2f + size * 0.3f, size), size, ColorUtils.withAlpha(labelColor, alpha));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        int button = buttonAt(event.x(), event.y(), panelX, panelY, panelW, panelH);
        // The confirmed check keeps a second click on confirm from running onConfirm again before
        // the host closes the popover.
        if (button == 1 && !confirmed) {
            confirmed = true;
            onConfirm.run();
        }
        // Either button requests close; clicks elsewhere on the panel do nothing but are still
        // consumed.
        if (button >= 0) {
            requestClose.run();
        }
        // A click anywhere on the sheet is its own.
        return true;
    }
}
