// Stand-in for the game's typed-character event (net.minecraft.client.input.CharacterEvent): only what this project calls.
package net.minecraft.client.input;

/** One typed character (a Unicode code point) with the GLFW modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
}
