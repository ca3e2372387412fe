#version 330 core

// Pixel-art font sheet: the glyph texels are multiplied by the text colour, and empty texels are
// dropped so the hard pixel edges stay hard.

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a <= 0.0) {
        discard;
    }
    fragColor = color;
}
