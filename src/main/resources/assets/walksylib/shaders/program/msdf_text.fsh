#version 330 core

// Distance-field text. The atlas holds either a multi-channel field (median of RGB) or a
// single-channel one in alpha. Thickness and outline thickness are in atlas pixels.

uniform sampler2D Sampler0;

layout(std140) uniform MsdfParams {
    vec4 Field;        // on-edge value (0..1), distance range (atlas px), thickness, smoothness
    vec4 Outline;      // outline thickness, outline on, multi-channel field, unused
    vec4 OutlineColor; // rgba
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float median(vec3 c) {
    return max(min(c.r, c.g), min(max(c.r, c.g), c.b));
}

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
    float value = Outline.z > 0.5 ? median(texel.rgb) : texel.a;
    // Screen pixels covered by the whole distance range at this magnification.
    vec2 unitRange = vec2(Field.y) / vec2(textureSize(Sampler0, 0));
    vec2 screenTexSize = vec2(1.0) / max(fwidth(texCoord0), vec2(1e-6));
    float screenRange = max(0.5 * dot(unitRange, screenTexSize), 1.0);
    float range = max(Field.y, 1e-4);
    // Signed distance in screen pixels, positive inside the glyph.
    float dist = screenRange * (value - Field.x + Field.z / range);
    float width = max(2.0 * Field.w, 1e-3);
    float fill = clamp(dist / width + 0.5, 0.0, 1.0);
    if (Outline.y > 0.5) {
        float outer = clamp((dist + screenRange * Outline.x / range) / width + 0.5, 0.0, 1.0);
        vec3 rgb = mix(OutlineColor.rgb, vertexColor.rgb, fill);
        float alpha = mix(OutlineColor.a * outer, 1.0, fill) * vertexColor.a;
        fragColor = vec4(rgb, alpha);
    } else {
        fragColor = vec4(vertexColor.rgb, vertexColor.a * fill);
    }
}
