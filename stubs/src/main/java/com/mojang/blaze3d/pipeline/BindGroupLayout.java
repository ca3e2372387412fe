// Stand-in for the game's bind group layout (com.mojang.blaze3d.pipeline.BindGroupLayout): the uniform blocks and
// samplers a pipeline declares, by name.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> uniforms, List<String> samplers) {
}
