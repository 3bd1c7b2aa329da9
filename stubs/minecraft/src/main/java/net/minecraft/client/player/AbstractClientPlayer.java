// Stand-in for Minecraft's AbstractClientPlayer: only what the cosmetics module and the game use.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player on the client, whose skin comes from its tab list entry. */
public abstract class AbstractClientPlayer extends Avatar {

    private final PlayerInfo playerInfo;

    protected AbstractClientPlayer(PlayerInfo info, double x, double y, double z) {
        super(info.getProfile().id(), info.getProfile().name(), x, y, z);
        playerInfo = info;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Override
    public PlayerSkin getSkin() {
        return playerInfo.getSkin();
    }
}
