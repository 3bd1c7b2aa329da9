// Stand-in for Minecraft's Avatar: only what the cosmetics module and the game use.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.player.PlayerSkin;

/** A living entity drawn with a player model and skin. */
public abstract class Avatar extends LivingEntity {

    protected Avatar(UUID uuid, String name, double x, double y, double z) {
        super(uuid, name, x, y, z);
    }

    public abstract PlayerSkin getSkin();
}
