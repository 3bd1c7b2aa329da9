// Stand-in for Minecraft's PlayerInfo: only what the cosmetics module and the game use.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player's entry in the server's player list: profile and skin. */
public class PlayerInfo {

    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile, PlayerSkin skin) {
        this.profile = profile;
        this.skin = skin;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The cosmetics module rewrites what this returns. */
    public PlayerSkin getSkin() {
        return skin;
    }
}
