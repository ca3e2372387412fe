package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.DevicePixels;

/**
 * Eases a scroll offset toward its target, gliding as long as the Appearance page's scroll
 * smoothness asks for.
 */
public final class ScrollGlide {

    /** Closer than this, the offset lands on the target. */
    private static final float SETTLE = 0.01F;

    /**
     * The offset one frame further toward {@code target}: an exponential approach at
     * {@code speed} per second, adjusted by the scroll smoothness setting. A smoothness of 0
     * jumps straight to the target.
     */
    public float step(float current, float target, float speed, float dtSeconds) {
        float rate = WalksyLib.getInstance().getAppearancePage().scrollGlideSpeed(speed);
        if (rate <= 0F || Math.abs(target - current) <= SETTLE) {
            return target;
        }
        return current + (target - current) * (1F - (float) Math.exp(-rate * dtSeconds));
    }

    /**
     * The offset rows are drawn at: {@code scroll} snapped to whole device pixels, so text does
     * not shimmer while it glides.
     */
    public static float shown(float scroll) {
        float perLogical = DevicePixels.perLogicalY();
        return Math.round(scroll * perLogical) / perLogical;
    }
}
