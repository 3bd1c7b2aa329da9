// Stand-in for Minecraft's RenderLayer: extra drawing over a living entity's model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {

    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    /** The parent's model, already posed for this frame. */
    public M getParentModel() {
        return renderer.getModel();
    }

    /** Called with the pose stack in model space (blocks, y down), after the model. */
    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                                float yRot, float xRot);
}
