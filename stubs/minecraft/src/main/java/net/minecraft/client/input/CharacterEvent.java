// Stand-in for Minecraft's CharacterEvent: only what the cosmetics module and the game loop use.
package net.minecraft.client.input;

/** A typed character (Unicode code point) with the GLFW modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {}
