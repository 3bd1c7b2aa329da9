// Stand-in for Minecraft's EntityModel: a model posed from a render state.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {

    public abstract void setupAnim(S state);

    public abstract List<ModelPart> allParts();
}
