/*
 * Draws friends' skin faces as small avatars, caching one texture per name read from the file that
 * Wardrobe.avatarFile gives. drawFace asks entry for the cached texture. entry checks the file's
 * modification time at most once every 30 seconds and reloads the file only when that time has
 * changed. newFrame must run every frame to reset the load budget, and releaseAll frees every
 * cached texture.
 */
package net.renleza.cosmetics.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;

/** Capçals 2D de les skins per als avatars dels amics. */
final class Avatars {

    private static final int MAX_BYTES = 100 * 1024;
    private static final int MAX_ENTRIES = 80;
    /**
     * Number of loads allowed between newFrame calls; requests beyond it get the old entry or
     * null.
     */
    private static final int LOADS_PER_FRAME = 2;
    private static final long RECHECK_NANOS = 30_000_000_000L;
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * mtime is -1 when the file is absent; checkedNs is the System.nanoTime value of the last file
     * check.
     */
    private record Entry(Object texture, int height, long mtime, long checkedNs) {}

    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static int loadedThisFrame;

    static void newFrame() {
        loadedThisFrame = 0;
    }

    static void drawFace(Object graphics, String name, int x, int y, int size) throws Exception {
        Entry entry = entry(name);
        // Entries that are missing, not yet loaded or failed get a flat square instead.
        if (entry == null || entry.texture() == null) {
            Mc.fill(graphics, x, y, x + size, y + size, 0xFF30363D);
            return;
        }
        // V spans rows 8 to 16 scaled by the skin height: 0.125 to 0.25 for a height of 64, 0.25
        // to 0.5 for a height of 32.
        float v0 = 8f / entry.height();
        float v1 = 16f / entry.height();
        Mc.blitRegion(graphics, entry.texture(), x, y, x + size, y + size, 8f / 64, 16f / 64, v0, v1);
        Mc.blitRegion(graphics, entry.texture(), x, y, x + size, y + size, 40f / 64, 48f / 64, v0, v1);
    }

    private static Entry entry(String name) {
        Entry cached = ENTRIES.get(name);
        long now = System.nanoTime();
        // Within 30 seconds of the last check the file is not touched at all.
        if (cached != null && now - cached.checkedNs() < RECHECK_NANOS) return cached;
        Path file = Wardrobe.avatarFile(name);
        // With no path, the old entry, which may be null, is returned unchanged.
        if (file == null) return cached;
        long mtime;
        try {
            mtime = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
        } catch (IOException e) {
            mtime = -1;
        }
        // An unchanged mtime, including a file that is still absent at -1, only renews the check
        // time.
        if (cached != null && cached.mtime() == mtime) {
            Entry renewed = new Entry(cached.texture(), cached.height(), mtime, now);
            ENTRIES.put(name, renewed);
            return renewed;
        }
        if (mtime < 0) {
            release(cached);
            Entry empty = new Entry(null, 0, -1, now);
            ENTRIES.put(name, empty);
            return empty;
        }
        // Over budget, the caller keeps the old texture or the placeholder until a later frame.
        if (loadedThisFrame >= LOADS_PER_FRAME) return cached;
        loadedThisFrame++;
        // At 80 names the whole cache is dropped, and cached is cleared because its texture was
        // just released.
        if (ENTRIES.size() >= MAX_ENTRIES) {
            releaseAll();
            cached = null;
        }
        try {
            byte[] bytes = read(file);
            // read has already checked that this height is 64 or 32, so drawFace never divides by
            // zero.
            int height = ((bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16)
                    | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
            Object texture = Mc.registerTexture("avatar", bytes, "renleza avatar " + name);
            release(cached);
            Entry entry = new Entry(texture, height, mtime, now);
            ENTRIES.put(name, entry);
            return entry;
        } catch (Throwable e) {
            Log.log("avatar d'un amic no es dibuixa (" + e.getMessage() + ")");
            release(cached);
            // Storing the file's mtime means a broken file is not retried until it changes.
            Entry empty = new Entry(null, 0, mtime, now);
            ENTRIES.put(name, empty);
            return empty;
        }
    }

    private static byte[] read(Path file) throws IOException {
        // The size is checked before reading, so an oversized file is never read whole.
        if (Files.size(file) > MAX_BYTES) throw new IOException("fitxer massa gran");
        byte[] bytes = Files.readAllBytes(file);
        if (bytes.length < 33) throw new IOException("PNG massa curt");
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) throw new IOException("no és un PNG");
        }
        // Big-endian 32-bit ints at offsets 16 and 20; the bytes 00 00 00 40 give 64.
        int width = ((bytes[16] & 0xFF) << 24) | ((bytes[17] & 0xFF) << 16)
                | ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
        int height = ((bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16)
                | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
        if (width != 64 || (height != 64 && height != 32)) {
            throw new IOException("mida de skin no vàlida " + width + "x" + height);
        }
        return bytes;
    }

    private static void release(Entry entry) {
        if (entry == null || entry.texture() == null) return;
        // Failures while freeing are ignored, so releaseAll always reaches the clear.
        try {
            Mc.releaseTexture(entry.texture());
        } catch (Throwable ignored) {
        }
    }

    static void releaseAll() {
        for (Entry entry : ENTRIES.values()) release(entry);
        ENTRIES.clear();
    }

    private Avatars() {}
}
