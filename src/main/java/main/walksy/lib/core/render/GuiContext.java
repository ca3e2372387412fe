/*
 * Bridges the library's own element model to the vanilla GUI render state. Callers get a
 * WLGraphics2D from graphics(), which is cached per extractor, and most instance methods forward
 * directly to the wrapped GuiGraphicsExtractor. submit() converts a WLElement with vanilla(),
 * which picks a render pipeline from the element kind, builds a texture setup, and converts the
 * scissor and bounds rectangles. The vertices are produced later, when the render state calls
 * buildVertices and the element is replayed into a VertexConsumer through ConsumerSink. The four
 * custom pipelines are built on first use, precompiled, and kept in static fields that every
 * instance shares.
 */
package main.walksy.lib.core.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import main.walksy.lib.core.render.element.VanillaElement;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * Wraps a {@link GuiGraphicsExtractor} and submits {@link WLElement}s to the
 * vanilla GUI render state.
 */
public final class GuiContext {
    /**
     * Static one-entry cache of the last extractor and the wrapper built for it, shared by all
     * callers and not synchronized.
     */
    private static GuiGraphicsExtractor lastExtractor;
    private static WLGraphics2D lastGraphics;
    private final GuiGraphicsExtractor extractor;
    private GuiContext(GuiGraphicsExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * The extractor is compared by identity, so passing the same extractor again returns the same
     * wrapper. A different extractor replaces the cached pair, which means alternating between two
     * extractors builds a new wrapper on every switch.
     */
    public static WLGraphics2D graphics(GuiGraphicsExtractor extractor) {
        if (lastExtractor != extractor || lastGraphics == null) {
            lastGraphics = new WLGraphics2D(new GuiContext(extractor));
            lastExtractor = extractor;
        }
        return lastGraphics;
    }

    @Nullable
    public static WLRect rect(@Nullable ScreenRectangle rectangle) {
        // Copies left, top, width and height between the two rectangle types. A null input gives a
        // null result, so an absent scissor or bounds stays absent; screen below does the reverse
        // conversion.
        return rectangle == null ? null : new WLRect(rectangle.left(), rectangle.top(), rectangle.width(), rectangle.height());
    }

    @Nullable
    public static ScreenRectangle screen(@Nullable WLRect rect) {
        return rect == null ? null
                : new ScreenRectangle(rect.left(), rect.top(), rect.width(), rect.height());
    }

    public GuiGraphicsExtractor extractor() {
        return extractor;
    }

    public Matrix3x2fStack pose() {
        return extractor.pose();
    }

    @Nullable
    public WLRect scissor() {
        // Reads the top of the extractor's scissor stack; when peek yields null, the result is
        // null.
        return rect(extractor.scissorStack.peek());
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        extractor.enableScissor(x0, y0, x1, y1);
    }

    public void disableScissor() {
        extractor.disableScissor();
    }

    public boolean containsPointInScissor(int x, int y) {
        return extractor.containsPointInScissor(x, y);
    }

    public int guiWidth() {
        return extractor.guiWidth();
    }

    public int guiHeight() {
        return extractor.guiHeight();
    }

    public void pointingHandCursor() {
        extractor.requestCursor(CursorTypes.POINTING_HAND);
    }

    public void nextStratum() {
        extractor.nextStratum();
    }

    public void blurBeforeThisStratum() {
        extractor.blurBeforeThisStratum();
    }

    public TextureAtlasSprite sprite(Identifier atlas, Identifier texture) {
        return extractor.getSprite(new SpriteId(atlas, texture));
    }

    public void item(ItemStack stack, int x, int y) {
        extractor.item(stack, x, y);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        extractor.itemDecorations(font, stack, x, y);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        extractor.text(font, text, x, y, color, shadow);
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        extractor.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, width, height);
    }

    public WLTexture texture(Identifier id) {
        // Looks the texture up by id in the client texture manager and wraps its current view and
        // sampler.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return WLTexture.wrap(texture.getTextureView(), texture.getSampler());
    }

    public void widget(AbstractWidget widget, int mouseX, int mouseY, float delta) {
        widget.extractRenderState(extractor, mouseX, mouseY, delta);
    }

    public boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    public void extractHud() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.hud.extractRenderState(extractor, minecraft.getDeltaTracker());
    }

    public void flushHud() {
    }

    /**
     * Always true, which matches submit: every element is handed to the vanilla guiRenderState
     * rather than drawn immediately.
     */
    public static boolean vanillaBatching() {
        return true;
    }

    public void submit(WLElement element) {
        // No vertices are built here. The state holds the element, and its emit runs only when the
        // render state later calls buildVertices.
        extractor.guiRenderState.addGuiElement(vanilla(element));
    }

    public static GuiElementRenderState vanilla(WLElement element) {
        // A VanillaElement already carries a vanilla state and is passed through unchanged. Any
        // other element is wrapped with a pipeline chosen by its kind, a texture setup, and
        // converted scissor and bounds.
        if (element instanceof VanillaElement vanilla) return vanilla.state();
        return new VanillaState(element, pipeline(element.kind()),
                textureSetup(element.texture()), screen(element.scissorArea()),
                screen(element.bounds()));
    }

    private static TextureSetup textureSetup(@Nullable WLTexture texture) {
        // With no texture, the setup is noTexture. A texture without its own sampler falls back to
        // the clamp-to-edge, nearest-filter sampler from the shared cache.
        if (texture == null) return TextureSetup.noTexture();
        return TextureSetup.singleTexture(texture.view(),
                texture.sampler() != null ? texture.sampler()
                        : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    private static RenderPipeline pipeline(WLElementKind kind) {
        // The switch covers each kind. TEXTURED and ROUNDED_TEXTURED share the vanilla textured
        // pipeline, while CORNER, CHECKER and both bitmap text kinds use custom pipelines created
        // lazily.
        return switch (kind) {
            case FLAT -> RenderPipelines.GUI;
            case INVERT -> RenderPipelines.GUI_INVERT;
            case TEXTURED, ROUNDED_TEXTURED -> RenderPipelines.GUI_TEXTURED;
            case PREMULTIPLIED -> RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA;
            case GRAYSCALE -> RenderPipelines.GUI_TEXT_GRAYSCALE;
            case CORNER -> cornerPipeline();
            case CHECKER -> checkerPipeline();
            case BITMAP_TEXT -> bitmapTextPipeline();
            case BITMAP_TEXT_PIXEL -> pixelTextPipeline();
        };
    }

    /**
     * Null until the first element of the matching kind is converted; afterwards the built
     * pipeline is reused.
     */
    private static RenderPipeline bitmapTextPipeline;
    private static RenderPipeline pixelTextPipeline;

    private static RenderPipeline bitmapTextPipeline() {
        if (bitmapTextPipeline == null) {
            bitmapTextPipeline = textPipeline("pipeline/gui_bitmap_text", "program/bitmap_text");
        }
        return bitmapTextPipeline;
    }

    private static RenderPipeline pixelTextPipeline() {
        if (pixelTextPipeline == null) {
            pixelTextPipeline = textPipeline("pipeline/gui_bitmap_text_pixel", "program/bitmap_text_pixel");
        }
        return pixelTextPipeline;
    }

    private static RenderPipeline textPipeline(String location, String fragment) {
        // Both text pipelines share the msdf_text vertex shader and differ only in location and
        // fragment program. They bind projection matrices and sampler0, take
        // position-texture-color quads, and blend translucently.
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("walksylib", location))
                .withVertexShader(Identifier.fromNamespaceAndPath("walksylib", "core/msdf_text"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("walksylib", fragment))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .build();
        // Precompiles on the device as soon as the pipeline is built, before it is returned to the
        // caller.
        RenderSystem.getDevice().precompilePipeline(pipeline);
        return pipeline;
    }

    private static RenderPipeline cornerPipeline;

    private static RenderPipeline cornerPipeline() {
        if (cornerPipeline == null) {
            // Unlike the text pipelines, this one declares no SAMPLER0 bind group, so it has no
            // texture slot.
            cornerPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("walksylib", "pipeline/rounded_gradient_rect"))
                    .withVertexShader(Identifier.fromNamespaceAndPath("walksylib", "core/rounded_corner"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("walksylib", "program/rounded_corner"))
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .build();
            RenderSystem.getDevice().precompilePipeline(cornerPipeline);
        }
        return cornerPipeline;
    }

    private static RenderPipeline checkerPipeline;

    private static RenderPipeline checkerPipeline() {
        if (checkerPipeline == null) {
            // Shares the vertex shader with the corner pipeline; only the
            // fragment program differs.
            checkerPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("walksylib", "pipeline/rounded_checker"))
                    .withVertexShader(Identifier.fromNamespaceAndPath("walksylib", "core/rounded_corner"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("walksylib", "program/rounded_checker"))
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .build();
            RenderSystem.getDevice().precompilePipeline(checkerPipeline);
        }
        return checkerPipeline;
    }

    /**
     * Pairs an element with its resolved pipeline, texture setup and rectangles, so the vanilla
     * renderer can batch and clip it like its own states.
     */
    private record VanillaState(WLElement element, RenderPipeline pipeline,
                                TextureSetup textureSetup, @Nullable ScreenRectangle scissorArea,
                                @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

        @Override
        public void buildVertices(VertexConsumer consumer) {
            // Vertex emission is deferred to render time: the element writes straight into the
            // vanilla consumer through the adapter.
            element.emit(new ConsumerSink(consumer));
        }

        @Override
        @Nullable
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        @Nullable
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * Adapts WLVertexSink to VertexConsumer with z fixed at 0. Each call returns this so calls can
     * be chained, and uv and color apply to the vertex most recently added, so emit must call
     * vertex first.
     */
    private record ConsumerSink(VertexConsumer consumer) implements WLVertexSink {

        @Override
        public WLVertexSink vertex(float x, float y) {
            consumer.addVertex(x, y, 0);
            return this;
        }

        @Override
        public WLVertexSink uv(float u, float v) {
            consumer.setUv(u, v);
            return this;
        }

        @Override
        public WLVertexSink color(int argb) {
            consumer.setColor(argb);
            return this;
        }
    }
}
