package main.walksy.lib.core.render.glass.api;

import org.joml.Vector2f;

/** Fixed values shared by every glass widget. */
public final class LiquidGlassConstants {
    /** The global rim light every glass edge catches. */
    public static final RimLight RIM_LIGHT = new RimLight();

    private LiquidGlassConstants() {
    }

    public static final class RimLight {
        private RimLight() {
        }

        /** The direction the light comes from. */
        public Vector2f direction() {
            throw new UnsupportedOperationException("TODO");
        }

        /** RGB. */
        public int color() {
            throw new UnsupportedOperationException("TODO");
        }

        public float intensity() {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
