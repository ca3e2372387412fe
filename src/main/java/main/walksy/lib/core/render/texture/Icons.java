/*
 * Defines a fixed set of interface icons, each naming a texture in the walksylib namespace under
 * textures/icon/. Every icon is drawn through one path: extract blits the whole texture as a
 * tinted square. The rotated and centred forms only add a temporary pose transform or move the
 * position before that same draw.
 */
package main.walksy.lib.core.render.texture;

import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The interface icons: square textures under {@code walksylib:textures/icon/}, drawn tinted.
 */
public final class Icons {
    public static final Icon ALL_MODS = icon("all_mods");
    public static final Icon APPEARANCE = icon("appearance");
    public static final Icon CHANGELOG = icon("changelog");
    public static final Icon CHEVRON = icon("chevron");
    public static final Icon COPY = icon("copy");
    public static final Icon GITHUB = icon("github");
    public static final Icon HUD = icon("hud");
    public static final Icon KEYBOARD = icon("keyboard");
    public static final Icon MINUS = icon("minus");
    public static final Icon PASTE = icon("paste");
    public static final Icon PLUS = icon("plus");
    public static final Icon PULSE = icon("pulse");
    public static final Icon RESET = icon("reset");
    public static final Icon SEARCH = icon("search");
    public static final Icon TEAM = icon("team");
    public static final Icon TRASH = icon("trash");
    public static final Icon UPDATE = icon("update");
    public static final Icon WARNING = icon("warning");
    public static final Icon WEB = icon("web");

    private Icons() {
    }

    /**
     * The short name becomes the file path, so "search" gives walksylib:textures/icon/search.png.
     */
    private static Icon icon(String name) {
        return new Icon(Identifier.fromNamespaceAndPath("walksylib", "textures/icon/" + name + ".png"));
    }

    public record Icon(Identifier texture) {

        /** Draws the icon into the {@code size} square at {@code (x, y)}, multiplied by {@code argb}. */
        public void extract(WLGraphics2D graphics, float x, float y, float size, int argb) {
            // The UV range 0 to 1 on both axes spreads the whole texture over the square, whatever
            // its pixel size.
            graphics.blitUv(texture, x, y, size, size, 0f, 0f, 1f, 1f, argb);
        }

        /** Like {@link #extract}, turned {@code degrees} clockwise about the square's centre. */
        public void extractRotated(WLGraphics2D graphics, float x, float y, float size, int argb, float degrees) {
            Matrix3x2fStack pose = graphics.pose();
            // The push comes before the try and the pop sits in finally, so the rotation cannot
            // leak into later draws even if drawing throws.
            pose.pushMatrix();
            try {
                // Turning about the square's centre keeps it in place; with x=10, y=20 and size=8
                // the pivot is (14, 24).
                pose.rotateAbout((float) Math.toRadians(degrees), x + size / 2f, y + size / 2f);
                extract(graphics, x, y, size, argb);
            } finally {
                pose.popMatrix();
            }
        }

        /** Like {@link #extractRotated}, placed by the square's centre. */
        public void extractCentered(WLGraphics2D graphics, float cx, float cy, float size, int argb, float degrees) {
            // Subtracting half the size turns the centre into the top-left corner; cx=14, cy=24
            // and size=8 give (10, 20).
            extractRotated(graphics, cx - size / 2f, cy - size / 2f, size, argb, degrees);
        }
    }
}
