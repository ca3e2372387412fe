package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A sidebar section label, such as a section header or a "nothing here" line. It takes no input.
 */
public class CategoryHolder extends WLWidget {

    private final String text;
    private final float textSize;
    private final int color;

    public CategoryHolder(int x, int y, int width, int height, String text, float textSize, int color) {
        super(x, y, width, height);
        this.text = text;
        this.textSize = textSize;
        this.color = color;
        this.active = false;
        // The text is the widget's message, which the game narrates.
        setMessage(Component.literal(text));
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;
        // Starts where the rows' icons start, with the capitals centred on the row.
        float x = getX() + ModWidget.rowIconGap(getHeight());
        float baseline = getY() + getHeight() / 2f + textSize * 0.59043f * 0.5f;
        String shown = Fonts.SFPRO_DISPLAY.truncate(text, textSize, Math.max(0f, getX() + getWidth() - x));
        Fonts.SFPRO_DISPLAY.extract(graphics, shown, x, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize),
                textSize, ColorUtils.withAlpha(color, alpha));
    }
}
