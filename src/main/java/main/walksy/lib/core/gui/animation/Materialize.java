package main.walksy.lib.core.gui.animation;

import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Staggered entrance of a popover's sections: each section fades in and grows from slightly
 * smaller about its own centre, a little after the one before it.
 */
public final class Materialize {

    /** Share of the reveal each section takes; the starts spread over the rest. */
    private static final float SECTION_SPAN = 0.6F;

    /** Scale a section starts from. */
    private static final float START_SCALE = 0.94F;

    private Materialize() {
    }

    /**
     * The progress of section {@code index} of {@code count} at overall reveal {@code reveal}.
     * With 4 sections, section 0 runs over 0..0.6 and section 3 over 0.4..1.
     */
    public static float stagger(float reveal, int index, int count) {
        float start = count <= 1 ? 0F : (1F - SECTION_SPAN) * index / (count - 1);
        return Mth.clamp((reveal - start) / SECTION_SPAN, 0F, 1F);
    }

    /**
     * Pushes the section's transform, scaled about ({@code cx}, {@code cy}), and returns its
     * alpha. Every call must be paired with {@link #exit}.
     */
    public static float enter(Matrix3x2fStack pose, float t, float cx, float cy, float uiScale) {
        float eased = 1F - (1F - t) * (1F - t) * (1F - t);
        float scale = START_SCALE + (1F - START_SCALE) * eased;
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        pose.translate(-cx, -cy);
        return eased;
    }

    /** Pops the transform pushed by {@link #enter}. */
    public static void exit(Matrix3x2fStack pose) {
        pose.popMatrix();
    }
}
