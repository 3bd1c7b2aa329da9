package net.renleza.cosmetics.module;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Png;

/**
 * Textures de la roda, pre-renderitzades en un fil de fons.
 *
 * Nou textures: la base (vora i separadors entre sectors, amb el vidre de
 * tots els sectors) i una per cada sector ressaltat. Es mostregen 3x3
 * subpíxels per píxel per suavitzar les vores.
 */
public final class WheelTextures {

    /** La generació no es fa al fil del joc. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive. Minimum priority keeps generation behind
        // the game threads.
        Thread t = new Thread(r, "renleza-wheel-render");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Índexs de les textures: la base i el primer sector. */
    static final int BASE = 0, SECTOR_0 = 1;

    private static volatile byte[][] pending;
    private static volatile String pendingKey = "";
    /**
     * requestedKey and readyKey are touched only on the render thread. The background thread
     * writes only the two volatile fields above.
     */
    private static String requestedKey = "";
    private static String readyKey = "";
    /** Només tocat des del fil de renderització. */
    private static Object[] ids;

    /** La clau canvia amb el radi i amb l'escala de la GUI. */
    public static String key(int apothem, int guiScale) {
        // Example: radius 92 at GUI scale 2 gives "92@2".
        return apothem + "@" + guiScale;
    }

    /** Demana la generació si la clau és nova i puja el resultat quan és a punt. */
    public static void ensure(int apothem, int guiScale) throws Exception {
        String key = key(apothem, guiScale);
        // One job per change of key. Switching back to an earlier key regenerates it, because
        // requestedKey holds only the latest.
        if (!key.equals(requestedKey)) {
            requestedKey = key;
            BG.submit(() -> {
                try {
                    long t0 = System.nanoTime();
                    byte[][] pngs = generate(apothem, guiScale);
                    // La clau i les dades es publiquen juntes: el fil de renderització no veu
                    // mai la clau nova amb les dades antigues.
                    synchronized (WheelTextures.class) {
                        pendingKey = key;
                        pending = pngs;
                    }
                    Log.log("roda pre-renderitzada " + key + " en "
                            + (System.nanoTime() - t0) / 1_000_000 + " ms (fil de fons)");
                } catch (Throwable t) {
                    Log.log("RODA PRE-RENDERITZADA HA FALLAT: " + t);
                    // requestedKey queda fixada: no es reintenta per a aquesta clau.
                }
            });
        }

        // La pujada a la GPU es fa des d'aquí, al fil de renderització.
        byte[][] pngs;
        String pngsKey;
        synchronized (WheelTextures.class) {
            pngs = pending;
            pngsKey = pendingKey;
        }
        // Uploads only a result for the current size that is not already on the GPU. A stale
        // result for an older key is left unused.
        if (pngs != null && pngsKey.equals(key) && !readyKey.equals(key)) {
            upload(pngs, key);
        }
    }

    /** Null mentre les textures d'aquesta mida no són pujades a la GPU. */
    public static Object[] ready(int apothem, int guiScale) {
        return readyKey.equals(key(apothem, guiScale)) ? ids : null;
    }

    /** Registra les textures noves i allibera les anteriors. */
    private static void upload(byte[][] pngs, String key) throws Exception {
        // The new textures are registered before the old ones are released.
        Object[] reg = new Object[pngs.length];
        for (int i = 0; i < pngs.length; i++)
            reg[i] = Mc.registerTexture("wheel/" + i, pngs[i], "renleza wheel");

        if (ids != null)
            for (Object t : ids) Mc.releaseTexture(t);

        ids = reg;
        readyKey = key;
        Log.log("roda: " + pngs.length + " textures pujades a la GPU (" + key + ")");
    }

    // ── generació (fil de fons) ───────────────────────────────────────────

    private static byte[][] generate(int apothem, int guiScale) throws Exception {
        /* Subpíxels per costat de cada píxel. */
        final int u = 3;
        // One texture pixel per screen pixel. For example, 92 at scale 2 gives 368 × 368.
        final int res = 2 * apothem * guiScale;
        final double R = (double) apothem * guiScale;
        // The rim is 1.1 GUI units thick, so 2.2 px at scale 2.
        final double borde = 1.1 * guiScale;     // gruix de la vora, en píxels finals
        final double halfSeparator = 0.55 * guiScale; // mig gruix dels separadors
        final double buit = R - borde;
        // The eight face normals at 45° steps. The largest dot product with them is the octagonal
        // distance tested against R.
        final double[] dx = new double[8], dy = new double[8];
        for (int s = 0; s < 8; s++) {
            dx[s] = Math.cos(Math.PI / 4 * s);
            dy[s] = Math.sin(Math.PI / 4 * s);
        }

        // Index 0 is the base, and 1..8 are the sector highlights, matching SECTOR_0 + s.
        int[][] px = new int[1 + 8][res * res];   // ARGB

        for (int py = 0; py < res; py++) for (int ppx = 0; ppx < res; ppx++) {
            int edgeHits = 0;
            int[] sectorHits = new int[8];
            for (int sy = 0; sy < u; sy++) for (int sx = 0; sx < u; sx++) {
                double wx = ppx + (sx + 0.5) / u - res / 2.0;
                double wy = py + (sy + 0.5) / u - res / 2.0;

                // Distància octogonal al centre.
                double fora = -1e9;
                for (int s = 0; s < 8; s++) fora = Math.max(fora, dx[s] * wx + dy[s] * wy);
                if (fora > R) continue;                  // fora de l'octògon
                if (fora > buit) { edgeHits++; continue; }    // la vora
                /*
                 * Sector del subpíxel (0 = dalt, en sentit horari) i distància
                 * perpendicular a la línia que el separa del veí.
                 */
                double da = Math.atan2(wy, wx);
                double adeg = Math.toDegrees(da) + 90;
                if (adeg < 0) adeg += 360;
                // Same numbering as WheelModule.sectorOf, so highlight s lines up with selected.
                int s = (int) Math.round(adeg / 45) % 8;
                double centre = 45 * s;
                // Angular distance from the sector's centre line, from 0 to 22.5°.
                double distL = Math.abs(((adeg - centre + 540) % 360) - 180);
                // r·sin(22.5° − distL) is the perpendicular distance to the nearer dividing ray,
                // in pixels.
                double perpPx = Math.hypot(wx, wy) * Math.sin(Math.toRadians(22.5 - distL));
                if (perpPx < halfSeparator) { edgeHits++; continue; }    // separador

                sectorHits[s]++;   // interior del sector
            }
            int glass = 0;
            for (int a : sectorHits) glass += a;
            int any = edgeHits + glass;
            int idx = py * res + ppx;
            if (any > 0) {
                // Colour is weighted by rim/separator versus glass hits, and alpha is coverage.
                // For example, 9 of 9 subpixels gives 255, and 4 gives 113.
                int r = (11 * edgeHits + 34 * glass) / any;
                int g = (16 * edgeHits + 49 * glass) / any;
                int b = (22 * edgeHits + 64 * glass) / any;
                int a = (any * 255 / (u * u));
                px[BASE][idx] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            for (int s = 0; s < 8; s++) if (sectorHits[s] > 0) {
                int a = sectorHits[s] * 255 / (u * u);
                // A fixed RGB, with alpha from how many of the 9 subpixels fall inside sector s.
                px[SECTOR_0 + s][idx] = (a << 24) | 0x00E67E22;
            }
        }

        byte[][] out = new byte[9][];
        for (int i = 0; i < 9; i++) out[i] = Png.encode(px[i], res, res);
        return out;
    }

    private WheelTextures() {}
}
