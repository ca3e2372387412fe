package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.gui.components.AbstractWidget;

import org.joml.Matrix3x2fStack;

/**
 * Section header for the options panel: a bold title, plus a card enclosing the rows added after it.
 */
public class OptionGroupHeaderWidget extends WLWidget implements ScrollPanel.ExtendedPaint {
    private static final float TEXT_SIZE = Type.HEADLINE.size();
    private static final float CARD_RADIUS = 6f;
    private final int cardLayer;

    private static final float TITLE_GAP = 3f;
    /** Card outline width. */
    private static final float CARD_EDGE_WIDTH = 1f;
    /** Horizontal room left outside the scissor on each side of a card, before UI scaling. */
    private static final float CARD_EDGE_ROOM = 3f;
    private final String title;
    private final float uiScale;
    /**
     * Rows enclosed by this header's card, with separator hairlines between them (see
     * {@link #addRow(AbstractWidget)}). Empty means no card is drawn.
     */
    private final List<AbstractWidget> rows = new ArrayList<>();

    /** Alpha for the title, set by the scroll panel. */
    private float headerAlpha = 1f;

    /**
     * The dissolve band set by the scroll panel: the card fades in across it, from {@code bandTop} down to
     * {@code bandTop + bandHeight}. A height of zero means no band.
     */
    private float bandTop;
    private float bandHeight;

    /**
     * Paints the card behind its rows. <b>Minecraft:</b> a flat rounded fill. <b>Other styles:</b> a glass card.
     *
     * <p>If a scissor is active, it is widened sideways while the card is drawn, then restored.
     */
    private void extractCard(WLGraphics2D graphics, float top, float bottom, int fill, int edge, float r) {
        WLRect outer = graphics.scissor();
        if (outer == null) {
            extractClippedCard(graphics, top, bottom, fill, edge, r);
            return;
        }
        // Widened, so the outline survives where it pokes past the scissor's side edge.
        int room = Math.round(CARD_EDGE_ROOM * uiScale);
        graphics.disableScissor();
        enableScreenScissor(graphics, outer.left() - room, outer.top(), outer.right() + room, outer.bottom());
        try {
            extractClippedCard(graphics, top, bottom, fill, edge, r);
        } finally {
            graphics.disableScissor();
            // Restore the outer scissor so the title / hairlines below are clipped as before.
            enableScreenScissor(graphics, outer.left(), outer.top(), outer.right(), outer.bottom());
        }
    }

    /**
     * {@link WLGraphics2D#enableScissor}'s rect is in the <i>local</i> space (it applies the current
     * transform itself), and the screen-space {@link WLGraphics2D#scissor()} rect can't be passed back through
     * it as is — so run it under an identity transform.
     */
    private static void enableScreenScissor(WLGraphics2D graphics, int x0, int y0, int x1, int y1) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Identity, so the screen-space coordinates reach the scissor unchanged.
        pose.identity();
        try {
            graphics.enableScissor(x0, y0, x1, y1);
        } finally {
            pose.popMatrix();
        }
    }

    private void extractClippedCard(WLGraphics2D graphics, float top, float bottom, int fill, int edge, float r) {
        final float room = CARD_EDGE_ROOM * uiScale;
        final float x0 = getX();
        final float x1 = getX() + getWidth();
        final float bandBottom = bandTop + bandHeight;

        // No band, or the card starts below it: draw the card plainly.
        if (bandHeight <= 0f || top >= bandBottom) {
            extractCardBody(graphics, x0, top, x1, bottom, fill, edge, r);
            return;
        }

        int bandBottomEdge = screenEdge(bandBottom);
        // The part of the card below the band is drawn as the full card, clipped to below the band.
        if (bottom > bandBottom) {
            graphics.enableScissor(Math.round(x0 - room), bandBottomEdge,
                    Math.round(x1 + room), (int) Math.ceil(bottom) + 2);
            extractCardBody(graphics, x0, top, x1, bottom, fill, edge, r);
            graphics.disableScissor();
        }
        float rampTop = Math.max(top, bandTop);
        // Extended by r so the gradient's rounded bottom corners fall below the scissor's bottom
        // edge at the band bottom. The visible join with the clipped full card below is then
        // square.
        float rampBottom = Math.min(bottom, bandBottom + r);
        // Nothing of the card lies inside the band. No scissor is left enabled at this point.
        if (rampBottom <= rampTop) return;
        // Inside the band the card is a vertical gradient that fades in with the band.
        int topFill = scaleAlpha(fill, bandRamp(rampTop));
        int botFill = scaleAlpha(fill, bandRamp(rampBottom));
        // Round the top only when the card's own top lies inside the band. Otherwise the gradient
        // starts at a flat cut through the card.
        float rampRadius = top >= bandTop ? r : 0f;
        // The 2 pixels above the card top leave room for its rounded edge. When the card starts
        // above the band, clipping begins at the band top.
        int rampTopEdge = top >= bandTop ? (int) Math.floor(top) - 2 : screenEdge(bandTop);
        graphics.enableScissor(Math.round(x0 - room), rampTopEdge,
                Math.round(x1 + room), bandBottomEdge);
        graphics.fillRoundedGradient(x0, rampTop, x1, rampBottom, topFill, topFill, botFill, botFill, rampRadius);

        // Side edges inside the band, as hairline gradients fading like the fill.
        float edgeTop = rampTop + rampRadius;
        // The Minecraft style draws no outline, so there are no side edges to fade.
        if (!UiStyle.minecraft() && rampBottom > edgeTop) {
            float hair = WLScreen.hairlinePx();
            int topEdge = scaleAlpha(edge, bandRamp(edgeTop));
            int botEdge = scaleAlpha(edge, bandRamp(rampBottom));
            graphics.fillRoundedGradient(x0 - hair, edgeTop, x0, rampBottom, topEdge, topEdge, botEdge, botEdge, 0);
            graphics.fillRoundedGradient(x1, edgeTop, x1 + hair, rampBottom, topEdge, topEdge, botEdge, botEdge, 0);
        }
        graphics.disableScissor();
    }

    /**
     * One card's fill, edge and corner radius: a flat rounded fill in the Minecraft style, a glass card otherwise.
     */
    private void extractCardBody(WLGraphics2D graphics, float x0, float y0, float x1, float y1, int fill, int edge, float r) {
        if (UiStyle.minecraft()) {
            graphics.fillRoundedGradient(x0, y0, x1, y1, fill, fill, fill, fill, r);
            return;
        }
        // The fill's alpha becomes the glass tint alpha, and only its RGB is passed as the tint
        // color.
        float fillAlpha = ((fill >>> 24) & 0xFF) / 255f;
        graphics.glass()
                .dimensions(x0, y0, x1 - x0, y1 - y0)
                .cornerRadius(r)
                .style(cardGlass(cardLayer, fill & 0xFFFFFF, Theme.tintAlpha(fillAlpha), edge).scaled(uiScale))
                .extract();
    }

    /**
     * Flat glass card: tint and outline only, with no blur, refraction, highlights or shadows.
     */
    private static GlassStyle cardGlass(int layer, int rgb, float tintAlpha, int edge) {
        return new GlassStyle()
                .layer(layer).blurRadius(0).tint(rgb, tintAlpha).opacity(1f)
                .refractionStrength(0f).refractionThickness(0f).refractionFactor(1f)
                .refractionDispersion(0f).refractionReach(0f)
                .bevel(0f).lensFold(0f)
                .outline(CARD_EDGE_WIDTH, edge & 0xFFFFFF, (edge >>> 24 & 0xFF) / 255f).fresnelRange(0f)
                .fresnelHardness(0f).fresnelFactor(0f).glareRange(0f).glareHardness(0f).glareFactor(0f)
                .brightEdge(0f).edgeDarken(0, 0f).rimLight(0xFFFFFF, 0f)
                .innerShadow(0f)
                .bakesText(false);
    }

    private static int screenEdge(float localY) {
        return (int) Math.ceil(localY);
    }

    public OptionGroupHeaderWidget(OptionGroup group, int x, int y, int width, int height) {
        this(group, x, y, width, height, 1);
    }

    public OptionGroupHeaderWidget(OptionGroup group, int x, int y, int width, int height, int cardLayer) {
        this(group.getName(), x, y, width, height, cardLayer);
    }

    public OptionGroupHeaderWidget(String title, int x, int y, int width, int height) {
        this(title, x, y, width, height, 1);
    }

    /**
     * {@code cardLayer} is the glass layer this header's card is drawn on; the other constructors use {@code 1}.
     */
    public OptionGroupHeaderWidget(String title, int x, int y, int width, int height, int cardLayer) {
        super(x, y, width, height);
        this.title = title;
        // Read once here, so later scale changes don't reach this widget.
        this.uiScale = WLScreen.uiScaleFactor();
        this.cardLayer = cardLayer;
    }

    /**
     * Adds a row that this header's card should enclose; hairlines are drawn between consecutive rows.
     */
    public void addRow(AbstractWidget row) {
        rows.add(row);
    }

    @Override
    public float paintBottom() {
        // Includes the rows, so the panel keeps painting this header while any of its card is
        // visible.
        float bottom = getY() + getHeight();
        for (AbstractWidget row : rows) {
            bottom = Math.max(bottom, row.getY() + row.getHeight());
        }
        return bottom;
    }

    @Override
    public void setHeaderAlpha(float alpha) {
        headerAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public void setDissolveBand(float top, float height) {
        bandTop = top;
        // A negative height counts as no band.
        bandHeight = Math.max(0f, height);
    }

    /** 0 above the band, ramps up through it to 1 at its bottom, and keeps rising below it; 1 without a band. */
    private float bandRamp(float y) {
        if (bandHeight <= 0f) return 1f;
        // Not capped at 1. With bandTop 100 and bandHeight 20, y 110 gives 0.5 and y 130 gives
        // 1.5. Callers rely on scaleAlpha's 255 cap or clamp it themselves.
        return Math.max(0f, (y - bandTop) / bandHeight);
    }

    /** Scales a packed ARGB color's alpha by {@code k}, capped at 255. */
    private static int scaleAlpha(int argb, float k) {
        // With alpha 0x80 (128) and k 0.5, this gives 64. Negative k becomes 0.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, k));
        return (Math.min(255, a) << 24) | (argb & 0xFFFFFF);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        // Fully transparent: neither the card nor the title is drawn.
        if (alpha <= 0.001f) return;
        // Card and hairlines first, so the title reads on top.
        if (!rows.isEmpty()) {
            // Sentinels replaced by the first row's bounds.
            float top = Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (AbstractWidget row : rows) {
                top = Math.min(top, row.getY());
                bottom = Math.max(bottom, row.getY() + row.getHeight());
            }
            // Skips a card of zero height, for example a single row of height zero.
            if (bottom > top) {
                int fill = ColorUtils.withAlpha(Theme.get().cardFillArgb(), alpha);
                int edge = ColorUtils.withAlpha(Theme.alpha(Theme.get().cardEdge(), Theme.get().cardEdgeAlpha()), alpha);
                float r = CARD_RADIUS * uiScale;
                extractCard(graphics, top, bottom, fill, edge, r);
                // Fade the hairlines across the dissolving band like the card.
                int hairBase = ColorUtils.withAlpha(Theme.get().separator(), alpha);
                float hair = WLScreen.hairlinePx();
                // One hairline under each row except the last, so n rows get n - 1 hairlines. Rows
                // are taken in the order they were added.
                for (int i = 0; i < rows.size() - 1; i++) {
                    AbstractWidget above = rows.get(i);
                    float sy = above.getY() + above.getHeight();
                    // Clamped so hairlines below the band are not brightened.
                    int hairColor = scaleAlpha(hairBase, Math.min(1f, bandRamp(sy)));
                    graphics.fill(getX(), sy, getX() + getWidth(), sy + hair, hairColor, null);
                }
            }
        }
        // The title fades independently of the card, so the card can stay while the title is
        // hidden.
        if (headerAlpha <= 0.001f) return;
        float size = TEXT_SIZE * uiScale;
        // Cap height of the title font relative to its size.
        float capHeight = size * 0.59043f;
        // Centers the cap height within the header height, minus the gap kept below the title.
        float baseline = getY() + (getHeight() - TITLE_GAP * uiScale) / 2f + capHeight * 0.5f;
        float top = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(baseline, size);
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, title, getX(), top, size,
                ColorUtils.withAlpha(Theme.get().label(), headerAlpha));
    }
}
