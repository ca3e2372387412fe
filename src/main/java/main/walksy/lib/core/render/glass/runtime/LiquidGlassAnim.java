package main.walksy.lib.core.render.glass.runtime;

/**
 * The global glass animation state and the default values of every glass parameter a
 * {@link main.walksy.lib.core.render.glass.api.GlassStyle} leaves unset. A debug step of 1.5 or
 * less turns off the compositing shortcuts (scissors, fast interiors, the HUD layer).
 */
public final class LiquidGlassAnim {

    /** Advances the animation by {@code dtSeconds}; called once per frame. */
    public void update(double dtSeconds) {
        throw new UnsupportedOperationException("TODO");
    }

    public float debugStep() { throw new UnsupportedOperationException("TODO"); }

    public float pixelatedGridSize() { throw new UnsupportedOperationException("TODO"); }

    public float hoverScalePx() { throw new UnsupportedOperationException("TODO"); }

    public float focusScalePx() { throw new UnsupportedOperationException("TODO"); }

    public float focusBorderWidthPx() { throw new UnsupportedOperationException("TODO"); }

    public float focusBorderIntensity() { throw new UnsupportedOperationException("TODO"); }

    public float focusBorderSpeed() { throw new UnsupportedOperationException("TODO"); }

    public float shadowExpand() { throw new UnsupportedOperationException("TODO"); }

    public float shadowFactor() { throw new UnsupportedOperationException("TODO"); }

    public float shadowOffsetX() { throw new UnsupportedOperationException("TODO"); }

    public float shadowOffsetY() { throw new UnsupportedOperationException("TODO"); }

    public float tintAlpha() { throw new UnsupportedOperationException("TODO"); }

    public float smoothing() { throw new UnsupportedOperationException("TODO"); }

    public int blurRadiusInt() { throw new UnsupportedOperationException("TODO"); }

    public float refStrength() { throw new UnsupportedOperationException("TODO"); }

    public float refThickness() { throw new UnsupportedOperationException("TODO"); }

    public float refFactor() { throw new UnsupportedOperationException("TODO"); }

    public float refDispersion() { throw new UnsupportedOperationException("TODO"); }

    public float refFresnelRange() { throw new UnsupportedOperationException("TODO"); }

    public float refFresnelHardness() { throw new UnsupportedOperationException("TODO"); }

    public float refFresnelFactor() { throw new UnsupportedOperationException("TODO"); }

    public float glareRange() { throw new UnsupportedOperationException("TODO"); }

    public float glareHardness() { throw new UnsupportedOperationException("TODO"); }

    public float glareConvergence() { throw new UnsupportedOperationException("TODO"); }

    public float glareOppositeFactor() { throw new UnsupportedOperationException("TODO"); }

    public float glareFactor() { throw new UnsupportedOperationException("TODO"); }

    public float glareAngleRad() { throw new UnsupportedOperationException("TODO"); }
}
