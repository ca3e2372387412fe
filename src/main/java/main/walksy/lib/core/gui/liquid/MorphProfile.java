package main.walksy.lib.core.gui.liquid;

import net.minecraft.util.Mth;

/**
 * Tuning for a liquid morph transition. The field defaults are the "apple" feel; the named
 * presets re-tune a fresh copy of them.
 *
 * <p>All fields are plain mutables. The fluent setters return {@code this}; some of them clamp
 * the value they are given.
 */
public final class MorphProfile {

    /**
     * Roundness overshoot amplitude during the grow (0 = clean growth, no swell).
     */
    public float roundnessSwell = 1.0F;
    /**
     * Progress fraction where the squircle exponent starts settling toward rounded.
     */
    public float roundSetAt = 0.62F;
    /**
     * Ticks the roundness settle glides across once started.
     */
    public float roundSetTicks = 4.0F;

    /**
     * Residue box alpha on open (0 = no residue).
     */
    public float anchorResidue = 0.65F;
    /**
     * Max bridge goo thickness for wide open gaps.
     */
    public float bridge = 0.5F;

    /**
     * Speed multiplier of the close.
     */
    public float closeSpeed = 1.0F;

    /**
     * Swell pulse length in ticks.
     */
    public float swellTicks = 1.2F;
    /**
     * Strength of the swell pulse.
     */
    public float swellFactor = 2.0F;
    /**
     * Bias of the swell pulse.
     */
    public float swellBias = 0.25F;
    /**
     * Spring frequency of the swell.
     */
    public float swellOmega = 1.3F;
    /**
     * Spring damping of the swell.
     */
    public float swellZeta = 0.95F;

    /**
     * Morph spring along a traveling axis (flight).
     */
    public float flightOmegaX = 1.0F, flightZetaX = 0.78F;
    /**
     * Morph spring along the other axis (flight).
     */
    public float flightOmegaY = 0.86F, flightZetaY = 0.68F;

    /**
     * Morph spring along the traveling axis (collapse).
     */
    public float collapseOmegaX = 1.05F, collapseZetaX = 0.74F;
    /**
     * Morph spring along the other axis (collapse).
     */
    public float collapseOmegaY = 0.92F, collapseZetaY = 0.66F;
    /**
     * Collapse length in ticks.
     */
    public float collapseTicks = 2.4F;

    /**
     * Final dot-contraction spring.
     */
    public float contractOmega = 1.0F;
    /**
     * Damping of the contraction spring, paired with contractOmega above.
     */
    public float contractZeta = 0.95F;

    /**
     * Overshoot as a fraction of the morph.
     */
    public float overshootFraction = 0.08F;
    /**
     * Upper bound on the overshoot.
     */
    public float overshootMax = 8.0F;


    /**
     * Proximity goo leaked along the velocity axis at speed.
     */
    public float meltGain = 0.04F;
    /**
     * Max proximity leak width per axis.
     */
    public float meltCap = 0.045F;

    /**
     * Content reveal progress window (grow), 0..1 of the morph.
     */
    public float contentRevealStart = 0.35F;
    /**
     * End of the reveal window. With the defaults the content reveals across 0.35 to 0.75, so 0.4
     * of the morph. Nothing keeps this above contentRevealStart.
     */
    public float contentRevealFull = 0.75F;
    /**
     * Content alpha fade window in ticks (grow).
     */
    public float contentAlphaTicks = 4.0F;
    /**
     * Max blur during the grow.
     */
    public float contentBlur = 0.0F;

    /**
     * Strength of the flash on close (0 = off).
     */
    public float closeFlash = 0.0F;
    /**
     * Length of the close flash in ticks.
     */
    public float closeFlashTicks = 3.0F;

    /**
     * Glow strength on open (0 = none).
     */
    public float openGlow = 1.0F;

    /**
     * The default feel — a fresh copy of the field defaults.
     */
    public static MorphProfile apple() {
        // Each call builds a new instance, so a caller may mutate its result without touching
        // other users of the preset.
        return new MorphProfile();
    }

    /**
     * Rounds late and slowly, with a stronger residue.
     */
    public static MorphProfile blobby() {
        // Presets start from the field defaults. Every field not set here keeps its apple value.
        MorphProfile p = new MorphProfile();
        // 1.0 is the top of the range the roundSetAt setter allows.
        p.roundSetAt = 1.0F;        // rounds only at the end of the morph
        p.roundSetTicks = 5.5F;     // slow, gentle settle into the rounded form
        p.anchorResidue = 0.75F;    // stronger origin residue
        return p;
    }

    /**
     * No roundness swell, a weaker residue and a thinner bridge.
     */
    public static MorphProfile crisp() {
        MorphProfile p = new MorphProfile();
        p.roundnessSwell = 0.0F;
        p.anchorResidue = 0.35F;
        p.bridge = 0.3F;
        return p;
    }

    /**
     * A clean panel slide with no liquid behavior.
     */
    public static MorphProfile dropdown() {
        // Only the liquid extras are zeroed here. The flight, collapse and contract springs still
        // run with the apple tuning.
        MorphProfile p = new MorphProfile();
        p.roundnessSwell = 0.0F;    // no radius spring
        p.anchorResidue = 0.0F;     // no residue box left behind
        p.bridge = 0.0F;            // no goo gap-fill
        return p;
    }

    // ---------------------------------------------------------- fluent builder

    // Fields are public; these setters return `this` so a profile reads as one
    // chained expression.

    public MorphProfile roundnessSwell(float v) {
        // Clamped to 0..1, so 1.5 is stored as 1.0. Writing the public field directly skips this
        // clamp.
        this.roundnessSwell = Mth.clamp(v, 0.0F, 1.0F);
        return this;
    }

    public MorphProfile roundSetAt(float v) {
        this.roundSetAt = Mth.clamp(v, 0.0F, 1.0F);
        return this;
    }

    public MorphProfile roundSetTicks(float v) {
        // Floored at 0.01 so the settle never spans zero or negative ticks; 0 becomes 0.01.
        this.roundSetTicks = Math.max(0.01F, v);
        return this;
    }

    public MorphProfile anchorResidue(float v) {
        this.anchorResidue = Mth.clamp(v, 0.0F, 1.0F);
        return this;
    }

    public MorphProfile bridge(float v) {
        // Only a lower bound applies here; any non-negative thickness is kept.
        this.bridge = Math.max(0.0F, v);
        return this;
    }

    public MorphProfile closeSpeed(float v) {
        // Floored at 0.1 so the close speed can never be zero or negative; 0 becomes 0.1.
        this.closeSpeed = Math.max(0.1F, v);
        return this;
    }

    public MorphProfile swellTicks(float v) {
        // From here on the setters store the value exactly as given, with no clamp.
        this.swellTicks = v;
        return this;
    }

    public MorphProfile swellFactor(float v) {
        this.swellFactor = v;
        return this;
    }

    public MorphProfile swellBias(float v) {
        this.swellBias = v;
        return this;
    }

    public MorphProfile swellOmega(float v) {
        this.swellOmega = v;
        return this;
    }

    public MorphProfile swellZeta(float v) {
        this.swellZeta = v;
        return this;
    }

    public MorphProfile flightOmegaX(float v) {
        this.flightOmegaX = v;
        return this;
    }

    public MorphProfile flightZetaX(float v) {
        this.flightZetaX = v;
        return this;
    }

    public MorphProfile flightOmegaY(float v) {
        this.flightOmegaY = v;
        return this;
    }

    public MorphProfile flightZetaY(float v) {
        this.flightZetaY = v;
        return this;
    }

    public MorphProfile collapseOmegaX(float v) {
        this.collapseOmegaX = v;
        return this;
    }

    public MorphProfile collapseZetaX(float v) {
        this.collapseZetaX = v;
        return this;
    }

    public MorphProfile collapseOmegaY(float v) {
        this.collapseOmegaY = v;
        return this;
    }

    public MorphProfile collapseZetaY(float v) {
        this.collapseZetaY = v;
        return this;
    }

    public MorphProfile collapseTicks(float v) {
        this.collapseTicks = v;
        return this;
    }

    public MorphProfile contractOmega(float v) {
        this.contractOmega = v;
        return this;
    }

    public MorphProfile contractZeta(float v) {
        this.contractZeta = v;
        return this;
    }

    public MorphProfile overshootFraction(float v) {
        this.overshootFraction = v;
        return this;
    }

    public MorphProfile overshootMax(float v) {
        this.overshootMax = v;
        return this;
    }

    public MorphProfile meltGain(float v) {
        this.meltGain = v;
        return this;
    }

    public MorphProfile meltCap(float v) {
        this.meltCap = v;
        return this;
    }

    public MorphProfile contentRevealStart(float v) {
        this.contentRevealStart = v;
        return this;
    }

    public MorphProfile contentRevealFull(float v) {
        this.contentRevealFull = v;
        return this;
    }

    public MorphProfile contentAlphaTicks(float v) {
        this.contentAlphaTicks = v;
        return this;
    }

    public MorphProfile contentBlur(float v) {
        this.contentBlur = v;
        return this;
    }

    public MorphProfile closeFlash(float v) {
        this.closeFlash = v;
        return this;
    }

    public MorphProfile closeFlashTicks(float v) {
        this.closeFlashTicks = v;
        return this;
    }

    public MorphProfile openGlow(float v) {
        this.openGlow = v;
        return this;
    }

    /**
     * Copies every field one by one. A new field must be added here as well, or copies silently
     * fall back to its default.
     */
    public MorphProfile copy() {
        MorphProfile c = new MorphProfile();
        c.roundnessSwell = roundnessSwell;
        c.roundSetAt = roundSetAt;
        c.roundSetTicks = roundSetTicks;
        c.anchorResidue = anchorResidue;
        c.bridge = bridge;
        c.closeSpeed = closeSpeed;
        c.swellTicks = swellTicks;
        c.swellFactor = swellFactor;
        c.swellBias = swellBias;
        c.swellOmega = swellOmega;
        c.swellZeta = swellZeta;
        c.flightOmegaX = flightOmegaX;
        c.flightZetaX = flightZetaX;
        c.flightOmegaY = flightOmegaY;
        c.flightZetaY = flightZetaY;
        c.collapseOmegaX = collapseOmegaX;
        c.collapseZetaX = collapseZetaX;
        c.collapseOmegaY = collapseOmegaY;
        c.collapseZetaY = collapseZetaY;
        c.collapseTicks = collapseTicks;
        c.contractOmega = contractOmega;
        c.contractZeta = contractZeta;
        c.overshootFraction = overshootFraction;
        c.overshootMax = overshootMax;
        c.meltGain = meltGain;
        c.meltCap = meltCap;
        c.contentRevealStart = contentRevealStart;
        c.contentRevealFull = contentRevealFull;
        c.contentAlphaTicks = contentAlphaTicks;
        c.contentBlur = contentBlur;
        c.closeFlash = closeFlash;
        c.closeFlashTicks = closeFlashTicks;
        c.openGlow = openGlow;
        return c;
    }
}
