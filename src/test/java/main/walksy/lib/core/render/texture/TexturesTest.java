/*
 * Checks that item ids resolve to drawable models and that an item drawn inside an open content
 * stratum falls back to a flat icon. It also checks that an imported GIF loads and then changes
 * frame. The GIF lives in a temporary config directory, set by swapping the walksylib.configDir
 * property and restored in finally. runTasksUntil runs the client's queued tasks in rounds until a
 * condition holds or five seconds pass.
 */
package main.walksy.lib.core.render.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.api.render.AnimatedTextures;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturesTest {

    @Test
    void itemModelsResolveToTexturesAndAnimationsAdvance(@TempDir Path dir) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        GuiRenderState state = new GuiRenderState();
        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(state, 427, 240));
        // A known item returns true, while an unknown id returns false and leaves the drawing to
        // the caller.
        assertTrue(ItemModels.extractPlain(g, "minecraft:diamond_sword", 0f, 0f, 16f, 10, 1f));
        assertFalse(ItemModels.extractPlain(g, "minecraft:no_such_item", 0f, 0f, 16f, 10, 1f));
        // A model the game cannot draw into a stratum bed leaves the caller a flat icon to draw.
        WLRenderSystem.contentStratum().begin();
        assertFalse(ItemModels.extractPlain(g, "minecraft:diamond_sword", 0f, 0f, 16f, 10, 1f));
        WLRenderSystem.contentStratum().end();
        // extractOrFallback returns nothing, so for an id without a model it must put the fallback
        // in place itself.
        ItemModels.extractOrFallback(g, new ItemSpec("minecraft:no_such_item"), 0f, 0f, 16f, 10, 1f);
        assertEquals(1, state.strata().getFirst().size());

        String configDir = System.getProperty("walksylib.configDir");
        // When the old value was null, the finally block clears the property, since
        // System.setProperty rejects a null value.
        System.setProperty("walksylib.configDir", dir.toString());
        try {
            Path gif = dir.resolve("spin.gif");
            // Two distinct frames, so the current frame id must change once the animation
            // advances.
            writeGif(gif, 2);
            Identifier animated = CachedTextures.importFile(gif);
            CachedTextures.ensureLoaded(animated);
            // Loading is waited on by running the client's queued tasks between checks.
            runTasksUntil(minecraft, () -> CachedTextures.isReady(animated));
            Identifier first = AnimatedTextures.currentFrame(animated);
            // Each frame lasts 20 ms, so a change is expected within a few 5 ms rounds, well
            // before the timeout.
            runTasksUntil(minecraft, () -> !AnimatedTextures.currentFrame(animated).equals(first));
            assertNotEquals(first, AnimatedTextures.currentFrame(animated));
        } finally {
            if (configDir == null) System.clearProperty("walksylib.configDir");
            else System.setProperty("walksylib.configDir", configDir);
        }
    }

    private static void runTasksUntil(Minecraft minecraft, BooleanSupplier done) throws InterruptedException {
        // The deadline is five seconds in nanoseconds, checked before each round so that a
        // condition that never holds fails with "timed out".
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            // The sleep lets real time pass between rounds, which time-based state such as
            // animation needs.
            Thread.sleep(5);
            minecraft.runAllTasks();
        }
    }

    /** A GIF of {@code frames} 4x4 frames shown 20 ms each. */
    private static void writeGif(Path file, int frames) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            // Null stream metadata lets the writer use its defaults.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                // Frame i has one white pixel at column i, so the two frames differ.
                image.setRGB(i, 0, 0xFFFFFF);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // GIF delays are in hundredths of a second, so 2 is 20 ms.
                control.setAttribute("delayTime", "2");
                control.setAttribute("transparentColorIndex", "0");
                // The control extension is appended to the default per-frame metadata tree, which
                // is then written back before the frame is written.
                root.appendChild(control);
                metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            // dispose runs even if writing fails; try-with-resources closes the stream itself.
            writer.dispose();
        }
    }
}
