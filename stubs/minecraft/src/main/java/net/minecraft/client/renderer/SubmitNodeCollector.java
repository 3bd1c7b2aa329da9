// Stand-in for Minecraft's SubmitNodeCollector: only what the cosmetics module and the renderers use.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {

    /** Writes its vertices, in quads, when the collector asks. */
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
