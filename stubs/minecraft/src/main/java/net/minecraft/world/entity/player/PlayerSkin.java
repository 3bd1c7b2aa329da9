// Stand-in for Minecraft's PlayerSkin: only what the cosmetics module and the game use.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's textures and model shape. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
}
