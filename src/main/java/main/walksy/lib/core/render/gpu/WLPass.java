package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

/**
 * A render pass on one target that keeps the target's contents. Scissors are in device pixels with
 * y counted up from the bottom of the target.
 */
public final class WLPass implements AutoCloseable {
    /** The fullscreen quad: four POSITION vertices from (0, 0) to (1, 1), made on first use. */
    private static GpuBuffer fullscreenQuad;

    private final RenderPass pass;

    WLPass(RenderPass pass) {
        this.pass = pass;
    }

    public void pipeline(WLPipeline pipeline) {
        pass.setPipeline(pipeline.pipeline());
    }

    public void uniform(String blockName, WLUniformBuffer buffer) {
        pass.setUniform(blockName, buffer.buffer());
    }

    public void transforms(WLTransform transform) {
        pass.setUniform("DynamicTransforms", transform.slice());
    }

    /** Binds {@code texture} to {@code sampler}; a null filter keeps the texture's own sampler. */
    public void texture(String sampler, WLTexture texture, @Nullable WLFilter filter) {
        GpuSampler read;
        if (filter != null) {
            read = RenderSystem.getSamplerCache().getClampToEdge(filter == WLFilter.LINEAR ? FilterMode.LINEAR : FilterMode.NEAREST);
        } else {
            // A texture without a sampler of its own is read clamped and nearest, as on the GUI path.
            read = texture.sampler() != null ? texture.sampler() : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }
        pass.bindTexture(sampler, texture.view(), read);
    }

    public void scissor(int x, int y, int width, int height) {
        pass.enableScissor(x, y, width, height);
    }

    public void noScissor() {
        pass.disableScissor();
    }

    /**
     * Draws the quads in {@code byteLength} bytes of {@code vertices} from {@code byteOffset}. The
     * offset must be a whole number of vertices of the range's format.
     */
    public void drawQuads(WLVertexBuffer vertices, int byteOffset, int byteLength, int vertexCount) {
        if (vertexCount <= 0) {
            return;
        }
        pass.setVertexBuffer(0, vertices.buffer());
        pass.draw(byteOffset / (byteLength / vertexCount), vertexCount);
    }

    /** Draws one quad over the whole target, for the position-only pipelines. */
    public void drawFullscreenQuad() {
        if (fullscreenQuad == null) {
            ByteBuffer corners = ByteBuffer.allocateDirect(4 * 12).order(ByteOrder.nativeOrder());
            corners.putFloat(0f).putFloat(0f).putFloat(0f)
                    .putFloat(0f).putFloat(1f).putFloat(0f)
                    .putFloat(1f).putFloat(1f).putFloat(0f)
                    .putFloat(1f).putFloat(0f).putFloat(0f).flip();
            fullscreenQuad = RenderSystem.getDevice().createBuffer(() -> "walksylib fullscreen quad", GpuBuffer.USAGE_VERTEX, corners);
        }
        pass.setVertexBuffer(0, fullscreenQuad);
        pass.draw(0, 4);
    }

    @Override
    public void close() {
        pass.close();
    }
}
