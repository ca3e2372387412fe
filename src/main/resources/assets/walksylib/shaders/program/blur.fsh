#version 330 core

// One pass of the separable Gaussian blur, or a plain copy. Each Config slot is a linear-filtered
// tap that merges two kernel texels: x is its weight, y its offset in texels. The centre slot is
// sampled once and every side slot on both sides of the texel. With the 2D flag the same weights
// are applied along both axes in one pass. A Config with no side taps copies the source.

uniform sampler2D DiffuseSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform Config {
    vec4 BlurDir; // direction x, direction y, side taps, 1 for the 2D kernel
    vec4 Taps[257];
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / InSize;
    int taps = int(BlurDir.z + 0.5);
    vec4 color = vec4(0.0);
    if (BlurDir.w > 0.5) {
        for (int j = -taps; j <= taps; j++) {
            for (int i = -taps; i <= taps; i++) {
                vec2 offset = vec2(sign(float(i)) * Taps[abs(i)].y, sign(float(j)) * Taps[abs(j)].y);
                color += texture(DiffuseSampler, texCoord + offset * texel) * Taps[abs(i)].x * Taps[abs(j)].x;
            }
        }
    } else {
        color = texture(DiffuseSampler, texCoord) * Taps[0].x;
        for (int t = 1; t <= taps; t++) {
            vec2 offset = BlurDir.xy * Taps[t].y * texel;
            color += (texture(DiffuseSampler, texCoord + offset) + texture(DiffuseSampler, texCoord - offset)) * Taps[t].x;
        }
    }
    fragColor = color;
}
