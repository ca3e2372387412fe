package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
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
        VertexFormat format = switch (spec.format()) {
            case POSITION -> DefaultVertexFormat.POSITION;
            case POSITION_COLOR -> DefaultVertexFormat.POSITION_COLOR;
            case POSITION_TEX_COLOR -> DefaultVertexFormat.POSITION_TEX_COLOR;
        };
        // An opaque pipeline has no blend function, so it replaces the texels it covers.
        BlendFunction blend = switch (spec.blend()) {
            case OPAQUE -> null;
            case TRANSLUCENT -> BlendFunction.TRANSLUCENT;
            case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
        };
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(id("pipeline/" + spec.name()))
                .withVertexShader(id(spec.vertexShader()))
                .withFragmentShader(id(spec.fragmentShader()))
                .withBindGroupLayout(new BindGroupLayout(spec.uniformBlocks(), spec.samplers()))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(blend))
                .build();
        RenderSystem.getDevice().precompilePipeline(pipeline);
        return new WLPipeline(pipeline);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("walksylib", path);
    }

    public static WLUniformBuffer uniformBuffer(String label, int size) {
        return new WLUniformBuffer(label, size);
    }

    public static WLVertexBuffer vertexBuffer(String label) {
        return new WLVertexBuffer(label);
    }

    /** A transparent colour texture that can be drawn into and sampled; the caller closes it. */
    public static WLTexture colorTexture(String label, int width, int height) {
        GpuTexture texture = RenderSystem.getDevice().createTexture(() -> label,
                GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING
                        | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST,
                TextureFormat.RGBA8, width, height);
        GpuTextureView view = RenderSystem.getDevice().createTextureView(texture);
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(texture, 0);
        return new WLTexture(view, null, () -> {
            view.close();
            texture.close();
        });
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
        return WLTexture.wrap(Minecraft.getInstance().getMainRenderTarget().getColorTextureView(), null);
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
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(texture.view().texture(), 0);
    }

    /** Copies the main target into {@code destination}, as far as both reach. */
    public static void copyMainTo(WLTexture destination) {
        WLTexture main = mainTarget();
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(main.view().texture(),
                destination.view().texture(), 0, 0, 0, 0, 0,
                Math.min(main.width(), destination.width()), Math.min(main.height(), destination.height()));
    }

    /**
     * Whether row 0 of a render target is its bottom row. The game renders through OpenGL, whose
     * render targets and scissors count rows from the bottom.
     */
    public static boolean renderTargetsBottomUp() {
        return true;
    }

    /** Writes {@code modelView} into the game's dynamic transforms. */
    public static WLTransform transform(Matrix4f modelView) {
        return new WLTransform(RenderSystem.getDynamicUniforms().writeTransform(modelView));
    }

    /** Opens a pass on {@code target} that keeps its contents. */
    public static WLPass pass(Supplier<String> label, WLTexture target) {
        return new WLPass(RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(label, target.view(), OptionalInt.empty()));
    }
}
