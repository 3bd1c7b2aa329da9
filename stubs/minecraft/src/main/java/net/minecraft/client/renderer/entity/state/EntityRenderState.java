// Stand-in for Minecraft's EntityRenderState: what a renderer reads of an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {

    /** Ticks (20 a second) since the game started. */
    public float ageInTicks;
    /** Degrees; 0 faces the viewer. */
    public float bodyRot;
    /** Drawn above the entity; null draws none. */
    public Component nameTag;
}
