// Stand-in for Minecraft's Main: only what the cosmetics module and the game loop use.
package net.minecraft.client.main;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;

/**
 * Starts the game and runs about 60 frames a second until the window closes, or for {@code mc.frames} frames
 * when that property is set (headless runs have no window to close).
 */
public class Main {

    public static void main(String[] args) {
        try {
            Minecraft minecraft = boot();
            long frames = Long.getLong("mc.frames", 0);
            for (long n = 0; (frames <= 0 || n < frames) && !minecraft.getWindow().shouldClose(); n++) {
                long start = System.nanoTime();
                minecraft.runFrame();
                LockSupport.parkNanos(16_666_667L - (System.nanoTime() - start));
            }
        } catch (Throwable t) {
            // As the game's crash: the window goes with it.
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Starts the game without a frame loop, or returns the one already started; tests then call {@code runFrame()}. */
    public static synchronized Minecraft boot() {
        Minecraft running = Minecraft.getInstance();
        return running != null ? running : new Minecraft();
    }
}
