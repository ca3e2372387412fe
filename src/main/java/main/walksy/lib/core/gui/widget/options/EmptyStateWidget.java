/*
 * Draws a bold title centred across the widget, with up to two wrapped lines of detail under it,
 * and centres the whole block vertically. Everything fades with the widget's alpha. Sizes come
 * from the Type scale times the UI scale captured when the widget is built, while preferredHeight
 * reads the scale each time it is called. The widget takes no input, and the game narrates its
 * title.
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
 * A centred "nothing here" message: a title with a line or two of detail under it.
 */
public class EmptyStateWidget extends WLWidget {

    /** Height in UI pixels. */
    private static final float HEIGHT = 96f;
    private static final float TITLE_DETAIL_GAP = 4f;
    private static final float SIDE_PADDING = 16f;
    private static final int MAX_DETAIL_LINES = 2;

    private final String title;
    private final String detail;
    /**
     * Read once at construction, so a later change of UI scale only shows in a newly built widget.
     */
    private final float uiScale = WLScreen.uiScaleFactor();

    public EmptyStateWidget(String title, String detail, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.title = title;
        this.detail = detail;
        this.active = false;
        // The text is the widget's message, which the game narrates.
        setMessage(Component.literal(title));
    }

    /** The height the message needs at the current UI scale. */
    public static int preferredHeight() {
        return Math.round(HEIGHT * WLScreen.uiScaleFactor());
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;
        float titleSize = Type.HEADLINE.size() * uiScale;
        float detailSize = Type.FOOTNOTE.size() * uiScale;
        float detailLine = Type.FOOTNOTE.lineHeight() * uiScale;
        // Kept at least 1 even when the widget is narrower than its two side paddings.
        float maxWidth = Math.max(1f, getWidth() - 2f * SIDE_PADDING * uiScale);
        List<String> lines = detail == null || detail.isEmpty() ? List.of() : Fonts.SFPRO_DISPLAY.wrap(detail, detailSize, maxWidth);
        // Lines past the second are dropped without any mark.
        if (lines.size() > MAX_DETAIL_LINES) lines = lines.subList(0, MAX_DETAIL_LINES);

        // The title line, plus the gap and the detail lines when there is detail. At scale 1 with
        // two lines this is 22 + 4 + 2 × 18 = 62, so in a 96-pixel widget the block starts (96 −
        // 62) / 2 = 17 pixels below the top.
        float blockHeight = Type.HEADLINE.lineHeight() * uiScale
                + (lines.isEmpty() ? 0f : TITLE_DETAIL_GAP * uiScale + lines.size() * detailLine);
        float top = getY() + (getHeight() - blockHeight) / 2f;
        float cx = getX() + getWidth() / 2f;

        String shownTitle = Fonts.SFPRO_DISPLAY_BOLD.truncate(title, titleSize, maxWidth);
        // The baseline sits three quarters of the way down the title's line.
        float baseline = top + Type.HEADLINE.lineHeight() * uiScale * 0.75f;
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, shownTitle, cx - Fonts.SFPRO_DISPLAY_BOLD.width(shownTitle, titleSize) / 2f,
                Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(baseline, titleSize), titleSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));

        // Detail starts below the full title line plus the gap, matching the height worked out
        // above.
        float lineTop = top + Type.HEADLINE.lineHeight() * uiScale + TITLE_DETAIL_GAP * uiScale;
        int detailColor = ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha);
        for (String line : lines) {
            Fonts.SFPRO_DISPLAY.extract(graphics, line, cx - Fonts.SFPRO_DISPLAY.width(line, detailSize) / 2f,
                    Fonts.SFPRO_DISPLAY.topForBaseline(lineTop + detailLine * 0.75f, detailSize), detailSize, detailColor);
            lineTop += detailLine;
        }
    }
}
