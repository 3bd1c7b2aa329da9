// Stand-in for Minecraft's LivingEntityRenderer: poses the model, submits its parts and then every layer.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends EntityRenderState,
        M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {

    /** Full sky and block light, packed. */
    private static final int FULL_BRIGHT = 0xF000F0;

    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    /** From the feet (y up, +z towards the viewer) into model space (pixels / 16, y down, the face at -z). */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - state.bodyRot)));
        poseStack.scale(-1, -1, 1);
        poseStack.translate(0, -1.501f, 0);
        model.setupAnim(state);
        RenderType type = RenderTypes.entityCutout(getTextureLocation(state));
        for (ModelPart part : model.allParts()) collector.submitModelPart(part, poseStack, type);
        // Layers always get full-bright light and a pitch of 0 here, with the body rotation as the
        // yaw, whereas Minecraft passes the state's light and its head yaw and pitch.
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, FULL_BRIGHT, state, state.bodyRot, 0);
        poseStack.popPose();
        super.submit(state, poseStack, collector);
    }
}
