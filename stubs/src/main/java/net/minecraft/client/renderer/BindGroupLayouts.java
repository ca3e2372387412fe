// Stand-in for the game's shared bind group layouts (net.minecraft.client.renderer.BindGroupLayouts): only what this
// project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    public static final BindGroupLayout MATRICES_PROJECTION =
            new BindGroupLayout(List.of("DynamicTransforms", "Projection"), List.of());
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout(List.of(), List.of("Sampler0"));

    private BindGroupLayouts() {
    }
}
