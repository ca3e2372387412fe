#version 330 core

// Fullscreen pass (POSITION). The quad's positions run from (0, 0) to (1, 1) and double as the
// texture coordinate of the target; the pass scissor limits what is written.

in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
    texCoord = Position.xy;
}
