// Stand-in for Minecraft's ToastManager: only what the cosmetics module and the game loop use.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The game's notifications (none here); drawn once a frame, on top of everything. */
public class ToastManager {

    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
