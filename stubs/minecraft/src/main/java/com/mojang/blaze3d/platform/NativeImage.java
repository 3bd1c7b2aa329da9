// Stand-in for Minecraft's NativeImage: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Decoded pixels, held as an ARGB {@link BufferedImage}. */
public class NativeImage {

    private final BufferedImage pixels;

    public NativeImage(BufferedImage pixels) {
        this.pixels = pixels;
    }

    /** Decodes PNG bytes. */
    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        if (decoded == null) throw new IOException("not an image");
        BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.createGraphics().drawImage(decoded, 0, 0, null);
        return new NativeImage(argb);
    }

    public BufferedImage image() {
        return pixels;
    }
}
