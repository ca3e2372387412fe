/*
 * Draws one clickable sidebar row made of a rounded highlight, an icon and a label, and runs a
 * callback when pressed. Each frame it eases a hover value and an availability value, and when
 * inactive it fades the whole row toward 40% opacity. The highlight is full while the selected
 * supplier reports true; otherwise it rises with hover up to 55%. Icon gap, corner radius and text
 * size come from ModWidget helpers based on the row height. A click arms a PressGate with a
 * mouse-over check and the action, and the release hands its position to that gate.
 */
package main.walksy.lib.core.gui.widget;

import java.util.function.BooleanSupplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

public final class SidebarActionRow extends WLWidget {

    /**
     * Holds the armed action between click and release.
     */
    private final PressGate gate = new PressGate();

    private static final float ICON_SIZE = 13f;
    private static final float HOVER_SPEED = 14f;
    private static final float HOVER_HIGHLIGHT = 0.55f;
    private static final float AVAIL_SPEED = 10f;
    /**
     * Steady opacity multiplier for an inactive row.
     */
    private static final float AVAIL_DIM = 0.4f;

    private final String label;
    private final Icons.Icon glyph;
    private final Runnable onPress;
    /**
     * May be null, in which case the row never shows as selected.
     */
    private final BooleanSupplier selected;

    /**
     * The scale is captured once at construction, so the icon is 13 scaled pixels.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    private final float iconSize = ICON_SIZE * uiScale;
    private final float iconGap;
    private final float rowCornerRadius;
    private final float textSize;

    private float hoverAnim;
    /**
     * Starts at 1 so a newly built active row does not fade in on its first frame.
     */
    private float availAnim = 1f;

    public SidebarActionRow(int x, int y, int width, int height,
                            String label, Icons.Icon glyph, Runnable onPress, BooleanSupplier selected) {
        super(x, y, width, height);
        this.label = label;
        this.glyph = glyph;
        this.onPress = onPress;
        this.selected = selected;
        this.iconGap = ModWidget.rowIconGap(height);
        this.rowCornerRadius = ModWidget.rowCornerRadius(height);
        this.textSize = ModWidget.rowTextSize(height);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {
        float dt = WLRenderSystem.frameDeltaSeconds();

        boolean hovered = isHovered() && active;
        // The cursor request gets the raw hover and the active flag separately, while the
        // highlight uses hover only when active.
        WLRenderSystem.cursors().requestControl(isHovered(), active);

        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        availAnim = MathUtils.approach(availAnim, active ? 1f : AVAIL_DIM, AVAIL_SPEED, dt);

        // An inactive row settles at 0.4 of the widget alpha.
        float alpha = Mth.clamp(getAlpha(), 0f, 1f) * availAnim;
        if (alpha <= 0.001f) return;

        boolean isSelected = selected != null && selected.getAsBoolean();
        // Selection always wins; a half-eased hover of 0.5 gives a highlight of 0.275.
        float highlight = isSelected ? 1f : hoverAnim * HOVER_HIGHLIGHT;
        ModWidget.extractHighlight(graphics, getX(), getY(), getWidth(), getHeight(), rowCornerRadius, alpha * highlight);

        float glyphY = getY() + (getHeight() - iconSize) / 2f;
        int tint = ColorUtils.withAlpha(active ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);
        glyph.extract(graphics, getX() + iconGap, glyphY, iconSize, tint);

        // The label follows the icon with the same gap on both sides of the icon.
        float textX = getX() + iconGap + iconSize + iconGap;
        float capHeight = textSize * 0.59043f;
        // The label is centred by placing its baseline half a cap height below the row's middle.
        float baseline = getY() + getHeight() / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, label,
                textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, tint);
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The action checks active again when it finally runs, so a row disabled between press and
        // release does nothing.
        if (active && onPress != null) gate.arm(this::isMouseOver, () -> {
            if (active) onPress.run();
        });
    }

    public void onRelease(MouseButtonEvent event) {
        // Whether the gate fires is left to it, using the release coordinates.
        gate.release(event.x(), event.y());
    }
}
