/*
 * Checks the render math: snapping GUI coordinates to whole device pixels through a pose,
 * converting scissors to bottom-up device rects, and how ContentStretch moves content and restores
 * its current value.
 */
package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import main.walksy.lib.core.render.element.WLRect;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.junit.jupiter.api.Test;

class RenderMathTest {

    @Test
    void snappingLandsOnWholeDevicePixelsThroughThePoseAndScissorsCountFromTheBottom() {
        // The stand-in window is 1280x720 at GUI scale 3.
        Matrix3x2f pose = new Matrix3x2f().translate(0.5f, 0.25f).scale(2f);
        float x = DevicePixels.snapX(1.1f, pose);
        // At GUI scale 3 the device x is (2x + 0.5) * 3, and it must be a whole number.
        assertEquals(Math.round((2f * x + 0.5f) * 3f), (2f * x + 0.5f) * 3f, 1e-4f);
        assertEquals(1.1f, x, 1f / 6f);
        float y = DevicePixels.snapY(1.1f, pose);
        assertEquals(Math.round((2f * y + 0.25f) * 3f), (2f * y + 0.25f) * 3f, 1e-4f);
        for (float edge : DevicePixels.snapEdgesX(0.3f, 1.7f, 4, pose)) {
            assertEquals(Math.round((2f * edge + 0.5f) * 3f), (2f * edge + 0.5f) * 3f, 1e-4f);
        }
        // A tiny size rises to one device pixel, a third of a GUI unit at scale 3.
        assertEquals(1f / 3f, DevicePixels.snapSizeX(0.01f), 1e-6f);
        assertFalse(DevicePixels.isAxisAligned(new Matrix3x2f().rotate(0.3f)));

        // {1, 2, 3, 4} scaled by 3 is x 3, y 6, width 9, height 12; counted from the bottom of 720
        // rows its y is 720 - 6 - 12 = 702.
        assertArrayEquals(new int[] {3, 720 - 18, 9, 12}, DevicePixels.scissorToRenderPass(new WLRect(1, 2, 3, 4), 720));
        // A zero-width rect yields no scissor.
        assertNull(DevicePixels.scissorToRenderPass(new WLRect(1, 2, 0, 4), 720));
    }

    @Test
    void contentFollowsTheStretchedGlassAndTheStretchEndsWithItsBody() {
        // A 100-wide rect at x 10 under a pose moved 5 right, pulled 10 to the right, unscaled.
        ContentStretch stretch = ContentStretch.of(new Matrix3x2f().translate(5f, 0f), 10f, 0f, 100f, 20f, 10f, 0f, 1f);
        // The rect spans 15 to 115 after the pose: the left edge stays, the right edge moves the
        // full 10 to 125, and the middle at 65 moves half of it to 70.
        assertEquals(15f, stretch.apply(new Vector2f(15f, 10f)).x, 1e-4f);
        assertEquals(125f, stretch.apply(new Vector2f(115f, 10f)).x, 1e-4f);
        assertEquals(70f, stretch.apply(new Vector2f(65f, 10f)).x, 1e-4f);
        assertEquals(10f, stretch.apply(new Vector2f(65f, 10f)).y, 1e-4f);
        // The press scale grows the content about the rect's centre.
        ContentStretch pressed = ContentStretch.of(new Matrix3x2f(), 0f, 0f, 100f, 20f, 0f, 0f, 1.1f);
        // With scale 1.1 about the centre at 50, x 0 becomes 50 - 55 = -5.
        assertEquals(-5f, pressed.apply(new Vector2f(0f, 10f)).x, 1e-4f);

        // The body throws, and current must still be cleared afterwards.
        assertThrows(IllegalStateException.class, () -> ContentStretch.run(stretch, () -> {
            assertEquals(stretch, ContentStretch.current());
            throw new IllegalStateException();
        }));
        assertNull(ContentStretch.current());
    }
}
