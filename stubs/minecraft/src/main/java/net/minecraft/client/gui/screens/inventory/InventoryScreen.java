// Stand-in for Minecraft's InventoryScreen: only the player preview that the cosmetics module's menu draws.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {

    /**
     * Draws the entity in the box (x0, y0)-(x1, y1), {@code size} GUI units to a block, centred and a little
     * lower by {@code yOffset} blocks; its body turns towards the mouse.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                                                             int size, float yOffset, float mouseX, float mouseY,
                                                             LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        float x = (x0 + x1) / 2f, y = (y0 + y1) / 2f;
        float bodyRot = player.yBodyRot;
        player.yBodyRot = (float) Math.atan((x - mouseX) / 40f) * 20f;
        try {
            Minecraft.getInstance().gameRenderer.renderInBox(g, player, x0, y0, x1, y1, x, y + (0.9f + yOffset) * size,
                    size);
        } finally {
            player.yBodyRot = bodyRot;
        }
    }
}
