// Stand-in for Minecraft's EntityRendererProvider: only its Context, which renderers are built with.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {

    /** What a renderer is built with (nothing needed here). */
    class Context {
    }
}
