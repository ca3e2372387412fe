package main.walksy.lib.core.render.glass.gui;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * One liquid glass widget of a frame: its rect, corner radius, label, style, pose, scissor and
 * animation amounts. The glass itself is composited by
 * {@link main.walksy.lib.core.render.glass.LiquidGlassComposite}; in the game's GUI order the
 * element only holds the widget's place and emits no vertices.
 */
public record LiquidGlassGuiElementRenderState(
        float x1,
        float y1,
        float x2,
        float y2,
        float cornerRadius,
        @Nullable Component text,
        GlassStyle style,
        Matrix3x2f pose,
        @Nullable WLRect scissorArea,
        float hover,
        float focus,
        float stretchX,
        float stretchY
) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
    }

    @Nullable
    @Override
    public WLRect bounds() {
        int left = (int) Math.floor(Math.min(x1, x2));
        int top = (int) Math.floor(Math.min(y1, y2));
        int right = (int) Math.ceil(Math.max(x1, x2));
        int bottom = (int) Math.ceil(Math.max(y1, y2));
        return WLRect.clipped(new WLRect(left, top, right - left, bottom - top).transformMaxBounds(pose), scissorArea);
    }
}
