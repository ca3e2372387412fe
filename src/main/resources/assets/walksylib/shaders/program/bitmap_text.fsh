#version 330 core

// Text from a rasterised glyph atlas: the atlas alpha is the glyph's coverage of the text colour.

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float coverage = texture(Sampler0, texCoord0).a;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * coverage);
}
