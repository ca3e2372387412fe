package main.walksy.lib.core.render.glass.api;

import org.joml.Vector2f;

/** Fixed values shared by every glass widget. */
public final class LiquidGlassConstants {
    /** The global rim light every glass edge catches. */
    public static final RimLight RIM_LIGHT = new RimLight();

    private LiquidGlassConstants() {
    }

    public static final class RimLight {
        // From the upper left, in the shader's bottom-up device space.
        private static final float DIRECTION_X = -0.6f;
        private static final float DIRECTION_Y = 0.8f;
        private static final int COLOR = 0xFFFFFF;
        private static final float INTENSITY = 1.0f;

        private RimLight() {
        }

        /** The direction the light comes from; a fresh vector each call. */
        public Vector2f direction() {
            return new Vector2f(DIRECTION_X, DIRECTION_Y);
        }

        /** RGB. */
        public int color() {
            return COLOR;
        }

        public float intensity() {
            return INTENSITY;
        }
    }
}
