/*
 * Checks that WLGraphics2D drawing calls reach the GUI render state as separate elements. Each
 * element is checked for carrying the current pose in its vertices and the scissor in screen
 * space. The test draws a fill, a rounded gradient, a glow, a checker circle and a texture blit
 * under one translation and scissor, then reads each element's bounds, pipeline, texture and
 * vertices back through a recording VertexConsumer.
 */
package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.texture.Icons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class WLGraphics2DTest {

    /** x, y, u, v of every vertex. */
    private static List<float[]> vertices(GuiElementRenderState element) {
        List<float[]> out = new ArrayList<>();
        element.buildVertices(new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) {
                out.add(new float[] {x, y, 0f, 0f});
                return this;
            }

            public VertexConsumer setUv(float u, float v) {
                out.getLast()[2] = u;
                out.getLast()[3] = v;
                return this;
            }

            public VertexConsumer setColor(int argb) {
                return this;
            }
        });
        return out;
    }

    @Test
    void shapesAndBlitsReachTheFrameAsVerticesWithTheirBoundsScissorAndPose() {
        GuiRenderState state = new GuiRenderState();
        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(state, 640, 360));
        g.pose().pushMatrix();
        // Every position below moves by (10, 20), and so does the scissor.
        g.pose().translate(10f, 20f);
        // The scissor 0, 0, 50, 50 is stored as 10, 20, 50, 50 once the pose applies.
        g.enableScissor(0, 0, 50, 50);
        g.fill(0f, 0f, 8f, 4f, 0xFF112233, null);
        g.fillRoundedGradient(0f, 0f, 40f, 20f, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 6f);
        g.radialGlow(20f, 20f, 5f, 0x80FFFFFF);
        g.fillCheckerCircle(20f, 20f, 5f, 1f, false);
        g.blit(Icons.SEARCH.texture(), 0f, 0f, 0f, 0f, 16f, 16f, 16, 16, 16, 16, -1);
        g.disableScissor();
        g.pose().popMatrix();

        List<GuiElementRenderState> drawn = state.strata().getFirst();
        // One element for each of the five drawing calls.
        assertEquals(5, drawn.size());
        for (GuiElementRenderState element : drawn) {
            assertEquals(new ScreenRectangle(10, 20, 50, 50), element.scissorArea());
        }
        GuiElementRenderState fill = drawn.get(0);
        assertSame(RenderPipelines.GUI, fill.pipeline());
        assertEquals(new ScreenRectangle(10, 20, 8, 4), fill.bounds());
        List<float[]> quad = vertices(fill);
        assertEquals(4, quad.size());
        // The first vertex is the top-right corner, 8 + 10 by 20, and the third is the
        // bottom-left, 10 by 4 + 20.
        assertArrayEquals(new float[] {18f, 20f}, new float[] {quad.get(0)[0], quad.get(0)[1]});
        assertArrayEquals(new float[] {10f, 24f}, new float[] {quad.get(2)[0], quad.get(2)[1]});

        // The rounded rect's bounds grow a unit each way before the scissor cuts them.
        GuiElementRenderState rounded = drawn.get(1);
        // 40 by 20 at (10, 20) becomes 41 by 21.
        assertEquals(new ScreenRectangle(10, 20, 41, 21), rounded.bounds());
        List<float[]> tiles = vertices(rounded);
        assertEquals(0, tiles.size() % 4);
        assertTrue(tiles.stream().allMatch(v -> v[0] >= 10f && v[0] <= 50f && v[1] >= 20f && v[1] <= 40f));
        // UV (-1, -1) marks the outer corner of the rounded tiles.
        assertTrue(tiles.stream().anyMatch(v -> v[0] == 10f && v[1] == 20f && v[2] == -1f && v[3] == -1f), "outer corner UV");

        List<float[]> glow = vertices(drawn.get(2));
        assertEquals(128, glow.size());
        // The first glow vertex is the centre: (20, 20) plus the translation.
        assertArrayEquals(new float[] {30f, 40f}, new float[] {glow.get(0)[0], glow.get(0)[1]});

        List<float[]> checker = vertices(drawn.get(3));
        // The centre (30, 40) less the radius 5 gives the first vertex (25, 35), with UV (-1, -1).
        assertArrayEquals(new float[] {25f, 35f, -1f, -1f}, checker.get(0));

        GuiElementRenderState blit = drawn.get(4);
        // The blit must bind the same texture view that the texture manager holds for the icon.
        assertSame(Minecraft.getInstance().getTextureManager().getTexture(Icons.SEARCH.texture()).getTextureView(),
                blit.textureSetup().texture0());
        List<float[]> blitted = vertices(blit);
        assertArrayEquals(new float[] {10f, 20f, 0f, 0f}, blitted.get(0));
        // 16 by 16 from (10, 20) ends at (26, 36), and the UVs run from 0 to 1.
        assertArrayEquals(new float[] {26f, 36f, 1f, 1f}, blitted.get(2));
        // Nothing may reach a second stratum, if one exists.
        assertNull(state.strata().size() > 1 ? state.strata().get(1).stream().findAny().orElse(null) : null);
    }
}
