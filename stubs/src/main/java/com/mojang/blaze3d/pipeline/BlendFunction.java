// Stand-in for the game's blend function (com.mojang.blaze3d.pipeline.BlendFunction): only what this project calls.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction {
    TRANSLUCENT,
    TRANSLUCENT_PREMULTIPLIED_ALPHA
}
