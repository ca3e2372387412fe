/*
 * Points the config folder property at a temporary folder and writes a blank 40 by 20 PNG there.
 * The test then opens the crop editor from the row, drops the file on it, and zooms, moves,
 * resizes, resets and removes the crop, checking the texture coordinates written to `value`. The
 * property is restored in the finally block.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import main.walksy.lib.api.config.option.builder.CroppedTextureOptionBuilder;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.core.gui.widget.options.RowBench;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cropping an image dropped on the open crop editor (panel 280 by 340 at 0,0): the 40 by 20
 * image is drawn 6.3 times its size across the editor, with Reset Crop and Remove at the bottom.
 */
class CroppedTextureOptionWidgetTest {

    @TempDir
    Path dir;
    private CroppedTexture value = CroppedTexture.NONE;

    @Test
    void droppedImageIsZoomedMovedResizedResetAndRemoved() throws Exception {
        // The earlier value is kept so it can be restored, or cleared if there was none.
        String configDir = System.getProperty("walksylib.configDir");
        System.setProperty("walksylib.configDir", dir.toString());
        try {
            Path image = dir.resolve("banner.png");
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", image.toFile());
            RowBench bench = new RowBench();
            CroppedTextureOptionWidget row = new CroppedTextureOptionWidget(new CroppedTextureOptionBuilder("Banner",
                    () -> value, CroppedTexture.NONE, v -> value = v).aspect(4f).build(), bench.ctx, 0, 0, 300, 22);
            bench.click(row, 288, 11);
            bench.drawPopover(280, 340);
            CroppedTextureOptionWidget.handleFileDrop(List.of(image));
            // The dropped file is loaded outside this thread. The loop runs the game's queued
            // tasks every 10 ms, up to 200 times, until a value is written.
            for (int i = 0; i < 200 && value.isEmpty(); i++) {
                Thread.sleep(10);
                Minecraft.getInstance().runAllTasks();
            }
            // An aspect of 4 on a 40 by 20 image gives a crop 40 wide and 10 high, centred, so v
            // runs from 0.25 to 0.75.
            assertEquals(0.25f, value.v0(), 1e-4f);

            float editorTop = Fonts.SFPRO_DISPLAY.topForBaseline(14 + 15 * 0.59043f, 15) + 23;
            // At 6.3 times its size the image is 126 high and 252 wide. It is centred vertically
            // between the editor's top and y 277, starting at x 14.
            float imageY = editorTop + (277 - editorTop - 126) / 2f, scale = 6.3f;
            bench.drawPopover(280, 340);
            // Scrolling at the image's centre zooms in, so the crop narrows to start at u 0.05.
            bench.popover.mouseScrolled(140, imageY + 63, 0, 1, 0, 0, 280, 340);
            assertEquals(0.05f, value.u0(), 1e-3f);
            // Dragging 100 left moves the crop to the left edge, where it stops at u0 0 and keeps
            // its 0.9 width.
            bench.dragPopover(140, imageY + 63, 40, imageY + 63);
            assertEquals(0f, value.u0(), 1e-4f);
            assertEquals(0.9f, value.u1(), 1e-3f);
            float cornerY = imageY + (value.v1() * 20) * scale;
            // The drag starts at the crop's bottom-right corner, 36 of 40 pixels across at u1 0.9,
            // and pulls it inward. The crop narrows, and the assertions check that it keeps the
            // aspect of 4.
            bench.dragPopover(14 + 36 * scale, cornerY, 14 + 26 * scale, cornerY - 10);
            assertTrue(value.u1() < 0.8f && value.u0() == 0f, value.u0() + ".." + value.u1());
            assertEquals(4f, (value.u1() - value.u0()) * 40 / ((value.v1() - value.v0()) * 20), 0.05f);

            // Reset Crop restores the centred crop, and Remove then empties the value.
            bench.clickPopover(179, 316);
            assertEquals(0f, value.u0(), 1e-4f);
            assertEquals(0.25f, value.v0(), 1e-4f);
            bench.clickPopover(265, 316);
            assertTrue(value.isEmpty());
        } finally {
            if (configDir == null) System.clearProperty("walksylib.configDir");
            else System.setProperty("walksylib.configDir", configDir);
        }
    }
}
