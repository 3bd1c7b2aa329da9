package net.renleza.cosmetics.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Codifica píxels ARGB com a PNG (amb alfa), el que llegeix {@code NativeImage.read}. */
public final class Png {

	public static byte[] encode(int[] argb, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, argb, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", out)) throw new IOException("no hi ha escriptor PNG");
		return out.toByteArray();
	}

	private Png() {
	}
}
