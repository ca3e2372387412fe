// Stand-in for the game's sampler object (com.mojang.blaze3d.textures.GpuSampler): clamp-to-edge with one filter.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
