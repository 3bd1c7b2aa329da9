package net.renleza.cosmetics.module;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.MiniJson;
import net.renleza.cosmetics.core.Switches;

/**
 * Renovació sense sortir del joc del token de Minecraft.
 *
 * <p>Llegeix un fitxer de sessió, el valida i escriu el camp
 * {@code accessToken} del {@code User} de la sessió.
 */
public final class TokenModule {

    /** Fitxer de sessió (propietat renleza.session). */
    private static final String PATH = System.getProperty("renleza.session");

    /** Resultat d'un intent. */
    public enum Outcome { APPLIED, SAME, EXPIRED, WRONG_ACCOUNT, INVALID }

    private static boolean off;
    private static long lastNanos;
    private static long seenModified = -1;
    private static long seenLength = -1;

    public static void tick() {
        if (off || PATH == null || PATH.isBlank() || Switches.off("token")) {
            return;
        }
        // cada 30 segons, no cada trama
        long now = System.nanoTime();
        // A `lastNanos` of 0 means the first tick runs immediately. After that it runs at most
        // once every 30 s.
        if (lastNanos != 0 && now - lastNanos < 30_000_000_000L) {
            return;
        }
        lastNanos = now;
        try {
            File file = new File(PATH);
            if (!file.isFile()) {
                // Reset so that a file recreated with the same mtime and size is still read.
                seenModified = -1;
                seenLength = -1;
                return; // encara no hi ha fitxer de sessió
            }
            // ni obrir el fitxer si no s'ha mogut
            if (file.lastModified() == seenModified && file.length() == seenLength) {
                return;
            }
            if (file.length() > 8192) {
                Log.log("token: fitxer de sessió massa gran, s'ignora");
                // Marked as seen so the warning is not repeated every 30 s until the file changes.
                seenModified = file.lastModified();
                seenLength = file.length();
                return;
            }
            // Marked before `apply`, so an invalid, expired or other-account file is logged only
            // once.
            seenModified = file.lastModified();
            seenLength = file.length();
            Object session = Mc.user();
            if (session == null) {
                // encara no hi ha usuari: es torna a mirar a la propera volta
                seenModified = -1;
                return;
            }
            switch (apply(session, new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8), System.currentTimeMillis())) {
                case APPLIED -> Log.log("token: token de Minecraft renovat");
                case EXPIRED -> Log.log("token: el fitxer de sessió ja ha caducat, s'ignora");
                case WRONG_ACCOUNT -> Log.log("token: el fitxer és d'un altre compte, s'ignora");
                case INVALID -> Log.log("token: fitxer de sessió invàlid, s'ignora");
                default -> {
                }
            }
        } catch (Throwable e) {
            // This includes the check after writing, so a write that did not take also switches
            // renewal off.
            off = true;
            Log.log("TOKEN (renovació) DESACTIVAT: " + e);
        }
    }

    /**
     * Valida el contingut del fitxer contra la sessió i, si escau, hi escriu
     * el token nou.
     */
    public static Outcome apply(Object session, String json, long now) throws Exception {
        Map<String, Object> object;
        try {
            object = MiniJson.obj(MiniJson.parse(json));
        } catch (IllegalArgumentException e) {
            return Outcome.INVALID;
        }
        String uuid = MiniJson.str(object.get("uuid"), "");
        String refreshed = MiniJson.str(object.get("accessToken"), "");
        // només la versió 1 del format
        if (MiniJson.num(object.get("v"), 0) != 1 || refreshed.isEmpty()
                || refreshed.length() > 4096 || uuid.length() != 32) {
            // The token must be 1–4096 characters, and the UUID exactly 32 (no dashes).
            return Outcome.INVALID;
        }
        // caducat
        Object exp = object.get("expiresAt");
        // `expiresAt` is in milliseconds and only applies if it is a `Double`. At `now` 1000, an
        // `expiresAt` of 1000 is already expired. A missing value means no expiry.
        if (exp instanceof Double && (Double) exp <= now) {
            return Outcome.EXPIRED;
        }
        Object id = session.getClass().getMethod("getProfileId").invoke(session);
        // `hex` gives lowercase and the file is lowercased, so the comparison ignores case.
        if (!(id instanceof UUID) || !hex((UUID) id).equals(uuid.toLowerCase())) {
            return Outcome.WRONG_ACCOUNT;
        }
        // An identical token is not rewritten.
        if (refreshed.equals(session.getClass().getMethod("getAccessToken").invoke(session))) {
            return Outcome.SAME;
        }
        // s'escriu el camp per reflexió i es comprova que getAccessToken
        // retorna el valor nou
        Field field = session.getClass().getDeclaredField("accessToken");
        field.setAccessible(true);
        field.set(session, refreshed);
        if (!refreshed.equals(session.getClass().getMethod("getAccessToken").invoke(session))) {
            throw new IllegalStateException("el camp no ha canviat");
        }
        return Outcome.APPLIED;
    }

    /** La UUID sense guions, en minúscules. */
    private static String hex(UUID id) {
        // Each half is padded to 16 hex digits, and negative halves come out unsigned. For
        // example, 00000000-0000-0001-0000-000000000002 gives 0000000000000001 followed by
        // 0000000000000002.
        return String.format("%016x%016x", id.getMostSignificantBits(), id.getLeastSignificantBits());
    }

    private TokenModule() {}
}
