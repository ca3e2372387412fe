package main.walksy.lib.api.hud;

import java.util.List;

import main.walksy.lib.core.render.WLGraphics2D;

/// A measurable, editor-movable hud piece: one draw routine serves both the real hud and the visual editor
public interface HudElement {

    /// Draws the contents into `graphics` at the given offset and `scale`;
    /// `editing` is true while the editor draws the element
    void render(WLGraphics2D graphics, float offsetX, float offsetY, float scale, boolean editing);

    /// The width the element occupies at `scale`
    float width(float scale);

    /// The height the element occupies at `scale`
    float height(float scale);

    /// How much one step changes this element's scale
    default float scaleStep() {
        // A tenth of a scale unit per step, so ten steps move the scale by 1.0.
        return 0.1F;
    }

    /// Whether this element only ever wants whole-step scales
    default boolean snapScale() {
        // False lets the editor settle on fractional scales between whole steps.
        return false;
    }

    /// Options to render in the editor sidebar when this element is exposed as a hud
    default List<String> hudOptions() {
        // An empty list means the element puts no options in the sidebar. It is immutable, so
        // callers must copy before adding.
        return List.of();
    }

    /// Whether this element should be drawn right now
    default boolean visible() {
        return true;
    }

    /// Whether this element may be placed over another, and other elements over it
    default boolean allowsOverlap() {
        // True means that, by default, nothing stops this element from sharing space with others.
        return true;
    }

    /// The anchor a fresh placement of this element should snap to
    default float defaultAnchorX() {
        return 0.5F;
    }

    /// The anchor a fresh placement of this element should snap to
    default float defaultAnchorY() {
        return 0.5F;
    }

    /// The offset a fresh placement of this element should start from
    default float defaultOffsetX() {
        return 0.0F;
    }

    /// The offset a fresh placement of this element should start from
    default float defaultOffsetY() {
        return 0.0F;
    }
}
