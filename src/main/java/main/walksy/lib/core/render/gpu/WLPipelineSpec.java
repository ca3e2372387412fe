package main.walksy.lib.core.render.gpu;

import java.util.List;

/**
 * Everything a pipeline is built from. Shader paths carry no namespace; equal specs share one
 * pipeline.
 */
public record WLPipelineSpec(
        String name,
        String vertexShader,
        String fragmentShader,
        WLVertexFormat format,
        WLBlend blend,
        List<String> uniformBlocks,
        List<String> samplers
) {
}
