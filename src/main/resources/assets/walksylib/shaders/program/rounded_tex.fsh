#version 330 core

// Texture with rounded corners. Only untinted draws use this program, so the vertex colour's red
// and green carry the corner arc offset instead of a tint: (offset / radius) * 0.5 + 0.5, which
// puts the arc at length 1 once decoded and gives straight parts (0.5, 0.5). Alpha stays the
// draw's alpha.

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec2 arc = vertexColor.rg * 2.0 - 1.0;
    float d = length(arc) - 1.0;
    float mask = clamp(0.5 - d / max(fwidth(d), 1e-4), 0.0, 1.0);
    vec4 color = texture(Sampler0, texCoord0);
    fragColor = vec4(color.rgb, color.a * vertexColor.a * mask);
}
