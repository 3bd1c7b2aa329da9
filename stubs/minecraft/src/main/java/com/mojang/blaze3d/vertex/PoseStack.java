// Stand-in for Minecraft's PoseStack: a stack of poses (JOML matrices) that renderers push, transform and pop.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {

    private final ArrayDeque<Pose> poses = new ArrayDeque<>(List.of(new Pose(new Matrix4f(), new Matrix3f())));

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // Normals take the inverse scale; their length does not matter.
        last().normal().scale(1 / x, 1 / y, 1 / z);
    }

    public void mulPose(Quaternionf rotation) {
        last().pose().rotate(rotation);
        last().normal().rotate(rotation);
    }

    public void pushPose() {
        poses.addLast(new Pose(new Matrix4f(last().pose()), new Matrix3f(last().normal())));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** The position matrix and the normal matrix of one level. */
    public record Pose(Matrix4f pose, Matrix3f normal) {
    }
}
