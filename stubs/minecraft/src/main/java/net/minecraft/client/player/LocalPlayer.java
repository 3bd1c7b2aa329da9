// Stand-in for Minecraft's LocalPlayer: the player this client plays.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.PlayerInfo;

public class LocalPlayer extends AbstractClientPlayer {

    public LocalPlayer(PlayerInfo info, double x, double y, double z) {
        super(info, x, y, z);
    }
}
