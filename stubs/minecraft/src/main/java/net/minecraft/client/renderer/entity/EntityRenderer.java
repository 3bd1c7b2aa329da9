// Stand-in for Minecraft's EntityRenderer: extracts an entity's render state and submits its name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    private static final long START = System.nanoTime();

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        state.ageInTicks = (System.nanoTime() - START) / 5e7f;
        state.nameTag = getNameTag(entity);
    }

    /** The cosmetics module rewrites what this returns. */
    protected Component getNameTag(T entity) {
        return entity.getDisplayName();
    }

    /** The name tag, half a block above a player's head (the pose stands at the feet). */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (state.nameTag == null) return;
        poseStack.pushPose();
        poseStack.translate(0, 2.3f, 0);
        collector.submitNameTag(poseStack, state.nameTag);
        poseStack.popPose();
    }
}
