// Stand-in for Minecraft's LivingEntity: only what the cosmetics module and the game use.
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity with a body that turns. */
public abstract class LivingEntity extends Entity {

    /** Degrees; 0 faces the viewer of the front view. */
    public float yBodyRot;

    protected LivingEntity(UUID uuid, String name, double x, double y, double z) {
        super(uuid, name, x, y, z);
    }
}
