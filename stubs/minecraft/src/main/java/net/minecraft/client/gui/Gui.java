// Stand-in for Minecraft's Gui: only what the cosmetics module and the game loop use.
package net.minecraft.client.gui;

/** The in-game HUD; the module only reads it from {@code Minecraft.gui}. */
public class Gui {
}
