package net.renleza.cosmetics.module;

import net.renleza.cosmetics.core.I18n;
import net.renleza.cosmetics.core.Keys;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * La Roda d'Emotes: estat, geometria i presentació de la roda. La tecla de la roda l'obre i,
 * en deixar-la anar, la tanca; el moviment del ratolí mou la vareta i el clic tria l'emote.
 */
public final class WheelModule {
    private static final int ACTION_PRESS = 1;
    private static final int ACTION_RELEASE = 0;

    /** Longitud de la vareta en escala de GUI. */
    private static final double STICK_LEN = 40.0;
    private static final int MAX_APOTHEM = 92; // escala de GUI

    private static boolean open;
    private static boolean off;
    private static boolean f3Down;
    /** Vector acumulat de la vareta. */
    private static double stickX;
    private static double stickY;
    /** Sector sota el punter: -1 = cap. */
    private static int selected = -1;
    private static String chosenLabel;
    private static long chosenUntilNs;
    private static int keyLogs;

    public static boolean isOpen() {
        return open;
    }

    public static void select(int sector) {
        selected = sector;
    }

    public static void forgetKeys() {
        f3Down = false;
    }

    /**
     * Punt únic de tancament: torna el ratolí a l'última posició coneguda i ho registra.
     */
    public static void close(String why) {
        // Closing only acts when the wheel is open, so repeated calls log once.
        if (open) {
            open = false;
            resyncMouse();
            Log.log("roda TANCADA (" + why + ")");
        }
    }

    public static boolean key(Object keyEvent, int action) {
        if (off || Switches.off("input")) {
            return false;
        }
        try {
            int key = (int) keyEvent.getClass().getMethod("key").invoke(keyEvent);
            int code = -1; // per reflexió: "keyEvent.keycode()" pot no existir
            try {
                code = (int) keyEvent.getClass().getMethod("keycode").invoke(keyEvent);
            } catch (NoSuchMethodException ignored) {}
            // Logging is capped at 40 key events so the log does not flood.
            if (keyLogs < 40) {
                Log.log("key evt: key=" + key + " keycode=" + code + " action=" + action);
                keyLogs++;
            }
            if (Keys.isF3(keyEvent)) {
                // Any action other than release counts as held. Returning false lets F3 pass
                // through to the game.
                f3Down = action != ACTION_RELEASE;
                return false;
            }
            if (!Keys.is(keyEvent, Wardrobe.settings().wheelKey())) {
                return false;
            }
            // La roda no s'obre amb l'F3 premut ni amb modificadors de comandament.
            if (action == ACTION_PRESS && !open && (f3Down || Keys.hasCommandModifier(keyEvent))) {
                return false;
            }
            if (action == ACTION_PRESS && !open && canOpen()) {
                open = true;
                stickX = 0;
                // The stick starts pointing straight down, so the wheel opens with sector 4
                // selected.
                stickY = STICK_LEN;
                selected = sectorOf(stickX, stickY);
                Log.log("roda OBERTA");
                return true;
            }
            if (action == ACTION_RELEASE && open) {
                close("sense triar, selected=" + selected);
                return true;
            }
            // A press while the wheel is open is consumed. A release while it is closed returns
            // false and passes through.
            return open; // amb la roda oberta, la tecla es consumeix
        } catch (Throwable t) {
            // Any failure switches input handling off for good. Nothing shown here resets off.
            off = true;
            open = false;
            Log.log("ENTRADA DESACTIVADA (key): " + t);
            return false;
        }
    }

    public static boolean move(double curX, double curY, double deltaX, double deltaY) {
        if (off || Switches.off("input") || !open) {
            return false;
        }
        if (moveLogs < 14) {
            Log.log("onMove a=" + curX + " b=" + curY + " c=" + deltaX + " d=" + deltaY);
            moveLogs++;
        }
        try {
            // Delta del ratolí (px reals) → vareta (escala de GUI), amb sensibilitat 1.4.
            double guiScale = Mc.guiScale();
            // Mouse pixels are converted to GUI units before the 1.4 gain. With guiScale 2, a
            // delta of 10 px moves the stick 7 units.
            stickX += deltaX / guiScale * 1.4;
            stickY += deltaY / guiScale * 1.4;
            double len = Math.hypot(stickX, stickY);
            if (len > STICK_LEN) { // es limita a la circumferència
                stickX *= STICK_LEN / len;
                stickY *= STICK_LEN / len;
                len = STICK_LEN;
            }
            // Inside the dead zone the previous sector stays selected, so small jitter near the
            // centre never changes the choice.
            if (len > 6) { // prop del centre és una zona morta
                selected = sectorOf(stickX, stickY);
            }
        } catch (Throwable t) {
            off = true;
            open = false;
            Log.log("ENTRADA DESACTIVADA (move): " + t);
        }
        return true;
    }

    private static int moveLogs;
    private static double lastX = Double.NaN;
    private static double lastY = Double.NaN;

    /**
     * El mateix moviment però amb la posició ABSOLUTA del cursor: el delta el deduïm nosaltres.
     */
    public static boolean moveAbs(double absX, double absY) {
        // On the first sample there is no previous position, so the delta is 0 and the stick does
        // not jump.
        double deltaX = Double.isNaN(lastX) ? 0 : absX - lastX;
        double deltaY = Double.isNaN(lastY) ? 0 : absY - lastY;
        // The last position is stored even while the wheel is closed, so resyncMouse always has a
        // recent point to return to.
        lastX = absX;
        lastY = absY;
        return !off && !Switches.off("input") && open && move(absX, absY, deltaX, deltaY);
    }

    public static boolean button(Object buttonEvent, int action) {
        if (off || Switches.off("input") || !open) {
            return false;
        }
        // El clic tria l'emote del sector seleccionat i tanca la roda.
        if (action == ACTION_PRESS && selected >= 0 && Emotes.get(selected) != null) {
            chosenLabel = Emotes.name(selected);
            // The toast stays visible for 1.5 s after the choice.
            chosenUntilNs = System.nanoTime() + 1_500_000_000L;
            EmoteModule.start(selected);
            Log.log("roda: TRIAT '" + chosenLabel + "' (clic)");
            // This closes directly instead of through close(), so only the choice is logged.
            open = false;
            resyncMouse();
        }
        return true; // la roda es menja els clics mentre és oberta
    }

    /** Torna el ratolí a l'última posició absoluta coneguda. */
    private static void resyncMouse() {
        if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
            try {
                Mc.syncMouse(lastX, lastY);
            } catch (Throwable t) {
                Log.log("no s'ha pogut resincronitzar el ratolí: " + t);
            }
        }
    }

    /** La roda només s'obre sense cap pantalla al davant. */
    private static boolean canOpen() throws Exception {
        return Mc.resolved() && Mc.screen() == null;
    }

    /**
     * Sector segons l'angle des del centre: 0 és a dalt i creix en sentit de les agulles del rellotge.
     */
    static int sectorOf(double dx, double dy) {
        // Math.round returns a long, and floorMod then folds it into 0..7; each sector spans 45°.
        // With +Y downward, up (0,-40) gives -90° → 0, right (40,0) gives 0° → 2, and down (0,40)
        // gives 90° → 4.
        double angle = Math.toDegrees(Math.atan2(dy, dx)); // amb +Y cap avall: sentit horari visual
        return Math.floorMod(Math.round((angle + 90) / 45.0), 8) % 8;
    }

    /** Apotema de la roda, limitat per l'alçada de la pantalla. */
    public static int apothem() throws Exception {
        // Screen height caps the apothem. At a scaled height of 200 it is 100 − 26 = 74; at 240
        // the result is 94, which is capped to 92.
        return (int) Math.min(MAX_APOTHEM, Mc.scaledHeight() / 2.0 - 26);
    }

    /** Prepara les textures per a la mida actual abans d'obrir la roda. */
    public static void preheat() throws Exception {
        WheelTextures.ensure(apothem(), Mc.guiScale());
    }

    /** Màscara de bits: quines capes pinta draw. */
    public static final int DIM = 1, BASE = 2, SECTOR = 4, LABELS = 8, FULL = 15;

    public static void draw(Object graphics, int layers) throws Exception {
        int sw = Mc.scaledWidth();
        int sh = Mc.scaledHeight();
        int guiScale = Mc.guiScale();
        int cx = sw / 2, cy = sh / 2;
        int apothem = apothem();
        // Textures: sota demanda i cachejades; mentre no estan llestes, no es pinta la roda.
        WheelTextures.ensure(apothem, guiScale);
        if ((layers & DIM) != 0) {
            Mc.fill(graphics, 0, 0, sw, sh, 0x66_000000); // enfosqueix sense quedar negre
        }
        // This is null until the textures are built. Slot 0 holds the base, and slot 1 + n holds
        // the highlight for sector n.
        Object[] textures = WheelTextures.ready(apothem, guiScale);
        if (textures != null && (layers & BASE) != 0) {
            Mc.blit(graphics, textures[WheelTextures.BASE], cx - apothem, cy - apothem, cx + apothem, cy + apothem);
            if (selected >= 0 && (layers & SECTOR) != 0) {
                Mc.blit(graphics, textures[WheelTextures.SECTOR_0 + selected], cx - apothem, cy - apothem, cx + apothem, cy + apothem);
            }
        }
        if ((layers & LABELS) == 0) {
            return;
        }
        // Punt del cursor a la direcció de la vareta, prop de la vora.
        double angle = Math.atan2(stickY, stickX);
        double nudge = apothem - 6.5;
        int dotX = cx + (int) Math.round(Math.cos(angle) * nudge);
        int dotY = cy + (int) Math.round(Math.sin(angle) * nudge);
        Mc.fill(graphics, dotX - 3, dotY - 3, dotX + 3, dotY + 3, 0xFF00_0000); // contorn fosc
        Mc.fill(graphics, dotX - 2, dotY - 2, dotX + 2, dotY + 2, 0xFFFF_FFFF); // cor clar

        // El nom de cada emote sobre el seu sector; el del triat, també a sota de la roda.
        for (int e = 0; e < Emotes.count(); e++) {
            // These are the same angles sectorOf uses, so label e sits over sector e; e = 2 gives
            // 0°, which is the right side.
            double ang = Math.toRadians(-90 + 45 * e);
            int lx = cx + (int) Math.round(Math.cos(ang) * apothem * 0.64);
            int ly = cy + (int) Math.round(Math.sin(ang) * apothem * 0.64);
            String nm = Emotes.name(e);
            Mc.text(graphics, nm, lx - Mc.halfWidth(nm), ly - 4, e == selected ? 0xFFFF_FFFF : 0xFFD0_D8E0);
        }
        String centerLabel = selected >= 0 && selected < Emotes.count() ? Emotes.name(selected) : "";
        Mc.text(graphics, centerLabel, cx - Mc.halfWidth(centerLabel), cy + apothem + 8, 0xFFFF_D27F);
    }

    /** Avís temporal després de triar un emote amb el clic. */
    public static void drawToast(Object graphics) throws Exception {
        if (chosenLabel == null || System.nanoTime() > chosenUntilNs) {
            return;
        }
        int sw = Mc.scaledWidth(), sh = Mc.scaledHeight();
        String toast = I18n.tr("wheel.toast", chosenLabel);
        // The width estimate uses 6 px per character with a 6 px margin. Ten characters give a box
        // from 36 px left of centre to 36 px right of it.
        Mc.fill(graphics, sw / 2 - toast.length() * 3 - 6, sh - 62, sw / 2 + toast.length() * 3 + 6, sh - 46, 0xAA_000000);
        Mc.text(graphics, toast, sw / 2 - toast.length() * 3, sh - 58, 0xFFFF_D27F);
    }

    private WheelModule() {}
}
