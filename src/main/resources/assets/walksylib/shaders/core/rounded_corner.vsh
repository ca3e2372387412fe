#version 330 core

// Rounded shapes (POSITION_TEX_COLOR). The UV is not a texture coordinate: it is the offset from
// the corner arc's centre in units of the radius, so the arc lies at length 1 and straight parts
// carry (0, 0).

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 arcCoord;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    arcCoord = UV0;
    vertexColor = Color;
}
