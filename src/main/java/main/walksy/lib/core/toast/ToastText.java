package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * Text layout for notification cards.
 */
final class ToastText {

    private ToastText() {
    }

    /**
     * Wraps {@code text} to {@code maxWidth}, keeping at most {@code maxLines} lines. Text that does
     * not fit ends the last line with an ellipsis, as does a single word wider than a line.
     */
    static List<String> wrap(MsdfFont font, String text, float size, float maxWidth, int maxLines) {
        List<String> wrapped = font.wrap(text, size, maxWidth);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < Math.min(maxLines, wrapped.size()); i++) {
            String line = wrapped.get(i);
            if (i == maxLines - 1 && wrapped.size() > maxLines) {
                // The rest is joined onto the last line, so truncating it ends in an ellipsis.
                line = String.join(" ", wrapped.subList(i, wrapped.size()));
            }
            lines.add(font.truncate(line, size, maxWidth));
        }
        return lines;
    }
}
