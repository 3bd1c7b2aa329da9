// Stand-in for Minecraft's MouseButtonInfo: only what the cosmetics module and the game loop use.
package net.minecraft.client.input;

/** A mouse button (0 left, 1 right, 2 middle) with the GLFW modifier bits. */
public record MouseButtonInfo(int button, int modifiers) {}
