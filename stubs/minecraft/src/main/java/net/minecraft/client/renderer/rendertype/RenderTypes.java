// Stand-in for Minecraft's RenderTypes: only entityCutout.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {

    /** Textured quads whose transparent texels are left out. */
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    private RenderTypes() {
    }
}
