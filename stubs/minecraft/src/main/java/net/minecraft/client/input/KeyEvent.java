// Stand-in for Minecraft's KeyEvent: only what the cosmetics module and the game loop use.
package net.minecraft.client.input;

/** A key: GLFW key code, scancode and GLFW modifier bits (1 Shift, 2 Ctrl, 4 Alt, 8 Super). */
public record KeyEvent(int key, int scancode, int modifiers) {}
