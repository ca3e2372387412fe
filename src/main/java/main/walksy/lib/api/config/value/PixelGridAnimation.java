package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Animated pixel art: its frames, its speed, its on-screen pixel size per cell and its default
 * HUD offset. A speed of {@code s} shows each frame for {@code 21 - s} ticks (at least 1, at most
 * 20).
 */
public final class PixelGridAnimation {

    private static final int MAX_FRAME_TICKS = 20;
    private static final long MILLIS_PER_TICK = 50L;

    private final List<PixelGrid> frames;
    private int animationSpeed;
    private float size;
    private final double offsetX;
    private final double offsetY;

    public PixelGridAnimation(List<PixelGrid> frames, int animationSpeed, float size, double offsetX, double offsetY) {
        this.frames = new ArrayList<>(frames);
        this.animationSpeed = animationSpeed;
        this.size = size;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** A deep copy: every frame is copied too. */
    public PixelGridAnimation copy() {
        List<PixelGrid> copies = new ArrayList<>(frames.size());
        for (PixelGrid frame : frames) copies.add(frame.copy());
        return new PixelGridAnimation(copies, animationSpeed, size, offsetX, offsetY);
    }

    /** The live, mutable frame list. */
    public List<PixelGrid> getFrames() {
        return frames;
    }

    /** The frame at {@code index}, or {@code null} when out of range. */
    public @Nullable PixelGrid getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    public void addFrame(PixelGrid frame) {
        frames.add(frame);
    }

    public void removeFrame(int index) {
        frames.remove(index);
    }

    public int getAnimationSpeed() {
        return animationSpeed;
    }

    public void setAnimationSpeed(int animationSpeed) {
        this.animationSpeed = animationSpeed;
    }

    /** Screen pixels per cell. */
    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    /** The frame showing now, by the wall clock at 20 ticks a second; {@code null} without frames. */
    public @Nullable PixelGrid getCurrentFrame() {
        if (frames.isEmpty()) return null;
        int ticksPerFrame = Math.max(1, Math.min(MAX_FRAME_TICKS, MAX_FRAME_TICKS + 1 - animationSpeed));
        long tick = System.currentTimeMillis() / MILLIS_PER_TICK;
        return frames.get((int) ((tick / ticksPerFrame) % frames.size()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PixelGridAnimation other && other.frames.equals(frames)
                && other.animationSpeed == animationSpeed && other.size == size
                && other.offsetX == offsetX && other.offsetY == offsetY;
    }

    @Override
    public int hashCode() {
        return Objects.hash(frames, animationSpeed, size, offsetX, offsetY);
    }
}
