// Stand-in for the game's cursor shape (com.mojang.blaze3d.platform.cursor.CursorType): a named standard cursor.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
