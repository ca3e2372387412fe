package main.walksy.lib.core.render;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.MinecraftSurface;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.element.CheckerCircleRenderState;
import main.walksy.lib.core.render.element.RadialGlowRenderState;
import main.walksy.lib.core.render.element.RoundedBlitRenderState;
import main.walksy.lib.core.render.element.RoundedGradientRectangleState;
import main.walksy.lib.core.render.element.StretchedBlitRenderState;
import main.walksy.lib.core.render.element.WLBlitRenderState;
import main.walksy.lib.core.render.element.WLColoredRectangleRenderState;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.glass.LiquidGlassUniforms;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.glass.gui.LiquidGlassGuiElementRenderState;
import main.walksy.lib.core.render.glass.gui.LiquidGlassLayerElement;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * The Walksy Lib GUI drawing surface over a {@link GuiContext}. Every element drawn here funnels through
 * {@link #submit}, which routes it to an active capture sink, an active content stratum layer, or the context.
 *
 * <p>Coordinates are logical GUI pixels, transformed by the current {@link #pose()}.
 */
public final class WLGraphics2D {

    private final GuiContext context;

    /**
     * Captured-element sink. While non-null, every {@link #submit} diverts here instead of the
     * live stratum or context; set and restored by {@link #capture}.
     */
    private static List<WLElement> captureSink;

    /** Whether glass styles are checked for unresolved scale (development environment only). */
    private static final boolean SCALE_GUARD = FabricLoader.getInstance().isDevelopmentEnvironment();

    /**
     * Construct the render surface over a context.
     *
     * @param context the backend draw target
     */
    public WLGraphics2D(GuiContext context) {
        this.context = context;
    }

    /**
     * The backend draw target this surface records into.
     *
     * @return the context
     */
    public GuiContext context() {
        return context;
    }

    /**
     * The live transform stack every draw call resolves its geometry against.
     *
     * @return the context's mutable {@link Matrix3x2fStack}
     */
    public Matrix3x2fStack pose() {
        return context.pose();
    }

    /**
     * Current scissor rectangle, or {@code null} when unclipped.
     *
     * @return the active clip rect, or {@code null} for no clipping
     */
    @Nullable
    public WLRect scissor() {
        return context.scissor();
    }

    /**
     * Pushes a scissor rectangle for everything drawn until the matching {@link #disableScissor()}.
     *
     * <p>When the current pose is axis-aligned, the rect is transformed by it and pushed under an identity pose with
     * every edge floored; otherwise it is passed to the context unchanged. Pair it with the pose like:
     *
     * <pre>{@code
     * graphics.pose().pushMatrix();
     * graphics.pose().translate(...);
     * graphics.enableScissor(...);
     * // ... draw
     * graphics.disableScissor();
     * graphics.pose().popMatrix();
     * }</pre>
     *
     * @param x0 left edge
     * @param y0 top edge
     * @param x1 right edge
     * @param y1 bottom edge
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Matrix3x2fStack pose = pose();
        // A rotated or skewed pose cannot map the rect to another axis-aligned rect, so the
        // context receives the logical edges and applies the pose itself.
        if (!DevicePixels.isAxisAligned(pose)) {
            context.enableScissor(x0, y0, x1, y1);
            return;
        }
        // With an axis-aligned pose only scale and translation apply, e.g. scale 2 and translate 5
        // map x0 = 3 to 11.
        float ax = pose.m00() * x0 + pose.m20();
        float bx = pose.m00() * x1 + pose.m20();
        float ay = pose.m11() * y0 + pose.m21();
        float by = pose.m11() * y1 + pose.m21();
        // The identity pose keeps the context from applying the pose a second time to edges
        // already transformed; finally restores it even if the context throws.
        pose.pushMatrix();
        pose.identity();
        try {
            // min and max restore edge order when a negative scale flips it; flooring both edges
            // shifts them left and up, e.g. 10.5..20.5 becomes 10..20.
            context.enableScissor(
                    (int) Math.floor(Math.min(ax, bx)),
                    (int) Math.floor(Math.min(ay, by)),
                    (int) Math.floor(Math.max(ax, bx)),
                    (int) Math.floor(Math.max(ay, by))
            );
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Like {@link #enableScissor}, but rounds inward (the near edges are ceiled, the far edges floored) so the clip
     * never reaches outside the given bounds.
     *
     * @param x0 left edge
     * @param y0 top edge
     * @param x1 right edge
     * @param y1 bottom edge
     */
    public void enableScissorWithin(float x0, float y0, float x1, float y1) {
        Matrix3x2fStack pose = pose();
        if (!DevicePixels.isAxisAligned(pose)) {
            // Rounded inward in logical units here, since the context applies the pose itself;
            // e.g. 2.3..9.7 clips to 3..9.
            context.enableScissor((int) Math.ceil(x0), (int) Math.ceil(y0), (int) Math.floor(x1), (int) Math.floor(y1));
            return;
        }
        float ax = pose.m00() * x0 + pose.m20();
        float bx = pose.m00() * x1 + pose.m20();
        float ay = pose.m11() * y0 + pose.m21();
        float by = pose.m11() * y1 + pose.m21();
        pose.pushMatrix();
        pose.identity();
        try {
            // Ceil on the near edge and floor on the far edge, e.g. device edges 10.2..20.8 clip
            // to 11..20, while a span inside one pixel such as 10.2..10.8 gives 11..10.
            context.enableScissor(
                    (int) Math.ceil(Math.min(ax, bx)),
                    (int) Math.ceil(Math.min(ay, by)),
                    (int) Math.floor(Math.max(ax, bx)),
                    (int) Math.floor(Math.max(ay, by))
            );
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Pops the scissor rect pushed by the matching {@link #enableScissor}.
     */
    public void disableScissor() {
        context.disableScissor();
    }

    /**
     * Whether {@code (x, y)} passes the current scissor.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return whether the point passes the active clip
     */
    public boolean containsPointInScissor(int x, int y) {
        return context.containsPointInScissor(x, y);
    }

    /**
     * Logical GUI width.
     *
     * @return gui width
     */
    public int guiWidth() {
        return context.guiWidth();
    }

    /**
     * Logical GUI height; see {@link #guiWidth}.
     *
     * @return gui height
     */
    public int guiHeight() {
        return context.guiHeight();
    }

    /**
     * Advances the context to its next stratum, so subsequently submitted content draws on top of everything before it.
     */
    public void nextStratum() {
        context.nextStratum();
    }

    /** Set the cursor for this frame to the pointing hand. */
    public void pointingHandCursor() {
        context.pointingHandCursor();
    }

    /**
     * Requests a blur of the backdrop before the current stratum.
     */
    public void blurBeforeThisStratum() {
        context.blurBeforeThisStratum();
    }

    /**
     * Resolves a sprite from an atlas.
     *
     * @param atlas   the atlas to look {@code texture} up in
     * @param texture the sprite's resource id within that atlas
     * @return its resolved {@link TextureAtlasSprite}
     */
    public TextureAtlasSprite getSprite(Identifier atlas, Identifier texture) {
        return context.sprite(atlas, texture);
    }

    /**
     * Draws an item stack, without its count/durability overlays — see {@link #itemDecorations}.
     *
     * @param stack the item to draw
     * @param x     left edge
     * @param y     top edge
     */
    public void item(ItemStack stack, int x, int y) {
        context.item(stack, x, y);
    }

    /**
     * Draws an item's slot overlays, such as the stack count and durability bar.
     *
     * @param font  the font to render the stack count with
     * @param stack the item whose overlays to draw
     * @param x     left edge
     * @param y     top edge
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        context.itemDecorations(font, stack, x, y);
    }

    /**
     * Draws text, optionally with a shadow.
     *
     * @param font   the font to render with
     * @param text   the string to draw
     * @param x      left edge
     * @param y      top edge
     * @param color  packed ARGB
     * @param shadow whether to draw the text shadow
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        context.text(font, text, x, y, color, shadow);
    }

    /**
     * {@link #text(Font, String, int, int, int, boolean)} with {@code shadow=true}.
     *
     * @param font  the font to render with
     * @param text  the string to draw
     * @param x     left edge
     * @param y     top edge
     * @param color packed ARGB
     */
    public void text(Font font, String text, int x, int y, int color) {
        context.text(font, text, x, y, color, true);
    }

    /**
     * Draws a GUI sprite through the context.
     *
     * @param sprite the sprite's id
     * @param x      left edge
     * @param y      top edge
     * @param width  destination width
     * @param height destination height
     */
    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        context.blitSprite(sprite, x, y, width, height);
    }

    /**
     * Renders a vanilla widget through the context.
     *
     * @param widget the vanilla widget to render
     * @param mouseX current mouse x
     * @param mouseY current mouse y
     * @param delta  partial tick
     */
    public void widget(AbstractWidget widget, int mouseX, int mouseY, float delta) {
        context.widget(widget, mouseX, mouseY, delta);
    }

    /**
     * Fills a rectangle with {@code color1}, or with a gradient to {@code color2} when one is given. While content
     * defocus is active, the fill is drawn once per tap with that tap's color and offset; fully transparent taps are
     * skipped.
     *
     * @param x0     left edge
     * @param y0     top edge
     * @param x1     right edge
     * @param y1     bottom edge
     * @param color1 packed ARGB, or the sole color when {@code color2} is {@code null}
     * @param color2 second gradient color, or {@code null} for a flat fill
     */
    public void fill(float x0, float y0, float x1, float y1, int color1, @Nullable Integer color2) {
        var defocus = WLRenderSystem.contentDefocus();
        // Each active tap submits its own offset copy, so one fill can become tapCount elements.
        if (defocus.isActive()) {
            for (int i = 0; i < defocus.tapCount(); i++) {
                int c1 = defocus.tapColor(color1, i);
                Integer c2 = color2 != null ? defocus.tapColor(color2, i) : null;
                // >>> 24 extracts the alpha byte; a tap is skipped only when every color it would
                // draw has zero alpha.
                if ((c1 >>> 24) == 0 && (c2 == null || (c2 >>> 24) == 0)) continue;
                float dx = defocus.tapDx(i);
                float dy = defocus.tapDy(i);
                fillCrisp(x0 + dx, y0 + dy, x1 + dx, y1 + dy, c1, c2);
            }
            return;
        }
        fillCrisp(x0, y0, x1, y1, color1, color2);
    }

    /** Submits a single {@link #fill} rectangle, with the corners ordered so that x0/y0 hold the larger values. */
    private void fillCrisp(float x0, float y0, float x1, float y1, int color1, @Nullable Integer color2) {
        // Swapping makes corner order irrelevant to callers, e.g. fill(2, 0, 10, 5, ...) submits
        // x0 = 10 and x1 = 2.
        if (x0 < x1) { float t = x0; x0 = x1; x1 = t; }
        if (y0 < y1) { float t = y0; y0 = y1; y1 = t; }
        // The pose is copied so the queued element keeps the transform in effect now; a flat fill
        // passes color1 as both gradient ends.
        submit(new WLColoredRectangleRenderState(new Matrix3x2f(pose()), x0, y0, x1, y1, color1, color2 != null ? color2 : color1, scissor()));
    }

    /**
     * Redirect every {@link #submit} within {@code body} into {@code sink} instead of the live stratum/context.
     * Nests safely: the previous sink is restored afterwards.
     *
     * @param sink destination list for the intercepted elements
     * @param body the code to run with submission diverted
     */
    public static void capture(List<WLElement> sink, Runnable body) {
        // The previous sink is kept and restored in finally, so nested captures unwind correctly
        // and the redirect ends even when body throws.
        List<WLElement> previous = captureSink;
        captureSink = sink;
        try {
            body.run();
        } finally {
            captureSink = previous;
        }
    }

    /**
     * Submit a pre-built render state. It goes to the capture sink when one is set, otherwise to the first active
     * {@link ContentStratum} layer (dev, top, popover, then the regular stratum), otherwise straight to the context.
     *
     * @param element the element to be drawn
     */
    public void submit(WLElement element) {
        ContentStratum stratum = WLRenderSystem.contentStratum();
        // The capture sink wins over every stratum layer, including dev.
        if (captureSink != null) {
            captureSink.add(element);
        } else if (stratum.isDevActive()) {
            stratum.addDev(element);
        } else if (stratum.isTopActive()) {
            stratum.addTop(element);
        } else if (stratum.isPopoverActive()) {
            stratum.addPopover(element);
        } else if (stratum.isActive()) {
            stratum.add(element);
        } else {
            context.submit(element);
        }
    }

    /**
     * Soft circular glow. Draws nothing in the Minecraft UI style.
     *
     * @param cx     glow center X
     * @param cy     glow center Y
     * @param radius glow radius
     * @param color  packed ARGB
     */
    public void radialGlow(float cx, float cy, float radius, int color) {
        // Returns before submitting, so in the Minecraft style nothing reaches the capture sink, a
        // stratum or the context.
        if (UiStyle.minecraft()) return;
        submit(new RadialGlowRenderState(new Matrix3x2f(pose()), cx, cy, radius, color, scissor()));
    }

    /**
     * Rounded rectangle with one color per corner. The corner radius is zero in the Minecraft UI style; content
     * defocus is handled as in {@link #fill}.
     *
     * @param cornerRadius corner radius
     */
    public void fillRoundedGradient(float x0, float y0, float x1, float y1, int colTL, int colTR, int colBR, int colBL, float cornerRadius) {
        // The radius is zeroed before the tap loop, so every tap is drawn square in the Minecraft
        // style.
        float radius = UiStyle.minecraft() ? 0 : cornerRadius;
        if (WLRenderSystem.contentDefocus().isActive()) {
            for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
                int tl = WLRenderSystem.contentDefocus().tapColor(colTL, i);
                int tr = WLRenderSystem.contentDefocus().tapColor(colTR, i);
                int br = WLRenderSystem.contentDefocus().tapColor(colBR, i);
                int bl = WLRenderSystem.contentDefocus().tapColor(colBL, i);
                // A tap is skipped only when all four of its corner colors have zero alpha.
                if ((tl >>> 24) == 0 && (tr >>> 24) == 0 && (br >>> 24) == 0 && (bl >>> 24) == 0) continue;
                float dx = WLRenderSystem.contentDefocus().tapDx(i);
                float dy = WLRenderSystem.contentDefocus().tapDy(i);
                fillRoundedGradientCrisp(x0 + dx, y0 + dy, x1 + dx, y1 + dy, tl, tr, br, bl, radius);
            }
            return;
        }
        fillRoundedGradientCrisp(x0, y0, x1, y1, colTL, colTR, colBR, colBL, radius);
    }

    /** Submits a single {@link #fillRoundedGradient} rectangle. */
    private void fillRoundedGradientCrisp(float x0, float y0, float x1, float y1, int colTL, int colTR, int colBR, int colBL, float radius) {
        submit(new RoundedGradientRectangleState(new Matrix3x2f(pose()), x0, y0, x1, y1, colTL, colTR, colBR, colBL, radius, scissor()));
    }

    /**
     * Fill a circle with a checker pattern.
     *
     * @param cx     circle center X
     * @param cy     circle center Y
     * @param radius circle radius
     * @param alpha  overall opacity (0..1)
     * @param flip   swap the two tile colors
     */
    public void fillCheckerCircle(float cx, float cy, float radius, float alpha, boolean flip) {
        submit(new CheckerCircleRenderState(new Matrix3x2f(pose()), cx, cy, radius, alpha, flip, scissor()));
    }

    /**
     * UV slice of a known-size texture; {@code (u, v)} is the source top-left in pixels.
     *
     * @param texture       full source-texture resource id
     * @param x             destination left edge
     * @param y             destination top edge
     * @param u             source-region left edge, in source-texture pixels
     * @param v             source-region top edge, in source-texture pixels
     * @param width         destination width
     * @param height        destination height
     * @param srcWidth      source-region width, texture pixels
     * @param srcHeight     source-region height
     * @param textureWidth  full texture width, texture pixels (for u/v → 0..1 normalization)
     * @param textureHeight full texture height
     * @param color         packed ARGB multiply tint ({@code -1} = opaque white)
     */
    public void blit(Identifier texture, float x, float y, float u, float v, float width, float height, int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color) {
        // Converts the pixel region to 0..1 UVs, e.g. u = 16, srcWidth = 16 and textureWidth = 256
        // give u0 = 0.0625 and u1 = 0.125.
        this.innerBlit(texture,
                x, x + width,
                y, y + height,
                (u + 0.0F) / textureWidth, (u + srcWidth) / textureWidth,
                (v + 0.0F) / textureHeight, (v + srcHeight) / textureHeight,
                color
        );
    }

    /**
     * Resolves {@code location} to a texture through the context before blitting.
     */
    private void innerBlit(Identifier location, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, int color) {
        // This overload takes the edges as x0, x1, y0, y1 and passes them on as x0, y0, x1, y1, so
        // callers of the Identifier form give the x pair first, e.g. blit sends (x, x + width, y,
        // y + height).
        this.innerBlit(context.texture(location), x0, y0, x1, y1, u0, u1, v0, v1, color);
    }

    private void innerBlit(WLTexture requested, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color) {
        // Filtering is resolved once, before the defocus loop, so every tap samples the same
        // texture.
        WLTexture texture = stretchSafe(requested);
        var defocus = WLRenderSystem.contentDefocus();
        if (defocus.isActive()) {
            for (int i = 0; i < defocus.tapCount(); i++) {
                int c = defocus.tapColor(color, i);
                if ((c >>> 24) == 0) continue;
                float dx = defocus.tapDx(i);
                float dy = defocus.tapDy(i);
                submit(blitState(texture, x0 + dx, y0 + dy, x1 + dx, y1 + dy, u0, u1, v0, v1, c));
            }
        } else {
            submit(blitState(texture, x0, y0, x1, y1, u0, u1, v0, v1, color));
        }
    }

    /** Force LINEAR filtering while a {@link ContentStretch} is active; otherwise return the texture unchanged. */
    private static WLTexture stretchSafe(WLTexture requested) {
        return ContentStretch.current() == null ? requested : WLRenderSystem.withFilter(requested, WLFilter.LINEAR);
    }

    /** Builds (without submitting) the blit state for a resolved texture: a {@link StretchedBlitRenderState} while a
     *  {@link ContentStretch} is active, otherwise a {@link WLBlitRenderState}. */
    private WLElement blitState(WLTexture texture, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color) {
        // Pose, scissor and stretch are read when the state is built, so later pose or scissor
        // changes do not affect it.
        Matrix3x2f pose = new Matrix3x2f(pose());
        WLRect scissor = scissor();
        ContentStretch stretch = ContentStretch.current();
        return stretch != null
                ? new StretchedBlitRenderState(WLElementKind.TEXTURED, texture, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, stretch, scissor)
                : new WLBlitRenderState(WLElementKind.TEXTURED, texture, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, scissor);
    }

    /**
     * Blit with the UV range specified directly rather than derived from position and size.
     *
     * @param texture       full source-texture resource id
     * @param x             destination left edge
     * @param y             destination top edge
     * @param width         destination width
     * @param height        destination height
     * @param u0            quad's left u coordinate
     * @param v0            quad's top v coordinate
     * @param u1            quad's right u coordinate
     * @param v1            quad's bottom v coordinate
     * @param color         packed ARGB multiply tint ({@code -1} = opaque white)
     */
    public void blitUv(Identifier texture, float x, float y, float width, float height, float u0, float v0, float u1, float v1, int color) {
        this.innerBlit(texture,
                x, x + width,
                y, y + height,
                u0, u1, v0, v1,
                color
        );
    }

    /**
     * UV slice of a known-size texture with rounded corners; see {@link #blit} for the shared parameters.
     *
     * @param cornerRadius  corner radius
     */
    public void blitRounded(Identifier texture, float x, float y, float u, float v, float width, float height, int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color, float cornerRadius) {
        // Drawn smaller on screen than the source region: sample with linear filtering.
        boolean shrunk = width * DevicePixels.perLogicalX() * poseScaleX(this.pose()) < srcWidth
                || height * DevicePixels.perLogicalY() * poseScaleY(this.pose()) < srcHeight;
        // Example for shrunk: width 16 at 2 device pixels per logical pixel and pose scale 1
        // covers 32 device pixels, fewer than a srcWidth of 64, so linear filtering is chosen.
        this.innerBlitRounded(texture,
                x, x + width,
                y, y + height,
                (u + 0.0F) / textureWidth, (u + srcWidth) / textureWidth,
                (v + 0.0F) / textureHeight, (v + srcHeight) / textureHeight,
                color, cornerRadius, shrunk
        );
    }

    /**
     * Resolves {@code location} to a texture through the context before the rounded blit.
     */
    private void innerBlitRounded(Identifier location, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, int color, float cornerRadius, boolean shrunk) {
        // Same reordering as the plain innerBlit: edges arrive as x0, x1, y0, y1 and leave as x0,
        // y0, x1, y1.
        this.innerBlitRounded(this.context.texture(location), x0, y0, x1, y1, u0, u1, v0, v1, color, cornerRadius, shrunk);
    }

    /**
     * Horizontal scale factor of a pose: length of its X basis vector.
     */
    private static float poseScaleX(org.joml.Matrix3x2f pose) {
        // hypot keeps the scale right under rotation, e.g. a 90-degree turn at scale 2 has m00 = 0
        // and m01 = 2 and still yields 2.
        return (float) Math.hypot(pose.m00(), pose.m01());
    }

    /** Vertical twin of {@link #poseScaleX}: length of the pose's Y basis vector. */
    private static float poseScaleY(org.joml.Matrix3x2f pose) {
        return (float) Math.hypot(pose.m10(), pose.m11());
    }

    /**
     * True when {@link #submit} would route into a {@link ContentStratum} rather than the capture sink or the context.
     */
    private boolean submitsToStratum() {
        // Must follow the same precedence as submit; otherwise the rounded-texture kind could be
        // chosen for an element that ends up in a capture sink or the context.
        ContentStratum stratum = WLRenderSystem.contentStratum();
        return captureSink == null && (
                stratum.isDevActive() ||
                stratum.isTopActive() ||
                stratum.isPopoverActive() ||
                stratum.isActive()
        );
    }

    private void innerBlitRounded(WLTexture requested, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, float roundedRadius, boolean shrunk) {
        // The Minecraft style draws square corners whatever radius is requested.
        float cornerRadius = UiStyle.minecraft() ? 0 : roundedRadius;
        // A shrunk draw forces LINEAR even without a content stretch; otherwise filtering changes
        // only while a stretch is active.
        WLTexture texture = shrunk
                ? WLRenderSystem.withFilter(requested, WLFilter.LINEAR)
                : stretchSafe(requested);
        // The rounded-texture kind is only used for untinted draws that land in a stratum.
        WLElementKind kind = submitsToStratum() && (color & 0x00FFFFFF) == 0x00FFFFFF
                ? WLElementKind.ROUNDED_TEXTURED
                : WLElementKind.TEXTURED;
        // The kind above looks only at the RGB bits of the caller's color, so -1 and 0x80FFFFFF
        // both count as untinted, and it is not re-evaluated for the tap colors below.
        var defocus = WLRenderSystem.contentDefocus();
        if (defocus.isActive()) {
            for (int i = 0; i < defocus.tapCount(); i++) {
                int c = defocus.tapColor(color, i);
                if ((c >>> 24) == 0) continue;
                float dx = defocus.tapDx(i);
                float dy = defocus.tapDy(i);
                submit(new RoundedBlitRenderState(
                        kind, texture, new Matrix3x2f(this.pose()),
                        x0 + dx, y0 + dy, x1 + dx, y1 + dy,
                        u0, u1, v0, v1, c, cornerRadius, ContentStretch.current(), this.scissor()));
            }
        } else {
            submit(new RoundedBlitRenderState(
                        kind, texture, new Matrix3x2f(this.pose()),
                        x0, y0, x1, y1,
                        u0, u1, v0, v1, color, cornerRadius, ContentStretch.current(), this.scissor()));
        }
    }

    /**
     * Call sites already seen passing a glass style whose scale is not resolved.
     */
    private static final Set<String> REPORTED_UNSCALED = ConcurrentHashMap.newKeySet();

    /**
     * Records the first {@code main.walksy.lib} call site outside this class that passed a style whose scale is not
     * resolved.
     *
     * @param style glass style to inspect
     */
    private static void warnIfUnscaled(GlassStyle style) {
        if (style == null || style.isScaleResolved()) {
            return;
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // When no frame outside this class belongs to main.walksy.lib, every such call collapses
        // into the single "unknown" entry.
        String site = "unknown";
        for (StackTraceElement element : trace) {
            String cn = element.getClassName();
            // The match on "WLGraphics2D" also skips GlassBuilder frames, whose binary name is
            // WLGraphics2D$GlassBuilder, so the recorded site is whoever called extract rather
            // than the builder itself.
            if (cn.startsWith("main.walksy.lib") && !cn.contains("WLGraphics2D")) {
                site = cn + "." + element.getMethodName() + ":" + element.getLineNumber();
                break;
            }
        }
        // The set only grows; a repeated site is a no-op add, and the ConcurrentHashMap key set
        // accepts adds from several threads.
        REPORTED_UNSCALED.add(site);
    }

    /**
     * Start a liquid glass element on this surface.
     *
     * @return a new {@link GlassBuilder} on this surface
     */
    public GlassBuilder glass() {
        return new GlassBuilder(this);
    }

    /**
     * Fluent builder for a liquid glass element. Defaults: zero size, corner radius of half the shorter side
     * (resolved in {@link #extract}), default {@link GlassStyle}, no hover, focus, stretch or text.
     */
    public static final class GlassBuilder {
        private final WLGraphics2D graphics;
        private float x, y, width, height;
        /**
         * Negative means "not set" and is resolved to half the shorter side in extract.
         */
        private float cornerRadius = -1f;
        private @Nullable Component text = null;
        private GlassStyle style = new GlassStyle();
        private float hoverAmount = 0f;
        private float focusAmount = 0f;
        private float stretchX = 0f;
        private float stretchY = 0f;
        private boolean screenSpace = false;
        /**
         * Negative means "not set"; extract then follows UiStyle.minecraft().
         */
        private float minecraftAmount = -1f;

        private GlassBuilder(WLGraphics2D graphics) {
            this.graphics = graphics;
        }

        /**
         * Copy a vanilla {@link AbstractWidget}'s position, size and message.
         *
         * @param widget a vanilla widget whose position, size, and message to copy
         * @return this builder
         */
        public GlassBuilder fromWidget(AbstractWidget widget) {
            // Copies the widget's values once; later moves or resizes of the widget are not
            // followed.
            position(widget.getX(), widget.getY());
            size(widget.getWidth(), widget.getHeight());
            text(widget.getMessage());
            return this;
        }

        /**
         * Top-left corner.
         *
         * @param x left edge
         * @param y top edge
         * @return this builder
         */
        public GlassBuilder position(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /**
         * Bounding size.
         *
         * @param width  width
         * @param height height
         * @return this builder
         */
        public GlassBuilder size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Set the pane's location and size in one call.
         *
         * @param x      left edge
         * @param y      top edge
         * @param width  width
         * @param height height
         * @return this builder
         */
        public GlassBuilder dimensions(float x, float y, float width, float height) {
            return position(x, y).size(width, height);
        }

        /**
         * Rounded-corner radius. A negative value (the default {@code -1}) means half of the shorter dimension,
         * resolved in {@link #extract}.
         *
         * @param radius corner radius
         * @return this builder
         */
        public GlassBuilder cornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        /**
         * Optional label drawn with the pane.
         *
         * @param text the label to draw
         * @return this builder
         */
        public GlassBuilder text(Component text) {
            this.text = text;
            return this;
        }

        /**
         * Replace the whole {@link GlassStyle}.
         *
         * @param style the style to use
         * @return this builder
         */
        public GlassBuilder style(GlassStyle style) {
            this.style = style;
            return this;
        }

        /**
         * Hover amount, clamped to 0..1; NaN counts as 0.
         *
         * @param amount hover strength, 0..1
         * @return this builder
         */
        public GlassBuilder hover(float amount) {
            // NaN is replaced first because Math.min and Math.max return NaN instead of clamping
            // it.
            if (Float.isNaN(amount)) amount = 0f;
            this.hoverAmount = Math.max(0f, Math.min(1f, amount));
            return this;
        }

        /**
         * Focus/selection amount, clamped to 0..1; NaN counts as 0.
         *
         * @param amount focus strength, 0..1
         * @return this builder
         */
        public GlassBuilder focus(float amount) {
            if (Float.isNaN(amount)) amount = 0f;
            this.focusAmount = Math.max(0f, Math.min(1f, amount));
            return this;
        }

        /**
         * Alias for {@link #focus(float)}.
         *
         * @param amount focus strength, 0..1
         * @return this builder
         */
        public GlassBuilder selected(float amount) { return focus(amount); }

        /**
         * Use an identity pose for this element instead of the current pose, so it stays fixed while content is
         * translated beneath it.
         *
         * @return this builder
         */
        public GlassBuilder screenSpace() {
            this.screenSpace = true;
            return this;
        }

        /**
         * Per-axis edge stretch pull; non-finite values become 0.
         *
         * @param pullX horizontal pull
         * @param pullY vertical pull
         * @return this builder
         */
        public GlassBuilder stretch(float pullX, float pullY) {
            // Non-finite pulls become 0 but finite values are not clamped and pass through at any
            // magnitude.
            this.stretchX = Float.isFinite(pullX) ? pullX : 0f;
            this.stretchY = Float.isFinite(pullY) ? pullY : 0f;
            return this;
        }

        /**
         * Set the Minecraft-style blend of this element explicitly: 0 = full glass, 1 = full Minecraft surface,
         * fractions blend via {@link MinecraftSurface#blend}. Values above 1 are capped at 1; negative or non-finite
         * values (the default) follow {@link UiStyle#minecraft()} at submit.
         *
         * @param amount blend factor, 0..1
         * @return this builder
         */
        public GlassBuilder minecraftAmount(float amount) {
            // NaN fails both tests and resets to the -1 sentinel; e.g. 1.5 becomes 1 and -0.2
            // becomes -1.
            this.minecraftAmount = Float.isFinite(amount) && amount >= 0f ? Math.min(1f, amount) : -1f;
            return this;
        }

        /**
         * Resolve the corner radius, style and pose, then submit the element: into the top glass layer while the top
         * stratum is active, otherwise to the glass uniforms and the context. In the HUD, the first glass element of a
         * layer submits the layer composite instead of itself.
         */
        public void extract() {
            // extract writes back into cornerRadius, style and the hover, focus and stretch
            // fields, so a second call on the same builder starts from the already adjusted
            // values.
            WalksyLib library = WalksyLib.getInstance();
            if (library != null && library.getAppearancePage() != null) {
                // The appearance page may still return a negative radius; that case is resolved to
                // half the shorter side further down.
                cornerRadius = library.getAppearancePage().cornerRadius(style, cornerRadius, width, height);
                style = library.getAppearancePage().restyle(style);
            }
            // Blend toward the Minecraft surface: fully replaces the style and drops radius, hover, focus and
            // stretch; partially scales them down.
            float minecraft = minecraftAmount < 0f ? UiStyle.minecraft() ? 1f : 0f : minecraftAmount;
            if (minecraft >= 1f) {
                // On the full Minecraft surface the pane counts as highlighted only when hover or
                // focus is above one half; every animated amount is then zeroed.
                style = MinecraftSurface.of(style, Math.max(hoverAmount, focusAmount) > 0.5f);
                cornerRadius = 0f;
                hoverAmount = 0f;
                focusAmount = 0f;
                stretchX = 0f;
                stretchY = 0f;
            } else if (minecraft > 0f) {
                float keep = 1f - minecraft;
                style = MinecraftSurface.blend(style, minecraft);
                // A negative radius is resolved to half the shorter side before scaling, because
                // multiplying the -1 sentinel would keep it negative and the default would come
                // back unscaled. Example: 40 by 20 at minecraft 0.25 gives 10 * 0.75 = 7.5.
                cornerRadius = (cornerRadius < 0f ? 0.5f * Math.min(width, height) : cornerRadius) * keep;
                hoverAmount *= keep;
                focusAmount *= keep;
                stretchX *= keep;
                stretchY *= keep;
            }
            // Resolves the -1 default for the full-glass and full-Minecraft paths as well, e.g. 60
            // by 24 gives 12.
            float finalCornerRadius = cornerRadius < 0 ? 0.5f * Math.min(width, height) : cornerRadius;
            // new Matrix3x2f() is the identity; otherwise the pose is copied so later pushes and
            // translations do not move this element.
            Matrix3x2f pose = screenSpace ? new Matrix3x2f() : new Matrix3x2f(this.graphics.pose());
            WLRect scissorRect = this.graphics.scissor();
            if (SCALE_GUARD) warnIfUnscaled(style);
            LiquidGlassGuiElementRenderState element = new LiquidGlassGuiElementRenderState(
                    x, y,
                    x + width, y + height,
                    finalCornerRadius,
                    text,
                    style,
                    pose,
                    scissorRect,
                    hoverAmount,
                    focusAmount,
                    stretchX, stretchY
            );
            // In the top stratum the element only joins the top-widget list; no glass pass is
            // requested and nothing is submitted to the context.
            if (WLRenderSystem.contentStratum().isTopActive()) {
                WLRenderSystem.glassUniforms().addTopWidget(element);
                return;
            }
            LiquidGlassUniforms uniforms = WLRenderSystem.glassUniforms();
            boolean hud = WLRenderSystem.inHud();
            // Outside the HUD a glass pass is always requested; in the HUD only when unbatched and the layer needs a split.
            if (!hud || !WLRenderSystem.hudBatching() && uniforms.hudLayerNeedsSplit()) {
                uniforms.requestGlassPass(graphics);
            }
            // The element is registered with the uniforms even when the layer composite below is
            // submitted in its place.
            uniforms.addWidget(element, hud);
            // Both branches submit to the context directly rather than through submit, so a
            // capture sink or an active stratum layer never receives glass elements.
            if (hud && uniforms.claimLayerElement()) {
                // First glass widget of the layer: queue the layer composite over the whole screen, in gui coords.
                float scale = DevicePixels.perLogicalX();
                // Target size converted to GUI units and rounded up so the composite covers a
                // partial last pixel, e.g. a 1921-pixel-wide target at scale 2 gives 961.
                WLRect screen = new WLRect(
                        0, 0,
                        (int) Math.ceil(WLRenderSystem.targetWidth() / scale),
                        (int) Math.ceil(WLRenderSystem.targetHeight() / scale)
                );
                this.graphics.context().submit(new LiquidGlassLayerElement(
                        WLRenderSystem.glassRuntime().layerTexture(),
                        screen
                ));
            } else {
                this.graphics.context().submit(element);
            }
        }
    }
}
