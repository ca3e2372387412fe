package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * The project's access to the game's render device: pipelines, buffers, textures, the main render
 * target and render passes.
 */
public final class WLGpu {
    /** Built pipelines by spec; every flush asks again for the pipelines it draws with. */
    private static final Map<WLPipelineSpec, WLPipeline> PIPELINES = new HashMap<>();

    private WLGpu() {
    }

    public static WLPipeline pipeline(WLPipelineSpec spec) {
        return PIPELINES.computeIfAbsent(spec, WLGpu::build);
    }

    /** Builds the pipeline for {@code spec}, its shaders under the {@code walksylib} namespace. */
    private static WLPipeline build(WLPipelineSpec spec) {
        throw new UnsupportedOperationException("TODO");
    }

    public static WLUniformBuffer uniformBuffer(String label, int size) {
        return new WLUniformBuffer(label, size);
    }

    public static WLVertexBuffer vertexBuffer(String label) {
        return new WLVertexBuffer(label);
    }

    /** A transparent colour texture that can be drawn into and sampled; the caller closes it. */
    public static WLTexture colorTexture(String label, int width, int height) {
        throw new UnsupportedOperationException("TODO");
    }

    public static WLTexture texture(AbstractTexture texture) {
        return WLTexture.wrap(texture.getTextureView(), texture.getSampler());
    }

    public static WLTexture texture(Identifier id) {
        return texture(Minecraft.getInstance().getTextureManager().getTexture(id));
    }

    /** The same view read through a clamped sampler with {@code filter}. */
    public static WLTexture withFilter(WLTexture texture, WLFilter filter) {
        FilterMode mode = filter == WLFilter.LINEAR ? FilterMode.LINEAR : FilterMode.NEAREST;
        return new WLTexture(texture.view(), RenderSystem.getSamplerCache().getClampToEdge(mode), null);
    }

    /** The game's main render target. */
    public static WLTexture mainTarget() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Width of the main render target in device pixels. */
    public static int targetWidth() {
        return Minecraft.getInstance().getWindow().getWidth();
    }

    /** Height of the main render target in device pixels. */
    public static int targetHeight() {
        return Minecraft.getInstance().getWindow().getHeight();
    }

    /** Clears {@code texture} to transparent. */
    public static void clear(WLTexture texture) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void copyMainTo(WLTexture destination) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Whether row 0 of a render target is its bottom row. */
    public static boolean renderTargetsBottomUp() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Writes {@code modelView} into the game's dynamic transforms. */
    public static WLTransform transform(Matrix4f modelView) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Opens a pass on {@code target} that keeps its contents. */
    public static WLPass pass(Supplier<String> label, WLTexture target) {
        throw new UnsupportedOperationException("TODO");
    }
}
