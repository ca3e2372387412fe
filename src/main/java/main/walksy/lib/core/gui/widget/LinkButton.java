/*
 * Draws a square button through its superclass, then puts an icon centred on top of it. Pressing
 * the button passes the address given at construction to WLClient.openUri. The icon is sized from
 * the button's smaller side, coloured with the theme's label colour, and drawn at half alpha while
 * the button is inactive.
 */
package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.util.Mth;

/**
 * A round icon button that opens a web address.
 */
public class LinkButton extends WLButton {

    /** Icon size relative to the button. */
    private static final float ICON_RATIO = 0.55f;

    private final Icons.Icon icon;

    public LinkButton(int x, int y, int size, Icons.Icon icon, String url) {
        // The button is size by size with empty text, and the press action captures url.
        super(x, y, size, size, "", button -> WLClient.openUri(url), true);
        this.icon = icon;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        super.extract(graphics, mouseX, mouseY, delta);
        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;
        // For example, a 20-pixel button gives an 11-pixel icon.
        float size = Math.min(getWidth(), getHeight()) * ICON_RATIO;
        float cx = getX() + getWidth() / 2f;
        float cy = getY() + getHeight() / 2f;
        ResetButton.lift(false, () -> stretchContent(() -> icon.extractCentered(graphics, cx, cy, size,
                ColorUtils.withAlpha(Theme.get().label(), active ? alpha : alpha * 0.5f), 0f)));
    }
}
