#version 330 core

// Textured GUI quads (POSITION_TEX_COLOR): text atlases and texture blits. The atlas UV and the
// vertex colour pass through unchanged to the fragment programs that share this stage.

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
