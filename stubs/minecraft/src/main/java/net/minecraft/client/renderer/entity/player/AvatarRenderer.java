// Stand-in for Minecraft's AvatarRenderer: the player renderer, wide or slim.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(slim));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        // Only the body rotation and the skin are copied here, whereas Minecraft's player renderer
        // fills many more fields of the state.
        state.bodyRot = avatar.yBodyRot;
        state.skin = avatar.getSkin();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
