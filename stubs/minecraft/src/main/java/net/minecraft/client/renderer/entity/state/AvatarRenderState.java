// Stand-in for Minecraft's AvatarRenderState: a player's render state with its skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends EntityRenderState {

    public PlayerSkin skin;
}
