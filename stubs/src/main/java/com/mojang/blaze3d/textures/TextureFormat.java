// Stand-in for the game's texture format (com.mojang.blaze3d.textures.TextureFormat): only what this project calls.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
