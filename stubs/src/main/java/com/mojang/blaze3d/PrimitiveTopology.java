// Stand-in for the game's primitive topology (com.mojang.blaze3d.PrimitiveTopology): only what this project calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS
}
