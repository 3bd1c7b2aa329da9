// Stand-in for Minecraft's ModelPart: one box of a model, its pivot and rotation, drawn as six textured quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Quaternionf;

public final class ModelPart {

    /** Pivot in model pixels and rotation in radians. */
    public float x, y, z, xRot, yRot, zRot;

    private final float restX, restY, restZ;
    /** Per face, four corners of (x, y, z) in blocks and (u, v) in 0..1. */
    private final float[][] quads = new float[6][20];

    /**
     * A box of w×h×d pixels from (x0, y0, z0), pivoted at (px, py, pz), whose faces take the
     * usual box layout of a 64×64 skin from (u, v).
     */
    public ModelPart(int u, int v, float x0, float y0, float z0, int w, int h, int d, float px, float py, float pz) {
        x = restX = px;
        y = restY = py;
        z = restZ = pz;
        // Texture region (u, v, width, height), then the corners at its (u0 v0), (u1 v0) and (u0 v1)
        // as bits of the box's far side: 1 x, 2 y, 4 z. Front -z, back +z, right -x, left +x, top -y, bottom +y.
        int[][] faces = {
            {u + d, v + d, w, h, 0, 1, 2}, {u + d + w + d, v + d, w, h, 5, 4, 7},
            {u, v + d, d, h, 4, 0, 6}, {u + d + w, v + d, d, h, 1, 5, 3},
            {u + d, v, w, d, 4, 5, 0}, {u + d + w, v, w, d, 2, 3, 6}};
        for (int f = 0; f < 6; f++) {
            int[] face = faces[f];
            int[] corners = {face[4], face[5], face[4] ^ face[5] ^ face[6], face[6]};
            for (int i = 0; i < 4; i++) {
                int c = corners[i];
                float[] q = quads[f];
                q[i * 5] = (x0 + ((c & 1) == 0 ? 0 : w)) / 16f;
                q[i * 5 + 1] = (y0 + ((c & 2) == 0 ? 0 : h)) / 16f;
                q[i * 5 + 2] = (z0 + ((c & 4) == 0 ? 0 : d)) / 16f;
                q[i * 5 + 3] = (face[0] + (i == 1 || i == 2 ? face[2] : 0)) / 64f;
                q[i * 5 + 4] = (face[1] + (i >= 2 ? face[3] : 0)) / 64f;
            }
        }
    }

    /** Back to the pose the model was built with. */
    public void resetPose() {
        x = restX;
        y = restY;
        z = restZ;
        xRot = yRot = zRot = 0;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer) {
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (float[] q : quads) {
            for (int i = 0; i < 20; i += 5) consumer.addVertex(pose, q[i], q[i + 1], q[i + 2]).setUv(q[i + 3], q[i + 4]);
        }
        poseStack.popPose();
    }
}
