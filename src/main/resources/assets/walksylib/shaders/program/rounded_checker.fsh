#version 330 core

// Checker-filled circle. The quad spans the circle with arc offsets -1..1, so the circle is cut
// like a rounded corner and split into 8 x 8 cells that meet at the centre; mirroring U swaps
// the light and dark cells. The vertex colour tints both shades and carries the opacity.

in vec2 arcCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float d = length(arcCoord) - 1.0;
    float mask = clamp(0.5 - d / max(fwidth(d), 1e-4), 0.0, 1.0);
    vec2 cell = floor((arcCoord + 1.0) * 4.0);
    float shade = mod(cell.x + cell.y, 2.0) < 0.5 ? 1.0 : 0.8;
    fragColor = vec4(vertexColor.rgb * shade, vertexColor.a * mask);
}
