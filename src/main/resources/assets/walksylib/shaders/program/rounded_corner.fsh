#version 330 core

// Vertex colour cut to the corner arcs: outside length 1 of the arc offset nothing is drawn, with
// a one-pixel antialiased edge.

in vec2 arcCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float d = length(arcCoord) - 1.0;
    float mask = clamp(0.5 - d / max(fwidth(d), 1e-4), 0.0, 1.0);
    fragColor = vec4(vertexColor.rgb, vertexColor.a * mask);
}
