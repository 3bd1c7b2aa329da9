// Stand-in for Minecraft's PlayerModel: the six parts of a player, wide or slim arms.
package net.minecraft.client.model.player;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends EntityModel<AvatarRenderState> {

    /**
     * Only the six base boxes, unlike Minecraft's player model, which also has the hat, jacket,
     * sleeve and trouser layers.
     */
    public final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    public PlayerModel(boolean slim) {
        int arm = slim ? 3 : 4;
        float shoulder = slim ? 2.5f : 2f;
        head = new ModelPart(0, 0, -4, -8, -4, 8, 8, 8, 0, 0, 0);
        body = new ModelPart(16, 16, -4, 0, -2, 8, 12, 4, 0, 0, 0);
        rightArm = new ModelPart(40, 16, 1 - arm, -2, -2, arm, 12, 4, -5, shoulder, 0);
        leftArm = new ModelPart(32, 48, -1, -2, -2, arm, 12, 4, 5, shoulder, 0);
        rightLeg = new ModelPart(0, 16, -2, 0, -2, 4, 12, 4, -1.9f, 12, 0);
        leftLeg = new ModelPart(16, 48, -2, 0, -2, 4, 12, 4, 1.9f, 12, 0);
    }

    @Override
    public List<ModelPart> allParts() {
        return List.of(head, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /** Every part back to its rest pose, then the idle sway of the arms. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        for (ModelPart part : allParts()) part.resetPose();
        float sway = (float) Math.cos(state.ageInTicks * 0.09f) * 0.05f + 0.05f;
        float swing = (float) Math.sin(state.ageInTicks * 0.067f) * 0.05f;
        rightArm.zRot += sway;
        rightArm.xRot += swing;
        leftArm.zRot -= sway;
        leftArm.xRot -= swing;
    }
}
