/*
 * Lays mods out as a wrapped grid of fixed-height glass cards, each showing an optional icon, the
 * name, the version and a one-line description. The constructor works out the column count and the
 * widget height from the mod count. Each frame, extract eases a hover value per card, draws the
 * cards, and scrolls descriptions that are too wide as a marquee driven by one shared clock. A
 * click inside a card arms the PressGate with a hit test for that card; a release that passes the
 * gate calls onSelect with that card's mod.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.List;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

/** Grid of mod cards; clicking a card selects its mod. */
public final class AllModsPaneWidget extends WLWidget {

    private final PressGate gate = new PressGate();

    /**
     * Authored sizes, multiplied by uiScale wherever they are used.
     */
    private static final float CARD_W = 150f, CARD_H = 62f, CARD_GAP = 8f, CARD_PAD = 10f;
    private static final float ICON_SIZE = 22f, CARD_CORNER = 10f;
    private static final float HOVER_SPEED = 14f;
    private static final float MARQUEE_START_HOLD = 1.2f, MARQUEE_SPEED = 20f, MARQUEE_GAP = 28f;

    private final List<Mod> mods; private final Consumer<Mod> onSelect;
    private final float uiScale = WLScreen.uiScaleFactor();
    private final GlassStyle cardStyle;
    private final int columns; private final float cardW, cardH;
    /**
     * One slot per mod, indexed like mods and sized from the mod count at construction.
     */
    private final float[] hoverAnim;
    /**
     * Seconds added over visible frames; all cards share it, so their marquees move in step.
     */
    private float marqueeClock;

    /** Builds the grid. */
    public AllModsPaneWidget(List<Mod> mods, Consumer<Mod> onSelect, int x, int y, int width) {
        super(x, y, width, 1);
        this.mods = mods; this.onSelect = onSelect; this.hoverAnim = new float[mods.size()];
        float gap = CARD_GAP * uiScale, wanted = CARD_W * uiScale;
        // As many scaled card widths as fit with gaps, at least one. For example, width 320 at
        // scale 1 gives (328/158) = 2 columns, each (320 − 8)/2 = 156 wide.
        this.columns = Math.max(1, (int) ((width + gap) / (wanted + gap)));
        this.cardW = (width - gap * (columns - 1)) / columns; this.cardH = CARD_H * uiScale;
        // Ceiling division, with at least one row even when there are no mods; the gaps sit only
        // between rows.
        int rows = Math.max(1, (mods.size() + columns - 1) / columns);
        setHeight(Math.round(rows * cardH + (rows - 1) * gap));
        this.cardStyle = ResetButton.knobStyle(10);
    }

    /**
     * Column comes from index modulo columns and row from index divided by columns; mouseClicked
     * uses the same positions.
     */
    private float cardX(int index) { return getX() + (index % columns) * (cardW + CARD_GAP * uiScale); }
    private float cardY(int index) { return getY() + (index / columns) * (cardH + CARD_GAP * uiScale); }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) {
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        // Only a positive, finite frame delta advances the clock.
        if (dt > 0f && Float.isFinite(dt)) {
            marqueeClock += dt;
        }

        float pad = CARD_PAD * uiScale, iconSize = ICON_SIZE * uiScale;
        float nameSize = Type.SUBHEADLINE.size() * uiScale, bodySize = Type.CAPTION1.size() * uiScale;

        for (int i = 0; i < mods.size(); i++) {
            Mod mod = mods.get(i);
            float x = cardX(i), y = cardY(i);
            // Half-open bounds, matching the click and release hit tests.
            boolean hovered = mouseX >= x && mouseX < x + cardW && mouseY >= y && mouseY < y + cardH;

            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            hoverAnim[i] = MathUtils.approach(hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dt);

            // Each card gets its own fade key, offset by its index.
            graphics.glass().dimensions(x, y, cardW, cardH).cornerRadius(CARD_CORNER * uiScale)
                    .style(cardStyle.scaled(uiScale).opacity(alpha).fadeKey(168939733L + i))
                    .hover(hoverAnim[i]).extract();

            ResetButton.lift(false, () -> extractCardContent(graphics, mod, x, y, pad, iconSize, nameSize, bodySize, alpha));
        }
    }

    private void extractCardContent(WLGraphics2D graphics, Mod mod, float x, float y,
                                    float pad, float iconSize, float nameSize, float bodySize, float alpha) {
        Identifier icon = mod.getModIcon();
        float textX = x + pad;
        if (icon != null) {
            graphics.blitRounded(icon, x + pad, y + pad, 0f, 0f, iconSize, iconSize,
                    (int) iconSize, (int) iconSize, (int) iconSize, (int) iconSize,
                    ColorUtils.withAlpha(0xFFFFFFFF, alpha), 5f * uiScale);
            // When there is an icon, the text starts after it plus 0.6 of the padding.
            textX = x + pad + iconSize + pad * 0.6f;
        }

        float nameTop = Fonts.SFPRO_DISPLAY.topForBaseline(y + pad + nameSize, nameSize);
        // At least 4 px, so truncation always has some room.
        float room = Math.max(4f, x + cardW - pad - textX);
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics,
                Fonts.SFPRO_DISPLAY_MEDIUM.truncate(mod.getDisplayName(), nameSize, room), textX, nameTop, nameSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
        // The version's baseline sits 1.5 body sizes below the name's baseline.
        Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(version(mod), bodySize, room), textX,
                Fonts.SFPRO_DISPLAY.topForBaseline(y + pad + nameSize + bodySize * 1.5f, bodySize), bodySize,
                ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));

        String description = description(mod);
        if (description.isEmpty()) {
            return;
        }

        // The description's baseline sits one padding above the card's bottom edge.
        float descRoom = cardW - pad * 2f, descTop = Fonts.SFPRO_DISPLAY.topForBaseline(y + cardH - pad, bodySize);
        float descWidth = Fonts.SFPRO_DISPLAY.width(description, bodySize);
        int descColor = ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha);

        // Text that fits is drawn still; wider text scrolls.
        if (descWidth <= descRoom) {
            Fonts.SFPRO_DISPLAY.extract(graphics, description, x + pad, descTop, bodySize, descColor);
        } else {
            extractMarquee(graphics, description, descWidth, x + pad, x, y, descTop, bodySize, descColor);
        }
    }

    private void extractMarquee(WLGraphics2D graphics, String text, float textWidth, float x, float cardX,
                                float cardY, float top, float size, int color) {
        // Each cycle holds still, then scrolls one travel length. For example, width 172 at scale
        // 1 gives travel 200, a 10 s scroll and an 11.2 s cycle; at t = 3.2 the offset is 40.
        float speed = MARQUEE_SPEED * uiScale, travel = textWidth + MARQUEE_GAP * uiScale;
        float cycle = MARQUEE_START_HOLD + travel / speed;
        float t = marqueeClock % cycle;
        float offset = t <= MARQUEE_START_HOLD ? 0f : (t - MARQUEE_START_HOLD) * speed;
        float cardRight = cardX + cardW;
        boolean moving = offset > 0f;

        // Clipped to the card. The finally block always ends motion and removes the scissor, even
        // if drawing throws.
        graphics.enableScissorWithin(cardX, cardY, cardRight, cardY + cardH);
        if (moving) {
            WLRenderSystem.beginMotion();
        }
        try {
            Fonts.SFPRO_DISPLAY.extract(graphics, text, x - offset, top, size, color);
            // A second copy follows one travel length behind. At the end of a cycle it sits
            // exactly at x, so the wrap back to offset 0 shows no jump.
            float trailing = x - offset + travel;

            if (trailing < cardRight) {
                Fonts.SFPRO_DISPLAY.extract(graphics, text, trailing, top, size, color);
            }
        } finally {
            if (moving) {
                WLRenderSystem.endMotion();
            }

            graphics.disableScissor();
        }
    }

    private static String version(Mod mod) {
        // Both version and description are empty when the mod has no container.
        return mod.getContainer() == null ? "" : "v" + mod.getContainer().getMetadata().getVersion().getFriendlyString();
    }

    private static String description(Mod mod) {
        return mod.getContainer() == null ? "" : mod.getContainer().getMetadata().getDescription();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (int i = 0; i < mods.size(); i++) {
            float x = cardX(i), y = cardY(i);

            if (event.x() >= x && event.x() < x + cardW && event.y() >= y && event.y() < y + cardH) {
                // The captured index is checked again at release, both against the list size and
                // for the cursor still being on the same card.
                int index = i;
                return gate.arm((px, py) -> index < mods.size() && px >= cardX(index) && px < cardX(index) + cardW
                                && py >= cardY(index) && py < cardY(index) + cardH,
                        () -> onSelect.accept(mods.get(index)));
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return gate.release(event.x(), event.y()); }
}
