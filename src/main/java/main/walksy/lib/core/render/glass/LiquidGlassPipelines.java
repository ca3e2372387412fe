package main.walksy.lib.core.render.glass;

import java.util.List;
import java.util.stream.IntStream;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLPipeline;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

/**
 * The full-screen liquid glass pipelines (fragment program {@code liquid_glass_gui}) with the
 * uniform blocks SamplerInfo, CustomUniforms, WidgetInfo and BgConfig and the samplers Sampler0 to
 * Sampler11.
 */
public final class LiquidGlassPipelines {
    private static final List<String> UNIFORMS = List.of("SamplerInfo", "CustomUniforms", "WidgetInfo", "BgConfig");
    private static final List<String> SAMPLERS = IntStream.range(0, 12).mapToObj(i -> "Sampler" + i).toList();

    private static final WLPipelineSpec GUI = new WLPipelineSpec("liquid_glass_gui", "core/blit_fullscreen",
            "program/liquid_glass_gui", WLVertexFormat.POSITION, WLBlend.OPAQUE, UNIFORMS, SAMPLERS);
    // The shader writes premultiplied colour when it blends over, so this one blends premultiplied.
    private static final WLPipelineSpec GUI_OVER = new WLPipelineSpec("liquid_glass_gui_over", "core/blit_fullscreen",
            "program/liquid_glass_gui", WLVertexFormat.POSITION, WLBlend.PREMULTIPLIED, UNIFORMS, SAMPLERS);

    private LiquidGlassPipelines() {
    }

    /** The pipeline that replaces the target's texels inside the scissor. */
    public static WLPipeline getGuiPipeline() {
        return WLRenderSystem.pipeline(GUI);
    }

    /** The pipeline that blends over the target's texels. */
    public static WLPipeline getGuiOverPipeline() {
        return WLRenderSystem.pipeline(GUI_OVER);
    }
}
