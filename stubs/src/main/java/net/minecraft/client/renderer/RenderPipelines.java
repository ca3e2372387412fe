// Stand-in for the game's GUI pipelines (net.minecraft.client.renderer.RenderPipelines): only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI = gui("gui", "core/gui", false, BlendFunction.TRANSLUCENT);
    /**
     * This pipeline blends like GUI in this stub, unlike the game, whose pipeline of this name
     * inverts the colors beneath it.
     */
    public static final RenderPipeline GUI_INVERT = gui("gui_invert", "core/gui", false, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured", "core/position_tex_color", true,
            BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = gui("gui_textured_premultiplied_alpha",
            "core/position_tex_color", true, BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
    public static final RenderPipeline GUI_TEXT_GRAYSCALE = gui("gui_text_grayscale", "core/position_tex_color", true,
            BlendFunction.TRANSLUCENT);

    private RenderPipelines() {
    }

    private static RenderPipeline gui(String name, String shader, boolean textured, BlendFunction blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(Identifier.withDefaultNamespace(shader))
                .withFragmentShader(Identifier.withDefaultNamespace(shader))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withVertexBinding(0, textured ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(blend));
        if (textured) builder.withBindGroupLayout(BindGroupLayouts.SAMPLER0);
        return builder.build();
    }
}
