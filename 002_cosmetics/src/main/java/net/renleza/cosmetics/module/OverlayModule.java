package net.renleza.cosmetics.module;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * La capa de pintura de cada fotograma: dibuixa la rueda i, si alguna cosa
 * falla, es desactiva sense aturar el joc.
 */
public final class OverlayModule {

    private OverlayModule() {}

    /**
     * Set on the first failure and never cleared, so the overlay stays off for the rest of the
     * run.
     */
    private static boolean off;
    /**
     * Only frames that finish are counted. The checks run before the increment, so "frames == 60"
     * fires on the 61st call.
     */
    private static long frames;

    /** Un cartellet a la pantalla per veure que és viu (sessions manuals). */
    private static final boolean BANNER = Boolean.getBoolean("renleza.debug.banner");

    /** Proves desateses: captures als fotogrames indicats i un clic de depuració. */
    private static final Set<Long> SHOTS = new HashSet<>();
    static {
        // A non-numeric entry throws NumberFormatException while the class initialises, which is
        // outside frame()'s try.
        for (String s : System.getProperty("renleza.shot", "").split(","))
            if (!s.isBlank()) SHOTS.add(Long.parseLong(s.trim()));
    }
    /**
     * The format is "frame:x:y". Fewer than three fields fail at CLICK[2] inside the try and
     * switch the overlay off.
     */
    private static final double[] CLICK =
            System.getProperty("renleza.click") == null ? null
            : Arrays.stream(System.getProperty("renleza.click").split(":"))
                    .mapToDouble(Double::parseDouble).toArray();
    private static final String CAMERA = System.getProperty("renleza.camera");

    public static void frame(Object context) {
        if (off || Switches.off("overlay"))
            return;
        long started = System.nanoTime();
        try {
            if (!Mc.resolved())
                Mc.resolve(context);
            Assets.ensureLoaded();
            Wardrobe.tick();
            EmoteModule.tick();
            if (WARM && frames == 60) CosmeticModule.warm();
            if (SHOTS.contains(frames)) {
                Log.log("captura al fotograma " + frames);
                Mc.screenshot(new File(
                        System.getProperty("renleza.shot.dir", ".")));
            }
            if (CLICK != null && frames == (long) CLICK[0]) {
                Log.log("clic de depuraci\u00f3 " + CLICK[1] + "," + CLICK[2]);
                Mc.clickScreen(CLICK[1], CLICK[2]);
            }
            if (CAMERA != null && frames == 300) Mc.setCameraType(CAMERA);
            // Autoprova: obre el menú al fotograma 1200, inicia l'emote 1 al
            // 1500 i tanca el menú al 1800.
            if (MENU_AUTO && frames == 1200) MenuModule.openForTest();
            if (MENU_AUTO && frames == 1500) EmoteModule.start(1);
            if (MENU_AUTO && frames == 1800) MenuModule.closeForTest();
            if (BANNER) {
                Mc.fill(context, 6, 6, 150, 24, 0xFFC0392B);
                Mc.text(context, "RenleZa " + System.getProperty("renleza.mc.version", "?"),
                        12, 11, 0xFFFFFFFF);
            }
            // Amb la rueda tancada, la preescalfa cada 30 fotogrames.
            if (!WheelModule.isOpen() && frames % 30 == 0) WheelModule.preheat();
            int level = level();
            if (level > 0)
                WheelModule.draw(context, level);
            else
                WheelModule.drawToast(context);
            frames++;
            if (frames == 1 || frames == 300)
                Log.log("hook frame #" + frames + " OK");
            Bench.perf(level, started, System.nanoTime());
        } catch (Throwable e) {
            // Any Throwable, Errors included, turns the overlay off and closes the wheel so the
            // game keeps running.
            off = true;
            WheelModule.close("error de l'overlay");
            Log.log("OVERLAY DESACTIVAT: " + e);
        }
    }

    /** Nivell de dibuix: 15 amb la rueda oberta i sense cap pantalla; si no, el del banc. */
    private static int level() throws Exception {
        if (WheelModule.isOpen()) {
            if (Mc.screen() == null) return WheelModule.FULL;
            // Another screen takes priority: the wheel closes and drawing falls back to the bench
            // level.
            WheelModule.close("s'ha obert una pantalla");
        }
        return Bench.ON ? Bench.level() : 0;
    }

    /** Automatitzacions de prova. */
    private static final boolean WARM = Boolean.getBoolean("renleza.cosmetic.warm");
    /**
     * These are declared last but read only from frame(), which cannot run before class
     * initialisation has set them.
     */
    private static final boolean MENU_AUTO = Boolean.getBoolean("renleza.menu.auto");
}
