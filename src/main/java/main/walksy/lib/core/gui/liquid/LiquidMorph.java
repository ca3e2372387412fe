package main.walksy.lib.core.gui.liquid;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * A liquid morph between an anchor rect and a panel rect, driven by one spring per edge plus one
 * for the corner radius.
 *
 * <p>
 * Each frame the shape is drawn as a union of metaball blobs: the body rect, an anchor-sized
 * residue trailing near the anchor, and a bridging circle between anchor and panel. The extra
 * blobs merge into the body by gap distance and fade away at rest.
 *
 * <p>
 * A springy open first swells the anchor toward the panel for the profile's swell time, then
 * releases the edges onto the flight springs. A springy close first collapses to the swollen
 * anchor (when the shape is larger than it) and then contracts onto the anchor itself. Without
 * springs the edges unfold critically damped, with the leading vertical edge less damped.
 */
public final class LiquidMorph {

	/**
	 * Ids come from this counter in creation order; each one feeds the fade keys built in emit.
	 */
	private static long NEXT_ID = 1L;

	/** Largest integration substep, in ticks. */
	private static final float MAX_STEP = 0.25f;

	/** Largest per-frame delta fed to the springs, in ticks. */
	private static final float MAX_FRAME_TICKS = 1.5f;

	/** How far the swollen anchor may lean toward the panel, in anchor major axes. */
	private static final float SWELL_REACH = 1.0f;

	/** Critically damped edge springs. */
	private static final float DAMPED_OMEGA = 0.95f, DAMPED_ZETA = 1.0f;

	/** The leading vertical edge of a non-springy unfold, slightly underdamped. */
	private static final float UNFOLD_LEAD_OMEGA = 0.95f, UNFOLD_LEAD_ZETA = 0.62f;

	/** Stiffness of the corner radius spring. */
	private static final float RADIUS_OMEGA = 0.9f;

	/** Share of progress over which the roundness swell fades in while closing. */
	private static final float ROUND_LAND_SPAN = 0.30f;

	/** The roundness swell is capped at this multiple of the larger of the anchor and panel radii. */
	private static final float ROUND_CAP = 4.0f;

	/** The resting metaball smoothing. */
	private static final float REST_SMOOTHING = 0.003f;

	/** Melt ceiling as a share of the anchor size relative to the GUI height. */
	private static final float MELT_ANCHOR_CAP = 0.9f;

	/** Smallest anchor size, in GUI units, used for the melt ceiling. */
	private static final float MELT_MIN_PX = 12f;

	/** Share of the total travel used to normalize the edge speed for the melt. */
	private static final float MELT_TRAVEL_SHARE = 0.25f;

	/** The bridge's size cap, in anchor minor axes. */
	private static final float BRIDGE_ANCHOR_CAP = 4.0f;

	/** Merge scale floor in anchor sizes. */
	private static final float MERGE_MIN_ANCHOR = 0.6f;

	/** The gap (in merge scales) below which two pieces read as one body. */
	private static final float MERGE_FULL = 0.15f;

	/** The gap (in merge scales) above which pieces read as separate drops. */
	private static final float MERGE_GONE = 0.4f;

	/** While closing, the residue fades over at most this share of progress. */
	private static final float CLOSE_FILL_SPAN = 0.45f;

	/** While closing, the residue fill climbs back to full over this many ticks. */
	private static final float CLOSE_FILL_TICKS = 3.0f;

	/** Smallest overshoot cap of an edge spring. */
	private static final float OVERSHOOT_MIN = 1.5f;

	/**
	 * emit keys blob i as id * 64 + i. compute yields at most three blobs, so keys of different
	 * morphs never collide.
	 */
	private final long id = NEXT_ID++;

	/**
	 * x0/x1 are the left/right edges and y0/y1 the top/bottom edges, in GUI units; radius is the
	 * corner radius.
	 */
	private final Spring x0 = new Spring(), y0 = new Spring(), x1 = new Spring(), y1 = new Spring(), radius = new Spring();

	private LiquidRect anchor, panel;
	private boolean closing;

	/** Open swell: the edges head for the swollen anchor until the profile's swell time has passed. */
	private boolean swelling;
	private float swellClock;

	/** Whether the edges ride the profile's swell, flight and collapse springs rather than the damped unfold. */
	private boolean springy;
	/** Second close phase: the edges head for the anchor itself rather than the swollen anchor. */
	private boolean contracting;
	/** Ticks spent in the collapse phase of a springy close. */
	private float collapseClock;
	private float roundness;
	/** While closing, the upper limit of the residue scale, refilled over {@link #CLOSE_FILL_TICKS}. */
	private float fill;
	private MorphProfile profile = MorphProfile.apple();
	private boolean bridged = true;

	/** A damped spring whose drawn position softly caps overshoot past its target. */
	private static final class Spring {

		/**
		 * With dir 0, or cap left at Float.MAX_VALUE before the first aim, shown() returns x
		 * unchanged.
		 */
		float x, v, target, omega, zeta, dir, cap = Float.MAX_VALUE;

		void configure(float omega, float zeta) {
			this.omega = omega;
			this.zeta = zeta;
		}

		void reset(float at) {
			x = at;
			v = 0;
			target = at;
			dir = 0;
		}

		/** Retargets from the drawn position, keeping the velocity. */
		void aim(float target, float cap) {
			// Folding the capped overshoot into x keeps the drawn edge from jumping, since shown()
			// is recomputed against the new target and dir.
			x = shown();
			this.target = target;
			// The 1.5 floor keeps the tanh divisor in shown() away from zero.
			this.cap = Math.max(OVERSHOOT_MIN, cap);
			float d = target - x;
			// Moves under half a unit get no direction, so their overshoot is drawn raw.
			dir = Math.abs(d) < 0.5f ? 0 : Math.signum(d);
		}

		void step(float dt) {
			// Semi-implicit Euler: velocity first, then position with the new velocity. At omega
			// 0.95 and zeta 1, k = 0.9025 and c = 1.9.
			float k = omega * omega, c = 2 * zeta * omega;
			v += (k * (target - x) - c * v) * dt;
			x += v * dt;
		}

		boolean settled(float eps) {
			return Math.abs(target - x) < eps && Math.abs(v) < eps;
		}

		void snap() {
			x = target;
			v = 0;
		}

		/** The drawn position: the raw state while approaching, a tanh-limited overshoot past the target. */
		float shown() {
			if (dir == 0) return x;
			float past = (x - target) * dir;
			if (past <= 0) return x;
			// Past the target the drawn offset approaches but never reaches cap. With cap 4 and
			// past 4, it draws 4 * tanh(1) ≈ 3.05.
			return target + dir * cap * (float) Math.tanh(past / cap);
		}

	}

	/** Swaps the motion profile; {@code null} restores the default. */
	public LiquidMorph profile(MorphProfile p) { profile = p == null ? MorphProfile.apple() : p; return this; }

	public MorphProfile profile() { return profile; }

	/** Allows or refuses the bridging blob between anchor and panel. */
	public LiquidMorph bridged(boolean b) { bridged = b; return this; }

	/**
	 * Starts a fresh morph from the anchor. A springy open first swells the anchor toward the
	 * panel; otherwise the edges unfold straight to the panel.
	 */
	public void open(LiquidRect from, LiquidRect to, boolean springy) {
		anchor = from;
		panel = to;
		closing = false;
		contracting = false;
		roundness = 1;
		fill = 0;
		x0.reset(from.x());
		y0.reset(from.y());
		x1.reset(from.x() + from.w());
		y1.reset(from.y() + from.h());
		radius.reset(from.clampedRadius());
		radius.configure(RADIUS_OMEGA, DAMPED_ZETA);

		// The Minecraft style never uses the springy motion.
		this.springy = springy && !UiStyle.minecraft();
		if (this.springy) {
			swelling = true;
			swellClock = 0;
			configureAll(profile.swellOmega, profile.swellZeta, profile.swellOmega, profile.swellZeta);
			// update() calls release() once swellClock reaches the profile's swellTicks.
			targetRect(swollenAnchor());
		} else {
			swelling = false;
			configureUnfold();
			targetRect(panel);
		}
	}

	/** Places the morph at rest on the panel, without motion. */
	public void settleOpen(LiquidRect from, LiquidRect to) {
		settle(from, to, to);
		closing = false;
		contracting = false;
		// Roundness 0 means square corners at rest on the panel; settleClosed uses 1.
		roundness = 0;
	}

	/** Places the morph at rest on the anchor, fully closed, without motion. */
	public void settleClosed(LiquidRect at, LiquidRect panel) {
		settle(at, panel, at);
		closing = true;
		contracting = true;
		roundness = 1;
	}

	private void settle(LiquidRect from, LiquidRect resting, LiquidRect at) {
		anchor = from;
		panel = resting;
		swelling = false;
		// Springiness comes from the style alone here, not from any earlier open() argument.
		springy = !UiStyle.minecraft();
		radius.configure(RADIUS_OMEGA, DAMPED_ZETA);
		configureUnfold();
		x0.reset(at.x());
		y0.reset(at.y());
		x1.reset(at.x() + at.w());
		y1.reset(at.y() + at.h());
		radius.reset(at.clampedRadius());
	}

	/** Heads back to the panel from wherever the morph currently is. */
	public void reopen() {
		// No-op until open or a settle has set both rects.
		if (anchor == null || panel == null) return;
		closing = false;
		contracting = false;
		swelling = false;
		radius.configure(RADIUS_OMEGA, DAMPED_ZETA);
		// Reopening skips the swell and goes straight onto the flight springs.
		if (springy) configureAll(profile.flightOmegaX, profile.flightZetaX, profile.flightOmegaY, profile.flightZetaY);
		else configureUnfold();
		targetRect(panel);
	}

	/** Ends the open swell: the flight springs take over and carry the edges to the panel. */
	private void release() {
		swelling = false;
		configureAll(profile.flightOmegaX, profile.flightZetaX, profile.flightOmegaY, profile.flightZetaY);
		targetRect(panel);
	}

	/**
	 * Starts the return from the current rect. Without springs the edges head straight for the
	 * anchor; a springy close contracts at once when the shape is no larger than the swollen
	 * anchor, and otherwise collapses to the swollen anchor first.
	 */
	public void close() {
		fill = 0;
		closing = true;
		swelling = false;
		float k = profile.closeSpeed;
		// closeSpeed scales every omega but no zeta, so closing runs faster with the same damping
		// character.
		radius.configure(RADIUS_OMEGA * k, DAMPED_ZETA);
		if (!springy) {
			contracting = true;
			configureAll(UNFOLD_LEAD_OMEGA * k, DAMPED_ZETA, UNFOLD_LEAD_OMEGA * k, DAMPED_ZETA);
			(leadingEdgeIsBottom() ? y1 : y0).configure(UNFOLD_LEAD_OMEGA * k, DAMPED_ZETA);
			targetRect(anchorRect());
			return;
		}

		LiquidRect swollen = swollenAnchor();
		LiquidRect at = current();
		// Size is compared by half perimeter (w + h).
		if (at.w() + at.h() <= swollen.w() + swollen.h()) contract();
		else {
			contracting = false;
			collapseClock = 0;
			configureAll(profile.collapseOmegaX * k, profile.collapseZetaX,
					profile.collapseOmegaY * k, profile.collapseZetaY);
			targetRect(swollen);
		}
	}

	/** Second close phase: every edge heads for the anchor on the contraction springs. */
	private void contract() {
		contracting = true;
		float k = profile.closeSpeed;
		configureAll(profile.contractOmega * k, profile.contractZeta, profile.contractOmega * k, profile.contractZeta);
		targetRect(anchorRect());
	}

	/** The anchor grown by the profile's swell factor (at most to the panel's size) and shifted toward the panel by a capped share of the center distance. */
	private LiquidRect swollenAnchor() {
		float aMin = Math.min(anchor.w(), anchor.h()), aMax = Math.max(anchor.w(), anchor.h());
		float dx = profile.swellBias * (panel.centerX() - anchor.centerX());
		float dy = profile.swellBias * (panel.centerY() - anchor.centerY());
		float reach = (float) Math.hypot(dx, dy);
		// The lean is capped at one anchor major axis. For a 20x10 anchor whose biased center
		// offset is 50, the offset is scaled down to 20.
		float cap = SWELL_REACH * aMax;
		if (reach > cap) {
			dx *= cap / reach;
			dy *= cap / reach;
		}

		// Growth uses the minor axis on both sides, and each side is capped at the larger of
		// anchor and panel, never below the anchor. A 20x10 anchor with swellFactor 1.5 grows by 5
		// to 25x15; against a 100x12 panel the height stops at 12.
		float grow = (profile.swellFactor - 1) * aMin;
		float w = Math.min(anchor.w() + grow, Math.max(anchor.w(), panel.w()));
		float h = Math.min(anchor.h() + grow, Math.max(anchor.h(), panel.h()));
		float cx = anchor.centerX() + dx, cy = anchor.centerY() + dy;
		// The swollen anchor is always a pill: radius half its short side.
		return new LiquidRect(cx - 0.5f * w, cy - 0.5f * h, w, h, 0.5f * Math.min(w, h));
	}

	/** The anchor rect with its corner radius clamped. */
	private LiquidRect anchorRect() {
		return new LiquidRect(anchor.x(), anchor.y(), anchor.w(), anchor.h(), anchor.clampedRadius());
	}

	/** Critically damped edges, with the leading vertical edge less damped. */
	private void configureUnfold() {
		configureAll(DAMPED_OMEGA, DAMPED_ZETA, DAMPED_OMEGA, DAMPED_ZETA);
		(leadingEdgeIsBottom() ? y1 : y0).configure(UNFOLD_LEAD_OMEGA, UNFOLD_LEAD_ZETA);
	}

	/** Whether the bottom edge travels at least as far as the top edge between anchor and panel. */
	private boolean leadingEdgeIsBottom() {
		float top = Math.abs(panel.y() - anchor.y());
		float bottom = Math.abs(panel.y() + panel.h() - (anchor.y() + anchor.h()));
		// Ties pick the bottom edge.
		return bottom >= top;
	}

	/**
	 * The x parameters set both horizontal edges and the y parameters both vertical edges.
	 */
	private void configureAll(float x0Omega, float x0Zeta, float y0Omega, float y0Zeta) {
		x0.configure(x0Omega, x0Zeta);
		x1.configure(x0Omega, x0Zeta);
		y0.configure(y0Omega, y0Zeta);
		y1.configure(y0Omega, y0Zeta);
	}

	/** Aims every edge at the given rect with an overshoot cap scaled by its size, and sets the radius target. */
	private void targetRect(LiquidRect to) {
		float limit = profile.overshootMax * WLScreen.uiScaleFactor();
		// The overshoot cap is the smaller of the UI-scaled profile maximum and a share of the
		// target's longer side. overshootFraction 0.05 on a 200-wide target gives 10, unless the
		// limit is lower.
		float s = Math.min(limit, profile.overshootFraction * Math.max(to.w(), to.h()));
		float capX = s, capY = s;
		x0.aim(to.x(), capX);
		y0.aim(to.y(), capY);
		x1.aim(to.x() + to.w(), capX);
		y1.aim(to.y() + to.h(), capY);
		// The radius gets no overshoot cap; its target is written directly.
		radius.target = to.cornerRadius();
	}

	/** Follows a moved anchor; while closing, the edges are retargeted to it. */
	public LiquidMorph followAnchor(LiquidRect anchor) {
		// Record equality compares components, so an unchanged anchor causes no retarget.
		if (anchor == null || anchor.equals(this.anchor)) return this;
		this.anchor = anchor;
		// Collapse heads for the swollen anchor, contraction for the anchor itself.
		if (closing) targetRect(contracting ? anchorRect() : swollenAnchor());
		return this;
	}

	/** Moves the spring states, their targets and the remembered rects by the given delta. */
	public void translate(float dx, float dy) {
		if (dx == 0 && dy == 0) return;
		shift(x0, dx);
		shift(x1, dx);
		shift(y0, dy);
		shift(y1, dy);
		if (anchor != null) anchor = anchor.offset(dx, dy);
		if (panel != null) panel = panel.offset(dx, dy);
	}

	/**
	 * Velocity is kept; shifting both state and target keeps the motion relative to the moved
	 * layout.
	 */
	private static void shift(Spring s, float d) {
		s.x += d;
		s.target += d;
	}

	/** Replaces the panel rect while open; ignored while closing. */
	public void retarget(LiquidRect to) {
		if (closing) return;
		panel = to;
		// While swelling only the panel is stored; release() aims at it later.
		if (!swelling) targetRect(panel);
	}

	/** Advances the morph by the given frame delta in ticks. */
	public void update(float delta) {
		// The Minecraft style has no motion: square corners and every spring at its target.
		if (UiStyle.minecraft()) {
			swelling = false;
			roundness = 0;
			// Closing jumps to contraction so the snap lands on the anchor rather than the swollen
			// anchor.
			if (closing && !contracting) contract();
			x0.snap();
			y0.snap();
			x1.snap();
			y1.snap();
			radius.snap();
			return;
		}

		// A long stall feeds at most 1.5 ticks; negative deltas count as zero.
		float frame = Mth.clamp(delta, 0, MAX_FRAME_TICKS);
		if (swelling && !closing) {
			swellClock += frame;
			if (swellClock >= profile.swellTicks) release();
		}
		if (closing && !contracting) {
			collapseClock += frame;
			// Faster closes shorten the collapse: collapseTicks 6 at closeSpeed 2 contracts after
			// 3 ticks.
			if (collapseClock >= profile.collapseTicks / profile.closeSpeed) contract();
		}

		// Integrate in substeps of at most MAX_STEP ticks.
		float dt = frame;
		// A 1.5-tick frame runs six 0.25 steps; 0.6 runs 0.25, 0.25 and 0.1.
		while (dt > 0) {
			float h = Math.min(MAX_STEP, dt);
			x0.step(h);
			y0.step(h);
			x1.step(h);
			y1.step(h);
			radius.step(h);
			dt -= h;
		}

		if (closing && anchor != null && panel != null) {
			LiquidRect body = bodyRect();
			// Fill can drop at once to the residue target but climbs at most 1/3 per tick.
			fill = Math.min(residueTarget(body, mergePx(body)), fill + frame / CLOSE_FILL_TICKS);
		}

		// Closing rounds the corners as the shape leaves the panel; opening squares them once
		// progress passes the profile's threshold.
		if (closing) roundness = Math.max(roundness, 1 - value());
		else if (value() >= profile.roundSetAt) {
			// The 0.01 floor avoids dividing by a zero roundSetTicks.
			float span = Math.max(0.01f, profile.roundSetTicks);
			roundness = Math.max(0, roundness - frame / span);
		}
	}

	public boolean isClosing() {
		return closing;
	}

	/** Whether a closing morph has contracted and settled on the anchor. */
	public boolean isDone() {
		// True only after the contraction phase, with every edge, the radius and their velocities
		// within 0.35.
		return closing && contracting && x0.settled(0.35f) && y0.settled(0.35f) && x1.settled(0.35f) && y1.settled(0.35f) && radius.settled(0.35f);
	}

	/** The summed edge distances between anchor and panel. */
	private float totalTravel() {
		return Math.abs(panel.x() - anchor.x()) + Math.abs(panel.y() - anchor.y())
				+ Math.abs(panel.x() + panel.w() - anchor.x() - anchor.w())
				+ Math.abs(panel.y() + panel.h() - anchor.y() - anchor.h());
	}

	/** How expanded the morph reads, 0 at the anchor and 1 at the panel, from the drawn edges. */
	public float value() {
		if (anchor == null || panel == null) return 0;
		float total = totalTravel();
		// Anchor and panel nearly coincide, so the ratio is skipped and the endpoint matching the
		// direction is returned.
		if (total < 1) return closing ? 0 : 1;

		float remaining = Math.abs(panel.x() - x0.shown()) + Math.abs(panel.y() - y0.shown())
				+ Math.abs(panel.x() + panel.w() - x1.shown()) + Math.abs(panel.y() + panel.h() - y1.shown());
		// Overshoot past the panel or beyond the anchor would leave 0..1, hence the clamp.
		return Mth.clamp(1 - remaining / total, 0, 1);
	}

	/** How far the drawn edges are from the anchor, smoothstepped over half the anchor's perimeter span. */
	private float anchorSeparation() {
		float gap = Math.abs(x0.shown() - anchor.x()) + Math.abs(y0.shown() - anchor.y())
			+ Math.abs(x1.shown() - (anchor.x() + anchor.w())) + Math.abs(y1.shown() - (anchor.y() + anchor.h()));
		// The 1-unit floor keeps tiny anchors from dividing by zero. For a 20x10 anchor the span
		// is 15, so a summed gap of 7.5 gives t = 0.5 and a result of 0.5.
		float span = Math.max(1, 0.5f * (anchor.w() + anchor.h()));
		float t = Mth.clamp(gap / span, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/** The largest distance of any drawn edge from the matching anchor edge. */
	public float anchorDeviation() {
		// Without an anchor the deviation is maximal, so closeness tests fail.
		if (anchor == null) return Float.MAX_VALUE;
		float left = Math.abs(x0.shown() - anchor.x());
		float top = Math.abs(y0.shown() - anchor.y());
		float right = Math.abs(x1.shown() - (anchor.x() + anchor.w()));
		float bottom = Math.abs(y1.shown() - (anchor.y() + anchor.h()));
		return Math.max(Math.max(left, top), Math.max(right, bottom));
	}

	/** The anchor's longer side, or 0 without an anchor. */
	public float anchorExtent() {
		return anchor == null ? 0 : Math.max(anchor.w(), anchor.h());
	}

	public float anchorSize() {
		return anchor == null ? 0 : Math.min(anchor.w(), anchor.h());
	}

	/** The body rect from the drawn edges, at least 1 unit on each axis. */
	public LiquidRect current() {
		float x = x0.shown(), y = y0.shown();
		// Crossed edges still yield a 1-unit body.
		float w = Math.max(1, x1.shown() - x);
		float h = Math.max(1, y1.shown() - y);
		return new LiquidRect(x, y, w, h, bodyRadius(Math.min(w, h)));
	}

	private float bodyRadius(float minDim) {
		// Negative spring values draw as square corners.
		float r = Math.max(0, radius.x);
		float swell = profile.roundnessSwell * roundness * landingRelease();
		if (swell > 0) {
			// With roundnessSwell 1, full roundness and release, a body 40 across asks for 20, a
			// full pill. That is then capped at four times the larger rest radius and at half the
			// short side.
			float round = swell * 0.5f * minDim;
			// Cap the swell relative to the anchor and panel radii.
			if (anchor != null && panel != null) round = Math.min(round, ROUND_CAP * Math.max(anchor.clampedRadius(), panel.clampedRadius()));
			r = Math.max(r, round);
		}
		return Math.min(r, 0.5f * minDim);
	}

	/** 1 while opening; while closing, fades in over the first {@link #ROUND_LAND_SPAN} of progress. */
	private float landingRelease() {
		if (!closing) return 1;
		// While closing, this is 0 on the anchor and reaches 1 once value() reaches 0.3.
		float t = Mth.clamp(value() / ROUND_LAND_SPAN, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/**
	 * The blobs of the current frame and their merge smoothing: the body, an optional residue near
	 * the anchor and an optional bridge circle between anchor and panel.
	 */
	public LiquidShape compute() {
		// Before open there is nothing to draw.
		if (anchor == null || panel == null) return new LiquidShape(List.of(), REST_SMOOTHING);
		float x = x0.shown(), y = y0.shown();
		float w = Math.max(1, x1.shown() - x);
		float h = Math.max(1, y1.shown() - y);
		float minDim = Math.min(w, h);
		float g = value();
		float aMin = Math.max(1, anchorSize());
		LiquidRect body = new LiquidRect(x, y, w, h, bodyRadius(minDim));
		List<LiquidRect> blobs = new ArrayList<>(3);
		blobs.add(body);
		// The Minecraft style draws the body alone.
		if (UiStyle.minecraft()) return new LiquidShape(blobs, 0);
		// The floor of 1 keeps the divisions below finite.
		float guiH = Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledHeight());
		float melt = melt(body);
		float mergePx = mergePx(body);

		LiquidRect residue = null;
		if (profile.anchorResidue > 0) {
			float target = residueTarget(body, mergePx);
			float s = closing ? Math.min(target, fill) : target;
			float rw = anchor.w() * s, rh = anchor.h() * s;
			// A residue 1.5 units or less on either side is dropped.
			if (rw > 1.5f && rh > 1.5f) {
				// Shift the residue from the anchor center toward the nearest point of the body,
				// further the smaller it is.
				float acx = anchor.centerX(), acy = anchor.centerY();
				// This points toward the body's nearest point; it is zero while the anchor center
				// lies inside the body.
				float tx = Mth.clamp(acx, body.x(), body.x() + body.w()) - acx;
				float ty = Mth.clamp(acy, body.y(), body.y() + body.h()) - acy;
				float len = (float) Math.hypot(tx, ty);
				float cx = acx, cy = acy;
				if (len > 0.001f) {
					// Half the anchor's extent along the shift direction.
					float half = 0.5f * (anchor.w() * Math.abs(tx) + anchor.h() * Math.abs(ty)) / len;
					// A full-size residue (s = 1) stays centered, and the shift never passes the
					// nearest body point.
					float shift = Math.min(len, (1 - s) * half);
					cx += tx / len * shift;
					cy += ty / len * shift;
				}
				residue = new LiquidRect(cx - 0.5f * rw, cy - 0.5f * rh, rw, rh, Math.min(anchor.clampedRadius(), 0.5f * Math.min(rw, rh)));
				blobs.add(residue);
			}
		}

		if (bridged && profile.bridge > 0) {
			// At g = 0.5 the envelope is 1.
			float envelope = (float) Math.sin(g * Math.PI); // zero at both ends of the morph
			// The bridge is at most four anchor minor axes across, before the envelope and bridge
			// share apply.
			float full = profile.bridge * Math.min(minDim, BRIDGE_ANCHOR_CAP * aMin) * envelope;
			if (full > 1.5f) {
				float bx = Mth.lerp(g, anchor.centerX(), panel.centerX());
				float by = Mth.lerp(g, anchor.centerY(), panel.centerY());
				LiquidRect circle = LiquidRect.circle(bx, by, full);
				// The gap to the nearest piece decides how merged the bridge is.
				float reach = gap(body, circle);
				if (residue != null) reach = Math.min(reach, gap(residue, circle));
				float neck = merged(reach, mergePx);
				// A detached bridge counts its gap as up to half its size larger, so it shrinks
				// faster than it would by the gap alone.
				float bs = full * merged(reach + 0.5f * full * (1 - neck), mergePx);
				if (bs > 1.5f) blobs.add(LiquidRect.circle(bx, by, bs));
			}
		}

		// With several blobs, the merge scale in GUI-height units is the smoothing: 12 units at
		// height 240 gives 0.05. A lone body uses the melt.
		return new LiquidShape(blobs, blobs.size() > 1 ? mergePx / guiH : melt);
	}

	/** The body rect from the drawn edges. */
	private LiquidRect bodyRect() {
		float x = x0.shown(), y = y0.shown();
		float w = Math.max(1, x1.shown() - x);
		float h = Math.max(1, y1.shown() - y);
		return new LiquidRect(x, y, w, h, bodyRadius(Math.min(w, h)));
	}

	/** The metaball smoothing for the current edge speed, above the resting smoothing and capped relative to the anchor size. */
	private float melt(LiquidRect body) {
		float minDim = Math.min(body.w(), body.h());
		float speed = Math.abs(x0.v) + Math.abs(y0.v) + Math.abs(x1.v) + Math.abs(y1.v);
		float travelPx = totalTravel();
		// The denominator is at least 8 units, so small, short morphs do not melt from tiny
		// speeds.
		float speedNorm = speed / Math.max(8, Math.max(minDim, MELT_TRAVEL_SHARE * travelPx));
		float guiH = Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledHeight());
		// A 10-unit anchor uses the 12-unit floor: 0.9 * 12 / 240 = 0.045 at GUI height 240.
		float cap = Math.min(profile.meltCap, MELT_ANCHOR_CAP * Math.max(Math.max(1, anchorSize()), MELT_MIN_PX) / guiH);
		return REST_SMOOTHING + Math.min(cap, profile.meltGain * speedNorm);
	}

	/** The merge scale in GUI units: the melt in GUI units, at least a share of the anchor size. */
	private float mergePx(LiquidRect body) {
		float guiH = Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledHeight());
		return Math.max(melt(body) * guiH, MERGE_MIN_ANCHOR * Math.max(1, anchorSize()));
	}

	/**
	 * The residue's scale: fades out over the profile's residue span of progress (shorter while
	 * closing), grows with the body's separation from the anchor and shrinks as the body moves
	 * out of merge range of the anchor.
	 */
	private float residueTarget(LiquidRect body, float mergePx) {
		if (profile.anchorResidue <= 0) return 0;
		float span = closing ? Math.min(CLOSE_FILL_SPAN, profile.anchorResidue) : profile.anchorResidue;
		// The residue scale is 1 at value 0 and 0 once value() reaches the span, smoothstepped
		// between.
		float s = 1 - Mth.clamp(value() / span, 0, 1);
		s = s * s * (3 - 2 * s);
		return s * anchorSeparation() * merged(gap(body, anchorRect()), mergePx);
	}

	/** 1 for gaps within {@link #MERGE_FULL} merge scales, falling smoothly to 0 at {@link #MERGE_GONE}. */
	private static float merged(float gap, float mergePx) {
		// At a merge scale of 10, gaps up to 1.5 stay fully merged and gaps of 4 or more are
		// separate.
		float t = Mth.clamp((gap - MERGE_FULL * mergePx) / Math.max(0.001f, (MERGE_GONE - MERGE_FULL) * mergePx), 0, 1);
		return 1 - t * t * (3 - 2 * t);
	}

	/** The distance between two rounded rects, negative when they overlap. */
	private static float gap(LiquidRect a, LiquidRect b) {
		float ra = a.clampedRadius(), rb = b.clampedRadius();
		float ax0 = a.x() + ra, ay0 = a.y() + ra, ax1 = a.x() + a.w() - ra, ay1 = a.y() + a.h() - ra;
		float bx0 = b.x() + rb, by0 = b.y() + rb, bx1 = b.x() + b.w() - rb, by1 = b.y() + b.h() - rb;
		// Each rounded rect is its inset rect grown by its radius, so while apart this is the
		// exact gap. Once the inset rects touch, the result is -(ra + rb) whatever the depth.
		float dx = Math.max(0, Math.max(bx0 - ax1, ax0 - bx1));
		float dy = Math.max(0, Math.max(by0 - ay1, ay0 - by1));
		return (float) Math.hypot(dx, dy) - ra - rb;
	}

	/** The rect rounded to whole units with square corners, for the Minecraft style. */
	private static LiquidRect snapped(LiquidRect r) {
		// Edges are rounded rather than x and w, so shared edges snap to the same unit. Size is at
		// least 1.
		int x0 = Math.round(r.x()), y0 = Math.round(r.y());
		int x1 = Math.round(r.x() + r.w()), y1 = Math.round(r.y() + r.h());
		return new LiquidRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0);
	}

	/**
	 * Draws every blob of the current frame as a glass rect on the given layer, each with a fade key
	 * derived from this morph's id and the blob's index.
	 */
	public void emit(WLGraphics2D ctx, GlassStyle baseStyle, int layer) {
		LiquidShape shape = compute();
		List<LiquidRect> blobs = shape.blobs();
		for (int i = 0; i < blobs.size(); i++) {
			LiquidRect b = UiStyle.minecraft() ? snapped(blobs.get(i)) : blobs.get(i);
			// Blobs under half a unit on either side are not drawn.
			if (b.w() < 0.5f || b.h() < 0.5f) continue;
			// The base style is copied so the caller's instance stays unchanged.
			GlassStyle s = baseStyle.copy().layer(layer).smoothing(shape.smoothing()).fadeKey(id * 64 + i);
			ctx.glass().dimensions(b.x(), b.y(), b.w(), b.h()).cornerRadius(b.clampedRadius()).style(s).extract();
		}
	}

}
