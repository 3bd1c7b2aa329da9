package net.renleza.cosmetics.module;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * The 2D HUD layer that runs once per rendered frame: keeps {@link Mc} in sync, drives the module ticks, and
 * paints the wheel and social overlays on top of the world.
 */
public final class OverlayModule {
    private OverlayModule() {}

    /**
     * Once set, this stays set: every later frame returns at once.
     */
    private static boolean off;
    private static long frames;
    private static final boolean BANNER = Boolean.getBoolean("renleza.debug.banner");

    public static void frame(Object ctx) {
        if (off || Switches.off("overlay")) return;
        long t0 = System.nanoTime();
        int level = 0;
        try {
            if (!Mc.resolved()) Mc.resolve(ctx); // once; later frames are cheap
            Assets.ensureLoaded();
            Wardrobe.tick();
            EmoteModule.tick();
            RelayModule.tick();
            SocialModule.tick();
            TokenModule.tick();
            // Test hooks fire by frame count. frames is only raised further down, so each hook
            // sees how many frames completed before this one.
            if (WARM && frames == 60) CosmeticModule.warm(); // test: warms the cosmetics up front
            if (SHOTS.contains(frames)) { Log.log("captura al fotograma " + frames); Mc.screenshot(new File(System.getProperty("renleza.shot.dir", "."))); }
            if (CLICK != null && frames == (long) CLICK[0]) { Log.log("clic de depuraci\u00f3 " + CLICK[1] + "," + CLICK[2]); Mc.clickScreen(CLICK[1], CLICK[2]); }
            if (CAMERA != null && frames == 300) Mc.setCameraType(CAMERA);
            if (MENU_AUTO && frames == 1200) MenuModule.openForTest(); // test: opens the menu
            if (MENU_AUTO && frames == 1500) EmoteModule.start(1); // test: starts an emote
            if (MENU_AUTO && frames == 1800) MenuModule.closeForTest(); // test: closes the menu

            if (BANNER) { // debug banner with the game version
                Mc.fill(ctx, 6, 6, 150, 24, 0xFFC0392B);
                Mc.text(ctx, "RenleZa " + System.getProperty("renleza.mc.version", "?"), 12, 11, 0xFFFFFFFF);
            }
            // While the wheel is closed it is preheated every 30 frames.
            if (!WheelModule.isOpen() && frames % 30 == 0) WheelModule.preheat();
            level = level();
            if (level > 0) WheelModule.draw(ctx, level);
            else WheelModule.drawToast(ctx);
            SocialModule.draw(ctx);
            // Logs after the first and the 300th successful frame.
            if (++frames == 1 || frames == 300) Log.log("hook frame #" + frames + " OK");
            Bench.perf(level, t0, System.nanoTime());
        } catch (Throwable t) { // a broken frame turns the overlay off for good, never the client
            off = true; WheelModule.close("error de l'overlay"); Log.log("OVERLAY DESACTIVAT: " + t);
        }
    }

    /**
     * Read once when the class loads. Changing the property later has no effect.
     */
    private static final boolean WARM = Boolean.getBoolean("renleza.cosmetic.warm");
    private static final boolean MENU_AUTO = Boolean.getBoolean("renleza.menu.auto");

    private static int level() throws Exception {
        if (WheelModule.isOpen()) {
            // The open wheel draws at level 15 while no screen is shown; a screen opening closes it.
            if (Mc.screen() == null) return WheelModule.FULL;
            // Closing the wheel falls through to the normal level.
            WheelModule.close("s'ha obert una pantalla");
        }
        // 0 draws only the toast.
        return Bench.ON ? Bench.level() : 0;
    }

    /**
     * A comma-separated list of frame numbers with blank entries skipped. A non-number fails when
     * the class loads.
     */
    private static final Set<Long> SHOTS = new HashSet<>(); static { for (String s : System.getProperty("renleza.shot", "").split(",")) if (!s.isBlank()) SHOTS.add(Long.parseLong(s.trim())); }
    /**
     * Expects "frame:x:y"; the frame value is compared as a long.
     */
    private static final double[] CLICK = System.getProperty("renleza.click") == null ? null : Arrays.stream(System.getProperty("renleza.click").split(":")).mapToDouble(Double::parseDouble).toArray();
    private static final String CAMERA = System.getProperty("renleza.camera");
}
