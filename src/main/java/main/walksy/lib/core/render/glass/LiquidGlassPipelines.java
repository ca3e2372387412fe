package main.walksy.lib.core.render.glass;

import main.walksy.lib.core.render.gpu.WLPipeline;

/**
 * The full-screen liquid glass pipelines (fragment program {@code liquid_glass_gui}) with the
 * uniform blocks SamplerInfo, CustomUniforms, WidgetInfo and BgConfig and the samplers Sampler0 to
 * Sampler11.
 */
public final class LiquidGlassPipelines {
    private LiquidGlassPipelines() {
    }

    /** The pipeline that replaces the target's texels inside the scissor. */
    public static WLPipeline getGuiPipeline() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The pipeline that blends over the target's texels. */
    public static WLPipeline getGuiOverPipeline() {
        throw new UnsupportedOperationException("TODO");
    }
}
