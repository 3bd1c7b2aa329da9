package net.renleza.cosmetics.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;

/**
 * Miniatures de previsualització de la rueda de menú.
 *
 * Es carreguen PNG locals amb límits de mida i de dimensions i es registren
 * com a textures. Si una imatge no es pot validar o registrar, es marca com a
 * fallida i no es torna a provar.
 */
final class Previews {

    private static final int MAX_BYTES = 300 * 1024;
    private static final int MIN_SIDE = 16;
    private static final int MAX_SIDE = 512;
    /**
     * This caps registrations per frame. newFrame() must run every frame, or no more than two
     * previews ever load.
     */
    private static final int LOADS_PER_FRAME = 2;
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };

    /** Un error no es reintenta en bucle ni per cada casset de la rueda. */
    private static final Object FAILED = new Object();
    /**
     * A missing entry means never tried, while FAILED means tried and failed.
     */
    private static final Map<String, Object> TEXTURES = new HashMap<>();
    private static int loadedThisFrame;

    private Previews() {}

    /** Reinicia el pressupost de càrregues del fotograma. */
    static void newFrame() { loadedThisFrame = 0; }

    /** Textura ja preparada, null mentre se'n fa una de nova o si ha fallat. */
    static Object texture(String emoteId, Path file) {
        // Entries are keyed by id only, so once an id is cached a different file for it is ignored
        // until releaseAll().
        Object cached = TEXTURES.get(emoteId);
        if (cached != null) return cached == FAILED ? null : cached;
        // A null file neither uses the budget nor caches a result.
        if (file == null || loadedThisFrame >= LOADS_PER_FRAME) return null;
        // The load is counted before the attempt, so failures use the budget too.
        loadedThisFrame++;
        try {
            Object identifier = Mc.registerTexture("preview", read(file),
                    "renleza preview " + emoteId);
            TEXTURES.put(emoteId, identifier);
            return identifier;
        } catch (Throwable failure) {
            TEXTURES.put(emoteId, FAILED);
            Log.log("previsualització " + emoteId + " no disponible: " + failure);
            return null;
        }
    }

    /** Allibera totes les textures carregades. */
    static void releaseAll() {
        for (Object identifier : TEXTURES.values()) {
            if (identifier == FAILED) continue;
            try { Mc.releaseTexture(identifier); }
            catch (Throwable failure) { Log.log("alliberant previsualització: " + failure); }
        }
        // Clearing also drops FAILED marks, so failed previews are retried afterwards.
        TEXTURES.clear();
    }

    /**
     * Verificació local: mida del fitxer, signatura PNG, capçalera IHDR i
     * dimensions entre MIN_SIDE i MAX_SIDE.
     */
    static byte[] read(Path file) throws IOException {
        // The size is checked before reading; the limit is 300 × 1024 = 307200 bytes.
        if (Files.size(file) > MAX_BYTES) throw new IOException("imatge massa gran");
        byte[] bytes = Files.readAllBytes(file);
        // 33 bytes = 8 signature + 4 length + 4 type + 13 IHDR data + 4 CRC, the shortest file
        // that holds a whole first chunk.
        if (bytes.length < 33) throw new IOException("PNG truncat");
        for (int index = 0; index < PNG_SIGNATURE.length; index++)
            if (bytes[index] != PNG_SIGNATURE[index])
                throw new IOException("no és un PNG");
        // The first chunk's type sits at bytes 12–15, after its 4-byte length.
        if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R')
            throw new IOException("falta IHDR");
        int width = be(bytes, 16);
        int height = be(bytes, 20);
        if (width < MIN_SIDE || height < MIN_SIDE || width > MAX_SIDE || height > MAX_SIDE)
            throw new IOException("dimensions fora de rang: " + width + "x" + height);
        return bytes;
    }

    private static int be(byte[] bytes, int offset) {
        // Reads big-endian: 00 00 02 00 gives 512. A value with the top bit set comes out negative
        // and fails the MIN_SIDE check.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
