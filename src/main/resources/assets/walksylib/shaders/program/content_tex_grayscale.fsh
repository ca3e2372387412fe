#version 330 core

// Grayscale texture: its red channel is the intensity, used as coverage of the vertex colour.

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float intensity = texture(Sampler0, texCoord0).r;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * intensity);
}
