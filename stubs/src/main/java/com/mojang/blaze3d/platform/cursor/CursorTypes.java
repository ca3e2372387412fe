// Stand-in for the game's cursor table (com.mojang.blaze3d.platform.cursor.CursorTypes): only what this project calls.
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");

    private CursorTypes() {
    }
}
