package net.renleza.cosmetics.module;

import net.renleza.cosmetics.core.Keys;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * La roda d'emotes.
 *
 * S'obre amb la tecla de roda, es tria amb el moviment del ratolí i un clic,
 * i es tanca en deixar anar la tecla. Les textures es pre-renderitzen en un
 * fil de fons (WheelTextures).
 */
public final class WheelModule {

    /**
     * Action codes as passed in by the caller. Any value other than ACTION_RELEASE counts as held
     * for F3.
     */
    private static final int ACTION_PRESS = 1;
    private static final int ACTION_RELEASE = 0;

    /* ── mides ─────────────────────────────────────────────────────────── */

    /** Longitud màxima del palet virtual i radi màxim de la roda. */
    private static final double STICK_LEN = 40.0;
    /**
     * Cap on the wheel radius in GUI units, also used for the texture size.
     */
    private static final int MAX_APOTHEM = 92;

    /** Capes del dibuix. */
    public static final int DIM = 1 << 0;
    public static final int BASE = 1 << 1;
    public static final int SECTOR = 1 << 2;
    public static final int LABELS = 1 << 3;
    /**
     * draw takes any OR of these bits, so the dimming and the wheel can be drawn in separate
     * passes.
     */
    public static final int FULL = DIM | BASE | SECTOR | LABELS;

    /* ── estat (només es toca des del fil del joc) ─────────────────────── */

    private static boolean open;
    private static boolean off;
    private static boolean f3Down;

    private static double stickX, stickY;
    private static int selected = -1;

    /** Límit de línies de registre per sessió. */
    private static int keyLogs, moveLogs;

    /** Última posició absoluta del ratolí, per calcular deltes i resincronitzar-lo. */
    private static double lastX = Double.NaN;
    private static double lastY = Double.NaN;

    public static boolean isOpen() {
        return open;
    }

    public static void select(int index) {
        selected = index;
    }

    /** Oblida l'estat de F3. */
    public static void forgetKeys() {
        f3Down = false;
    }

    /** Tanca la roda si és oberta. */
    public static void close(String why) {
        if (open) {
            open = false;
            resyncMouse();
            Log.log("roda TANCADA (" + why + ")");
        }
    }

    // ── entrada ─────────────────────────────────────────────────────────

    /** True = ens mengem la tecla. */
    public static boolean key(Object ev, int action) {
        if (off || Switches.off("input")) return false;
        try {
            // Looked up reflectively on each event. Any failure reaches the Throwable handler,
            // which sets off. Nothing in this class clears off again.
            int key = (int) ev.getClass().getMethod("key").invoke(ev);
            int code = -1;
            try { code = (int) ev.getClass().getMethod("keycode").invoke(ev); }
            catch (NoSuchMethodException ignored) { /* no hi és en alguna versió */ }
            if (keyLogs < 40) { Log.log("key evt: key=" + key + " keycode=" + code + " action=" + action); keyLogs++; }

            // F3 es segueix per no obrir la roda amb les dreceres de depuració.
            if (Keys.isF3(ev)) { f3Down = (action != ACTION_RELEASE); return false; }

            if (!Keys.is(ev, Wardrobe.settings().wheelKey())) return false;

            // Amb F3 premuda o un modificador d'ordre, la tecla no obre la roda.
            if (action == ACTION_PRESS && !open
                    && (f3Down || Keys.hasCommandModifier(ev))) return false;

            if (action == ACTION_PRESS && !open && canOpen()) {
                open = true;
                stickX = 0;
                // The stick starts fully pointed down. sectorOf(0, 40) gives 90° + 90 = 180, and
                // 180 / 45 = 4, which is the bottom sector.
                stickY = STICK_LEN;
                selected = sectorOf(stickX, stickY);
                Log.log("roda OBERTA");
                return true;
            }

            // Deixar anar la tecla sense haver triat tanca la roda.
            if (action == ACTION_RELEASE && open) {
                close("sense triar, selected=" + selected);
                return true;
            }
            // While open, other events for the wheel key, such as repeats, are consumed. While
            // closed they pass through.
            return open;
        } catch (Throwable t) {
            // Entrada trencada → desactivem el nostre bit; la roda deixa de
            // respondre, però el joc no en queda afectat.
            off = true;
            open = false;
            Log.log("ENTRADA DESACTIVADA (key): " + t);
            return false;
        }
    }

    /**
     * Moviment del ratolí (curX, curY = posició; deltaX, deltaY = delta del cursor).
     */
    public static boolean move(double curX, double curY, double deltaX, double deltaY) {
        if (off || Switches.off("input") || !open) return false;
        if (moveLogs < 14) { Log.log("onMove a=" + curX + " b=" + curY + " c=" + deltaX + " d=" + deltaY); moveLogs++; }
        try {
            double gs = Mc.guiScale();
            // Example: with GUI scale 2, a raw delta of 10 moves the stick 10 / 2 × 1.4 = 7 units.
            stickX += deltaX / gs * 1.4;   // delta crua del cursor, escalada a GUI
            stickY += deltaY / gs * 1.4;
            double len = Math.hypot(stickX, stickY);
            // Scales back onto the circle, keeping direction. For example, (60, 80) with length
            // 100 becomes (24, 32).
            if (len > STICK_LEN) {
                stickX *= STICK_LEN / len;
                stickY *= STICK_LEN / len;
                len = STICK_LEN;
            }
            // A dead zone of 6 units keeps small jitter near the centre from changing the
            // selection.
            if (len > 6) selected = sectorOf(stickX, stickY);
        } catch (Throwable t) {
            off = true;
            open = false;
            Log.log("ENTRADA DESACTIVADA (move): " + t);
        }
        return true;   // mentre la roda és oberta, el moviment és nostre
    }

    /**
     * Moviment amb posició absoluta del ratolí: en calcula la delta respecte
     * de l'anterior i la passa a move.
     */
    public static boolean moveAbs(double absX, double absY) {
        // The first sample gives a zero delta. The position is tracked even while closed, so
        // opening does not jump.
        double deltaX = Double.isNaN(lastX) ? 0 : absX - lastX;
        double deltaY = Double.isNaN(lastY) ? 0 : absY - lastY;
        lastX = absX;
        lastY = absY;

        if (!off && !Switches.off("input") && open) {
            return move(absX, absY, deltaX, deltaY);
        }
        return false;
    }

    /** Clic: tria l'emote seleccionat i tanca la roda. */
    public static boolean button(Object ev, int action) {
        if (off || Switches.off("input") || !open) return false;
        // A press on an empty slot leaves the wheel open, but the click is still consumed.
        if (action == ACTION_PRESS && selected >= 0 && Emotes.get(selected) != null) {
            chosenLabel = Emotes.name(selected);
            // The confirmation toast stays for 1.5 s.
            chosenUntilNs = System.nanoTime() + 1_500_000_000L;
            EmoteModule.start(selected);
            Log.log("roda: TRIAT '" + chosenLabel + "' (clic)");
            open = false;
            resyncMouse();
        }
        return true;   // mentre la roda és oberta, els botons no arriben al joc
    }

    /** Torna a situar el ratolí del joc a l'última posició coneguda. */
    private static void resyncMouse() {
        if (Double.isNaN(lastX) || Double.isNaN(lastY)) return;
        try {
            Mc.syncMouse(lastX, lastY);
        } catch (Throwable t) {
            Log.log("no s'ha pogut resincronitzar el ratolí: " + t);
        }
    }

    /** La roda només s'obre amb el joc resolt i sense cap pantalla oberta. */
    private static boolean canOpen() throws Exception {
        return Mc.resolved() && Mc.screen() == null;
    }

    // ── geometria ─────────────────────────────────────────────────────────

    /** Vuit sectors, numerats des de dalt en sentit de les agulles del rellotge. */
    static int sectorOf(double x, double y) {
        // Right is sector 2, since 0 + 90 = 90 and 90 / 45 = 2. Left is sector 6: about -180 + 90
        // = -90, rounding to -2, and floorMod(-2, 8) = 6.
        double ang = Math.toDegrees(Math.atan2(y, x));   // 0 = dreta, ↓ positiu
        double from12 = ang + 90;                         // 0 = dalt, segueix l'agulla del rellotge
        return Math.floorMod(Math.round(from12 / 45), 8) % 8;
    }

    /** Radi de la roda en unitats de GUI, limitat per l'alçada de la pantalla. */
    public static int apothem() throws Exception {
        // Example: a scaled height of 240 gives min(92, 94) = 92, and 180 gives 64.
        return (int) Math.min(MAX_APOTHEM, Mc.scaledHeight() / 2.0 - 26);
    }

    /** Demana per avançat les textures de la mida actual. */
    public static void preheat() throws Exception {
        WheelTextures.ensure(apothem(), Mc.guiScale());
    }

    /** Dibuixa les capes indicades de la roda. */
    public static void draw(Object g, int layers) throws Exception {
        int sw = Mc.scaledWidth();
        int sh = Mc.scaledHeight();
        int gs = Mc.guiScale();
        int cx = sw / 2;
        int cy = sh / 2;
        int apothem = apothem();

        // Per si encara no hi és.
        WheelTextures.ensure(apothem, gs);

        // Atenua la pantalla sencera.
        if ((layers & DIM) != 0) Mc.fill(g, 0, 0, sw, sh, 0x66000000);

        // Null until this size is uploaded. The wheel body is then skipped, but the indicator and
        // names still draw.
        Object[] textures = WheelTextures.ready(apothem, gs);

        if (textures != null && (layers & BASE) != 0) {
            Mc.blit(g, textures[WheelTextures.BASE], cx - apothem, cy - apothem, cx + apothem, cy + apothem);
            // Sector s maps to texture SECTOR_0 + s, so sectors 0..7 map to indices 1..8.
            if (selected >= 0 && (layers & SECTOR) != 0)
                Mc.blit(g, textures[WheelTextures.SECTOR_0 + selected], cx - apothem, cy - apothem, cx + apothem, cy + apothem);
        }

        if ((layers & LABELS) == 0) return;

        // Indicador a la vora, en la direcció del palet.
        double angle = Math.atan2(stickY, stickX);
        // The indicator sits 6.5 units inside the rim, in the stick's direction, even inside the
        // dead zone.
        double radi = apothem - 6.5;
        int ux = cx + (int) Math.round(Math.cos(angle) * radi);
        int uy = cy + (int) Math.round(Math.sin(angle) * radi);
        Mc.fill(g, ux - 3, uy - 3, ux + 3, uy + 3, 0xFF000000);
        Mc.fill(g, ux - 2, uy - 2, ux + 2, uy + 2, 0xFFFFFFFF);

        // Noms dels emotes, un per sector.
        for (int i = 0; i < Emotes.count(); i++) {
            // Same numbering as sectorOf: i = 0 at -90° (top). With y growing downward, increasing
            // i runs clockwise.
            double ang = Math.toRadians(-90 + 45 * i);
            int x = cx + (int) Math.round(Math.cos(ang) * apothem * 0.64);
            int y = cy + (int) Math.round(Math.sin(ang) * apothem * 0.64);
            String s = Emotes.name(i);
            Mc.text(g, s, x - Mc.halfWidth(s), y - 4,
                    i == selected ? 0xFFFFFFFF : 0xFFD0D8E0);
        }
        String label = (selected >= 0 && selected < Emotes.count()) ? Emotes.name(selected) : "";
        Mc.text(g, label, cx - Mc.halfWidth(label), cy + apothem + 8, 0xFFFFD27F);
    }

    // ── confirmació de l'emote triat ──────────────────────────────────

    private static String chosenLabel;
    private static long chosenUntilNs;

    /** Mostra durant un moment l'emote triat, a la part de baix de la pantalla. */
    public static void drawToast(Object g) throws Exception {
        if (chosenLabel == null || System.nanoTime() > chosenUntilNs) return;
        int sw = Mc.scaledWidth();
        int sh = Mc.scaledHeight();
        String txt = "Emote: " + chosenLabel;
        // Half width is estimated at 3 units per character, plus 6 of padding on each side.
        Mc.fill(g, sw / 2 - txt.length() * 3 - 6, sh - 62,
                sw / 2 + txt.length() * 3 + 6, sh - 46, 0xAA000000);
        Mc.text(g, txt, sw / 2 - txt.length() * 3, sh - 58, 0xFFFFD27F);
    }

    private WheelModule() {}
}
