// Stand-in for Minecraft's VertexConsumer: only the calls the cosmetics module and the models make.
package com.mojang.blaze3d.vertex;

/** Takes vertices one after another; each setter applies to the last vertex added. */
public interface VertexConsumer {

    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
