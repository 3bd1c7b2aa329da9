// Stand-in for Minecraft's GpuBackend: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.systems;

import java.awt.GraphicsEnvironment;

/** What draws the frames: Java2D shown in an AWT window, or Java2D only (headless). */
public record GpuBackend(String name, boolean windowed) {

    /** AWT under a display; headless when {@code java.awt.headless=true} or there is no display. */
    public static GpuBackend forEnvironment() {
        return GraphicsEnvironment.isHeadless() ? new GpuBackend("headless", false) : new GpuBackend("awt", true);
    }
}
