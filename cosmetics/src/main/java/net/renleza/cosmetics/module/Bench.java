package net.renleza.cosmetics.module;

import java.util.Arrays;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;

/** Medició de rendiment en funcionament real: fotogrames per segon i cost del meu codi
 *  per fotograma, mesurats amb System.nanoTime.
 *
 *  Amb -Drenleza.bench=true es recorre un cicle de nivells (6 s cadascun), començant 25 s
 *  després del primer fotograma sense pantalla oberta. */
public final class Bench {

    public static final boolean ON = Boolean.getBoolean("renleza.bench");

    /**
     * Kept in ascending order for the binarySearch in perf, and index-aligned with NAMES.
     */
    private static final int[] LEVELS = {0, 1, 3, 7, 15};
    private static final String[] NAMES = {"res (línia base)", "només atenuació",
            "+ base", "+ sector", "roda completa"};
    private static final long WARMUP_NS   =  25_000_000_000L;
    private static final long PHASE_NS    =   6_000_000_000L;
    private static final long LOG_EVERY_NS =  3_000_000_000L;

    private static long start;
    private static boolean pauseLogged;

    private static long lastFrameNs, lastLogNs;
    private static long sumDt, sumCost;
    private static long frames;
    private static int currentLevel = -1;

    /** El nivell actual del cicle; 0 mentre hi ha una pantalla oberta o durant l'escalfament. */
    public static int level() throws Exception {
        Object screen = Mc.screen();
        if (screen != null) {                                  // pantalla oberta: el cicle es reinicia
            // Logs once per switch into a screen, because start is nonzero again only after a
            // frame with no screen open.
            if (start != 0 || !pauseLogged) {
                pauseLogged = true;
                Log.log("bench: en pausa, pantalla oberta: " + screen.getClass().getSimpleName());
            }
            start = 0;
            return 0;
        }
        long now = System.nanoTime();
        // Zero means not started, so the warm-up restarts every time a screen closes.
        if (start == 0) start = now + WARMUP_NS;
        if (now < start) return 0;
        WheelModule.select(3);
        // 6 s per level and 30 s per cycle: 40 s past warm-up gives 40/6 = 6 and 6 % 5 = 1, so
        // level 1.
        return LEVELS[(int) (((now - start) / PHASE_NS) % LEVELS.length)];
    }

    /**
     * @param level          el nivell amb el qual s'ha dibuixat aquest fotograma
     * @param renderEndNs    instant en què comença el meu codi en aquest fotograma
     * @param callEndNs      instant en què acaba el meu codi en aquest fotograma
     */
    public static void perf(int level, long renderEndNs, long callEndNs) {
        // A frame that follows one drawn at another level is skipped, so an average never mixes
        // levels.
        if (lastFrameNs != 0 && currentLevel == level) {
            sumDt += renderEndNs - lastFrameNs;
            sumCost += callEndNs - renderEndNs;
            frames++;
        }
        lastFrameNs = renderEndNs;

        // s'escriu en canviar de nivell, o cada LOG_EVERY_NS si el nivell és actiu o el bench està engegat
        boolean due = currentLevel != level
                || callEndNs - lastLogNs > LOG_EVERY_NS && (level > 0 || ON);
        if (due && frames > 0 && (currentLevel > 0 || ON)) {
            String name = ON ? NAMES[Math.max(0, Arrays.binarySearch(LEVELS, currentLevel))]
                    : "roda oberta";
            Log.log(String.format(
                    "perf [%s]: %.0f FPS (%.2f ms/fotograma), cost del meu codi %.0f µs/fotograma, %d fotogrames",
                    name, 1e9 * frames / sumDt, sumDt / 1e6 / frames, sumCost / 1000.0 / frames, frames));
        }
        // Each log starts a fresh window: 180 frames over 3e9 ns logs 60 FPS and 16.67 ms.
        if (currentLevel != level || due) {
            currentLevel = level; frames = 0;
            sumDt = sumCost = 0;
        }
        if (due) lastLogNs = callEndNs;
    }

    private Bench() {}
}
