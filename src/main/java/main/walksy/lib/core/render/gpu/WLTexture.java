package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A texture view with the sampler it is read through. Equal views with equal samplers are equal
 * textures. A texture this project created owns its GPU objects and frees them on
 * {@link #close}; a wrapped one belongs to someone else and close does nothing.
 */
public final class WLTexture implements AutoCloseable {
    private final GpuTextureView view;
    @Nullable
    private final GpuSampler sampler;
    @Nullable
    private final Runnable release;

    WLTexture(GpuTextureView view, @Nullable GpuSampler sampler, @Nullable Runnable release) {
        this.view = view;
        this.sampler = sampler;
        this.release = release;
    }

    /** A texture owned elsewhere; {@code sampler} may be null to sample it clamped and nearest. */
    public static WLTexture wrap(GpuTextureView view, @Nullable GpuSampler sampler) {
        return new WLTexture(view, sampler, null);
    }

    public GpuTextureView view() {
        return view;
    }

    @Nullable
    public GpuSampler sampler() {
        return sampler;
    }

    public int width() {
        return view.getWidth(0);
    }

    public int height() {
        return view.getHeight(0);
    }

    @Override
    public void close() {
        if (release != null) {
            release.run();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WLTexture other && view.equals(other.view) && Objects.equals(sampler, other.sampler);
    }

    @Override
    public int hashCode() {
        return Objects.hash(view, sampler);
    }
}
