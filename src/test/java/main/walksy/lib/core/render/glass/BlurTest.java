/*
 * Checks the liquid glass blur pyramid by recording GPU draws. draws() compares the device's draw
 * count before and after a body and returns only the new draws, and assertKernel reads the Config
 * block each draw binds. A wide radius must downsample first, then run separate X and Y passes
 * whose scissors cover the region at that level. A repeated request must draw nothing, and a tiny
 * radius must use one 2D pass at full size.
 */
package main.walksy.lib.core.render.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.junit.jupiter.api.Test;

class BlurTest {
    private static final GpuDevice DEVICE = RenderSystem.getDevice();

    /** Draws made by {@code body}. */
    private static List<GpuDevice.Draw> draws(Runnable body) {
        int before = DEVICE.drawCount();
        body.run();
        return DEVICE.lastDraws(DEVICE.drawCount() - before);
    }

    /** Header {dirX, dirY, side taps, 2D} and whether the mirrored tap weights sum to one. */
    private static void assertKernel(GpuDevice.Draw draw, float dirX, float dirY, int taps, float twoD) {
        // Config holds a header vec4, then one 16-byte entry per tap, with the weight at +0 and
        // the offset at +4; entry 0, at byte 16, is the centre tap.
        ByteBuffer config = ((GpuBufferSlice) draw.bindings().get("Config")).contents();
        assertEquals(List.of(dirX, dirY, (float) taps, twoD),
                List.of(config.getFloat(0), config.getFloat(4), config.getFloat(8), config.getFloat(12)));
        float sum = config.getFloat(16);
        for (int t = 1; t <= taps; t++) {
            // Side weights count twice, once per mirrored side; with 10 taps, the centre plus 2
            // times ten weights must total 1.
            sum += 2f * config.getFloat(16 + 16 * t);
            // Each linear tap sits between the two texels it merges.
            float offset = config.getFloat(16 + 16 * t + 4);
            // Tap t merges texels 2t-1 and 2t, so e.g. tap 1 must sit between 1 and 2.
            assertTrue(offset >= 2 * t - 1 && offset <= 2 * t, "tap " + t + " at " + offset);
        }
        assertEquals(1f, sum, 1e-4f);
        // The weight slot just past the last tap must be zero.
        assertEquals(0f, config.getFloat(16 + 16 * (taps + 1)));
    }

    @Test
    void blursRunDownThePyramidWithNormalisedKernelsInsideTheirRegionsAndAreReused() {
        LiquidGlassPrecomputeRuntime runtime = new LiquidGlassPrecomputeRuntime();
        WLTexture scene = WLRenderSystem.colorTexture("scene", 1280, 720);
        int[] region = {100, 200, 300, 100};
        // Radius 80 halves twice to 20: two downsamples, then X and Y passes of 10 taps at level 2.
        List<GpuDevice.Draw> wide = draws(() -> runtime.buildBlurs(scene, List.of(80), region));
        assertEquals(4, wide.size());
        // 640 and then 320 are the two halvings of 1280, and the X and Y passes stay at the
        // level-2 width.
        assertEquals(List.of(640, 320, 320, 320), wide.stream().map(d -> d.target().getWidth(0)).toList());
        // A downsample has no direction and no side taps, so its centre weight alone must be 1.
        assertKernel(wide.get(0), 0f, 0f, 0, 0f);
        assertKernel(wide.get(2), 1f, 0f, 10, 0f);
        assertKernel(wide.get(3), 0f, 1f, 10, 0f);
        for (int i = 0; i < 4; i++) {
            int level = i == 0 ? 1 : 2;
            int[] s = wide.get(i).scissor();
            // Each scissor stays inside the target at its level (1280 >> 2 = 320) and covers the
            // scaled region; e.g. at level 2, x 100..400 becomes 25..100.
            assertTrue(s[0] >= 0 && s[1] >= 0 && s[0] + s[2] <= 1280 >> level && s[1] + s[3] <= 720 >> level);
            assertTrue(s[0] <= region[0] >> level && s[0] + s[2] >= (region[0] + region[2]) >> level);
            assertTrue(s[1] <= region[1] >> level && s[1] + s[3] >= (region[1] + region[3]) >> level);
        }
        // The kept result for a radius is the level-2 texture.
        assertEquals(320, runtime.getBlurredViewForRadius(80).width());
        // The same radius, scene and region a second time costs no draws, because the earlier blur
        // is reused.
        assertEquals(0, draws(() -> runtime.buildBlurs(scene, List.of(80), region)).size());

        // Radius 2 needs one tap a side: a single 2D pass at full resolution.
        List<GpuDevice.Draw> small = draws(() -> runtime.buildBlurs(scene, List.of(2), region));
        assertEquals(1, small.size());
        // The header marks 2D with one side tap and no direction.
        assertKernel(small.getFirst(), 0f, 0f, 1, 1f);
        assertEquals(1280, small.getFirst().target().getWidth(0));
    }
}
