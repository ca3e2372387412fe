// Stand-in for the game's GUI renderer (net.minecraft.client.gui.render.GuiRenderer): turns the frame's GUI render
// state into draws on a render target, one per element, stratum by stratum. The draws are counted, not rasterised.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.Nullable;

public class GuiRenderer {
    private final GuiRenderState renderState;
    private final RenderTarget target;
    private final List<Draw> draws = new ArrayList<>();
    /** The first draw of the stratum a blur was asked before; {@link Integer#MAX_VALUE} when none was. */
    private int firstDrawAfterBlur;

    public GuiRenderer(GuiRenderState renderState, RenderTarget target) {
        this.renderState = renderState;
        this.target = target;
    }

    /** Builds the vertices of every element of the frame, then draws them. */
    public void render() {
        draws.clear();
        firstDrawAfterBlur = Integer.MAX_VALUE;
        List<List<GuiElementRenderState>> strata = renderState.strata();
        for (int i = 0; i < strata.size(); i++) {
            if (i == renderState.firstStratumAfterBlur()) firstDrawAfterBlur = draws.size();
            for (GuiElementRenderState element : strata.get(i)) {
                VertexCounter counter = new VertexCounter();
                element.buildVertices(counter);
                if (counter.vertices > 0) draws.add(new Draw(element, counter.vertices));
            }
        }
        draw();
    }

    /** The draws before the blur, the game's blur of what they drew, then the draws after it. */
    private void draw() {
        int blurAt = Math.min(firstDrawAfterBlur, draws.size());
        drawRange(0, blurAt);
        if (firstDrawAfterBlur != Integer.MAX_VALUE) {
            Minecraft.getInstance().gameRenderer.processBlurEffect();
        }
        drawRange(blurAt, draws.size());
    }

    private void drawRange(int from, int to) {
        if (from >= to) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "GUI", target.getColorTextureView(), OptionalInt.empty())) {
            for (Draw draw : draws.subList(from, to)) {
                GuiElementRenderState element = draw.element();
                pass.setPipeline(element.pipeline());
                TextureSetup textures = element.textureSetup();
                if (textures.texture0() != null) pass.bindTexture("Sampler0", textures.texture0(), textures.sampler0());
                @Nullable ScreenRectangle scissor = element.scissorArea();
                if (scissor != null) {
                    pass.enableScissor(scissor.left(), scissor.top(), scissor.width(), scissor.height());
                } else {
                    pass.disableScissor();
                }
                pass.draw(0, draw.vertices());
            }
        }
    }

    private record Draw(GuiElementRenderState element, int vertices) {
    }

    /** Counts the vertices an element emits; the values themselves are not kept. */
    private static final class VertexCounter implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }
    }
}
