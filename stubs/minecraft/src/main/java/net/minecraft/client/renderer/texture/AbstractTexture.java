// Stand-in for Minecraft's AbstractTexture: only what the cosmetics module and the game loop use.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture the {@link TextureManager} holds. */
public abstract class AbstractTexture {

    /** The pixels drawn from, or null. */
    public abstract BufferedImage image();

    public void close() {
    }
}
