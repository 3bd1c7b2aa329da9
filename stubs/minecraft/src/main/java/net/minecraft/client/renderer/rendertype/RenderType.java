// Stand-in for Minecraft's RenderType: how quads are drawn; here only the texture they take colour from.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
