// Stand-in for the game's GUI frame extractor (net.minecraft.client.gui.GuiGraphicsExtractor): only what this project calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects one frame of GUI drawing into a {@link GuiRenderState}, under a transform stack and a
 * scissor stack. The stand-in game has no fonts or item models: vanilla text, items and sprites
 * are not drawn.
 */
public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    public final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(GuiRenderState guiRenderState, int guiWidth, int guiHeight) {
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Clips to the rectangle (under the current transform) within the clip already in force. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int left = (int) Math.floor(Math.min(a.x, b.x));
        int top = (int) Math.floor(Math.min(a.y, b.y));
        int right = (int) Math.ceil(Math.max(a.x, b.x));
        int bottom = (int) Math.ceil(Math.max(a.y, b.y));
        ScreenRectangle outer = scissorStack.peek();
        if (outer != null) {
            left = Math.max(left, outer.left());
            top = Math.max(top, outer.top());
            right = Math.min(right, outer.left() + outer.width());
            bottom = Math.min(bottom, outer.top() + outer.height());
        }
        scissorStack.stack.push(new ScreenRectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top)));
    }

    public void disableScissor() {
        if (scissorStack.stack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.stack.pop();
    }

    /** On when the screen point lies inside the current clip, or nothing is clipped. */
    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle clip = scissorStack.peek();
        return clip == null || (x >= clip.left() && y >= clip.top()
                && x < clip.left() + clip.width() && y < clip.top() + clip.height());
    }

    /** The stand-in window keeps its cursor. */
    public void requestCursor(CursorType cursor) {
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    public void blurBeforeThisStratum() {
        guiRenderState.blurBeforeThisStratum();
    }

    /** The sprite from its atlas; an id that names no atlas throws. */
    public TextureAtlasSprite getSprite(SpriteId sprite) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(sprite.atlasLocation()) instanceof TextureAtlas atlas)) {
            throw new IllegalArgumentException("Not an atlas: " + sprite.atlasLocation());
        }
        return atlas.getSprite(sprite.texture());
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    /** The clip rectangles in force, innermost on top. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        @Nullable
        public ScreenRectangle peek() {
            return stack.peek();
        }
    }
}
