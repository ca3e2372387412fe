/*
 * Builds a preview row at y 100 whose painter only records the canvas it is given, draws it once
 * and checks the canvas bounds and the row's height.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.render.PreviewCanvas;
import main.walksy.lib.core.gui.widget.options.RowBench;

import org.junit.jupiter.api.Test;

/** A preview row draws its painter in the band under its label. */
class PreviewOptionWidgetTest {

    @Test
    void previewIsDrawnInTheBandUnderTheLabel() {
        List<PreviewCanvas> drawn = new ArrayList<>();
        RowBench bench = new RowBench();
        PreviewOptionWidget row = new PreviewOptionWidget(Options.ofPreview("Look", drawn::add).build(), bench.ctx,
                0, 100, 300, 22);
        bench.draw(row);
        PreviewCanvas canvas = drawn.getFirst();
        // The canvas is inset 8 from each side (284 of 300) and starts 2 under the 22 label band
        // at y 124; the row grows by 118, the 110 tall canvas plus 8.
        assertEquals(List.of(8f, 124f, 284f, 110f), List.of(canvas.x(), canvas.y(), canvas.width(), canvas.height()));
        assertEquals(22 + 118, row.getHeight());
    }
}
