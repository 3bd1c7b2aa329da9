// Stand-in for Minecraft's Entity: only what the cosmetics module and the game use.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Something in the world with an id, a name and a position. */
public abstract class Entity {

    private final UUID uuid;
    private final String name;
    private final double x, y, z;

    protected Entity(UUID uuid, String name, double x, double y, double z) {
        this.uuid = uuid;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }

    public Component getDisplayName() {
        return Component.literal(name);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
