// Stand-in for Minecraft's RenderTarget: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.pipeline;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The frame buffer: the image a frame is drawn into, and a copy of the last finished frame. */
public class RenderTarget {

    public final int width;
    public final int height;
    private final BufferedImage drawing;
    private final BufferedImage shown;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        drawing = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** The image the current frame is drawn into. */
    public BufferedImage drawing() {
        return drawing;
    }

    /** Ends the frame: it becomes the shown one. */
    public void swap() {
        synchronized (shown) {
            copy(drawing, shown);
        }
    }

    /** The last finished frame; lock it while reading. */
    public BufferedImage shown() {
        return shown;
    }

    /** A copy of the last finished frame. */
    public BufferedImage image() {
        synchronized (shown) {
            return copy(shown, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
        }
    }

    private static BufferedImage copy(BufferedImage from, BufferedImage to) {
        Graphics2D g = to.createGraphics();
        g.drawImage(from, 0, 0, null);
        g.dispose();
        return to;
    }
}
