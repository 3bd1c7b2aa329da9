// Stand-in for Minecraft's OrderedSubmitNodeCollector: what renderers submit to be drawn this frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;

public interface OrderedSubmitNodeCollector {

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    /** Text centred above the pose's origin. */
    void submitNameTag(PoseStack poseStack, Component text);
}
