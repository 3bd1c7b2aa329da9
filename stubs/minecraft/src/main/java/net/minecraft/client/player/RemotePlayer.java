// Stand-in for Minecraft's RemotePlayer: another player on the server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.PlayerInfo;

public class RemotePlayer extends AbstractClientPlayer {

    public RemotePlayer(PlayerInfo info, double x, double y, double z) {
        super(info, x, y, z);
    }
}
