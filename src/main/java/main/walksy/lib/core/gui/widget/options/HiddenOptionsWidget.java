/*
 * Draws a left-aligned title in the medium face and secondary label colour, then up to two wrapped
 * detail lines in the tertiary colour. The text starts at the widget's top edge and is inset by
 * the option row padding on both sides. Sizes come from the Type scale times the UI scale captured
 * at construction, while preferredHeight reads the current scale. The widget takes no input, and
 * the game narrates its title.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.List;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A quiet notice under a page's options saying how many are hidden and why.
 */
public class HiddenOptionsWidget extends WLWidget {

    /** Height in UI pixels: a title line and up to two lines of reason. */
    private static final float HEIGHT = 58f;
    private static final int MAX_DETAIL_LINES = 2;

    private final String title;
    private final String detail;
    /**
     * Captured once, unlike preferredHeight, which reads the scale when called.
     */
    private final float uiScale = WLScreen.uiScaleFactor();

    public HiddenOptionsWidget(String title, String detail, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.title = title;
        this.detail = detail;
        this.active = false;
        // The text is the widget's message, which the game narrates.
        setMessage(Component.literal(title));
    }

    /** The height the notice needs at the current UI scale. */
    public static int preferredHeight() {
        return Math.round(HEIGHT * WLScreen.uiScaleFactor());
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;
        float x = getX() + OptionRowWidget.PADDING * uiScale;
        float maxWidth = Math.max(1f, getWidth() - 2f * OptionRowWidget.PADDING * uiScale);
        float titleSize = Type.SUBHEADLINE.size() * uiScale;
        float titleLine = Type.SUBHEADLINE.lineHeight() * uiScale;
        float detailSize = Type.FOOTNOTE.size() * uiScale;
        float detailLine = Type.FOOTNOTE.lineHeight() * uiScale;

        // The text hangs from the top edge rather than being centred, so any height beyond the
        // text stays empty below it.
        float top = getY();
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, Fonts.SFPRO_DISPLAY_MEDIUM.truncate(title, titleSize, maxWidth), x,
                Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(top + titleLine * 0.75f, titleSize), titleSize,
                ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        // With no detail, only the title is drawn.
        if (detail == null || detail.isEmpty()) return;
        List<String> lines = Fonts.SFPRO_DISPLAY.wrap(detail, detailSize, maxWidth);
        float lineTop = top + titleLine;
        int color = ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha);
        // Lines past the second are skipped. At scale 1 the title line (20) and two detail lines
        // (18 each) fill 56 of the 58-pixel height.
        for (int i = 0; i < Math.min(MAX_DETAIL_LINES, lines.size()); i++) {
            Fonts.SFPRO_DISPLAY.extract(graphics, lines.get(i), x,
                    Fonts.SFPRO_DISPLAY.topForBaseline(lineTop + detailLine * 0.75f, detailSize), detailSize, color);
            lineTop += detailLine;
        }
    }
}
