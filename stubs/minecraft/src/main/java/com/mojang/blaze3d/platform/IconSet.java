// Stand-in for Minecraft's IconSet: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.platform;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/** The window icons of the game. */
public enum IconSet {
    RELEASE;

    private static final int[] SIZES = {16, 32, 48, 128, 256};

    /** {@code icons/icon_NxN.png} from the pack; a pack without them gets the drawn grass block. */
    public List<IoSupplier<InputStream>> getStandardIcons(PackResources pack) throws IOException {
        List<IoSupplier<InputStream>> icons = new ArrayList<>();
        for (int size : SIZES) {
            IoSupplier<InputStream> icon = pack.getRootResource("icons/icon_" + size + "x" + size + ".png");
            if (icon == null) {
                byte[] png = grassBlock(size);
                icon = () -> new ByteArrayInputStream(png);
            }
            icons.add(icon);
        }
        return icons;
    }

    private static byte[] grassBlock(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0x866043));
        g.fillRect(0, 0, size, size);
        g.setColor(new java.awt.Color(0x5DA13A));
        g.fillRect(0, 0, size, size * 5 / 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
