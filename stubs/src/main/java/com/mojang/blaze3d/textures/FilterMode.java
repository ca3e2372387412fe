// Stand-in for the game's sampler filter mode (com.mojang.blaze3d.textures.FilterMode).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
