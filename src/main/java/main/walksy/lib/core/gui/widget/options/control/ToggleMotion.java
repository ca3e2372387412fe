/*
 * Holds the tuning numbers for a toggle's animation as public mutable fields, with chainable
 * setters that return the same instance. ToggleControl reads pressOutset, trackFlip,
 * trackColorSpeed and pressTrackDim directly and hands the whole object to its knob. A weak map
 * links arbitrary key objects to instances, and lookups fall back to the shared DEFAULT. DEFAULT
 * is a single mutable instance, so changing its fields affects every control that uses it.
 */
package main.walksy.lib.core.gui.widget.options.control;

public final class ToggleMotion {

    public static final ToggleMotion DEFAULT = new ToggleMotion();

    /**
     * Weak keys let an assignment disappear once its key object is no longer reachable elsewhere.
     */
    private static final java.util.Map<Object, ToggleMotion> ASSIGNED = new java.util.WeakHashMap<>();

    /**
     * Added to both sides of the track height to give the pressed knob height; the default is 20
     * px at scale 1.
     */
    public float pressOutset = 3.5f;
    public float pressWidthRatio = 0f;
    public float pressShift = 0f;
    public float materialIn = 40f;
    public float materialOut = 12f;
    public float sizeStiffness = 400f;
    public float sizeDamping = 20f;
    public float sizeFollow = 40f;
    /** When true, release uses {@link #releaseStiffness}/{@link #releaseDamping}. Off by default. */
    public boolean springRelease = false;
    public float releaseStiffness = 400f;
    public float releaseDamping = 26f;
    /** Spring on travel position during a live drag. */
    public float dragStiffness = 300f;
    public float dragDamping = 34.6f;
    public float settleStiffness = 120f;
    public float settleDamping = 15f;
    /** Knob vertical stretch per horizontal velocity. */
    public float stretchPerVelocity = 0.035f;
    public float maxStretch = 4.0f;
    public float stretchStiffness = 150f;
    public float stretchDamping = 9f;
    public float minHeightScale = 0.8f;
    public float releaseFrost = 0f;
    public float lensTint = 0f;
    public float lensRefraction = 1f;
    public float lensRim = 1f;
    /**
     * Knob position at or above this turns the track tint on, and at or below 1 minus this turns
     * it off.
     */
    public float trackFlip = 0.98f;
    /**
     * Rate passed to MathUtils.approach when easing the track tint toward on or off.
     */
    public float trackColorSpeed = 14f;
    /**
     * Fraction of track opacity removed at full knob press; 0 leaves the track undimmed.
     */
    public float pressTrackDim = 0f;

    public static ToggleMotion create() { return new ToggleMotion(); }

    public static void assign(Object key, ToggleMotion m) { ASSIGNED.put(key, m); }

    public static ToggleMotion of(Object key) {
        // A null key skips the lookup and always yields DEFAULT.
        ToggleMotion m = key == null ? null : ASSIGNED.get(key);
        return m != null ? m : DEFAULT;
    }

    public ToggleMotion pressOutset(float v) { this.pressOutset = v; return this; }
    public ToggleMotion pressWidthRatio(float v) { this.pressWidthRatio = v; return this; }
    public ToggleMotion pressShift(float v) { this.pressShift = v; return this; }
    public ToggleMotion material(float in, float out) { this.materialIn = in; this.materialOut = out; return this; }
    public ToggleMotion sizeSpring(float k, float d) { this.sizeStiffness = k; this.sizeDamping = d; return this; }
    public ToggleMotion sizeFollow(float v) { this.sizeFollow = v; return this; }
    /**
     * Only this setter turns springRelease on; setting the two release fields directly leaves it
     * false.
     */
    public ToggleMotion releaseSpring(float k, float d) { this.springRelease = true; this.releaseStiffness = k; this.releaseDamping = d; return this; }
    public ToggleMotion dragSpring(float k, float d) { this.dragStiffness = k; this.dragDamping = d; return this; }
    public ToggleMotion settleSpring(float k, float d) { this.settleStiffness = k; this.settleDamping = d; return this; }
    /**
     * Sets the velocity-to-stretch factor, its cap, and the stretch spring's stiffness and damping
     * together.
     */
    public ToggleMotion stretch(float perVel, float max, float k, float d) {
        this.stretchPerVelocity = perVel; this.maxStretch = max;
        this.stretchStiffness = k; this.stretchDamping = d; return this;
    }
    public ToggleMotion minHeightScale(float v) { this.minHeightScale = v; return this; }
    public ToggleMotion releaseFrost(float v) { this.releaseFrost = v; return this; }
    public ToggleMotion lensTint(float v) { this.lensTint = v; return this; }
    public ToggleMotion lensRefraction(float v) { this.lensRefraction = v; return this; }
    public ToggleMotion lensRim(float v) { this.lensRim = v; return this; }
    public ToggleMotion trackFlip(float v) { this.trackFlip = v; return this; }
    public ToggleMotion trackColorSpeed(float v) { this.trackColorSpeed = v; return this; }
    public ToggleMotion pressTrackDim(float v) { this.pressTrackDim = v; return this; }
}
