// Stand-in for Minecraft's PlayerTabOverlay: the list of the server's players while Tab is held.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {

    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The cosmetics module rewrites what this returns. */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }

    /** One row per listed player, centred at the top. */
    public void extractRenderState(GuiGraphicsExtractor g, int width) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return;
        List<Component> names = connection.getListedOnlinePlayers().stream().map(this::getNameForDisplay).toList();
        int w = names.stream().mapToInt(minecraft.font::width).max().orElse(0) + 4;
        int x = (width - w) / 2, y = 10, row = Font.LINE_HEIGHT + 1;
        g.fill(x - 1, y - 1, x + w + 1, y + names.size() * row, 0x80000000);
        for (int i = 0; i < names.size(); i++) {
            g.fill(x, y + i * row, x + w, y + i * row + Font.LINE_HEIGHT, 0x20FFFFFF);
            g.text(minecraft.font, names.get(i), x + 2, y + i * row, 0xFFFFFFFF);
        }
    }
}
