// Stand-in for the game's colour target state (com.mojang.blaze3d.pipeline.ColorTargetState): a null blend writes
// the colour unblended.
package com.mojang.blaze3d.pipeline;

import org.jetbrains.annotations.Nullable;

public record ColorTargetState(@Nullable BlendFunction blendFunction) {
}
