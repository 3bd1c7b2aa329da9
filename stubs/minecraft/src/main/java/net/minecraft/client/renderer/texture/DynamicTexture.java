// Stand-in for Minecraft's DynamicTexture: only what the cosmetics module and the game loop use.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory; the supplier names it for debugging. */
public class DynamicTexture extends AbstractTexture {

    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    @Override
    public BufferedImage image() {
        return pixels == null ? null : pixels.image();
    }

    @Override
    public void close() {
        pixels = null;
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label.get() + "]";
    }
}
