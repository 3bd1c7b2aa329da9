/*
 * Calls the private static Avatars.read through reflection on temp files, checking that 64×64 and
 * 64×32 skin PNGs come back byte for byte and that every malformed or wrongly sized file fails
 * with IOException.
 */
package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renleza.cosmetics.core.Png;

class AvatarsTest {

    @TempDir
    Path dir;

    /** Avatars.read (private): the checks a friend's skin file passes before it becomes a face. */
    private byte[] read(byte[] bytes) throws Throwable {
        Method read = Avatars.class.getDeclaredMethod("read", Path.class);
        read.setAccessible(true);
        try {
            // The receiver is null because read is static; Files.write returns the path it wrote,
            // so one expression creates, fills and passes the file.
            return (byte[]) read.invoke(null, Files.write(Files.createTempFile(dir, "a", ".png"), bytes));
        } catch (InvocationTargetException e) {
            // The unwrapped cause is rethrown so assertThrows sees the IOException itself rather
            // than the reflection wrapper.
            throw e.getCause();
        }
    }

    @Test
    void acceptsOnlySkinPngsOf64x64Or64x32() throws Throwable {
        byte[] square = Png.encode(new int[64 * 64], 64, 64), old = Png.encode(new int[64 * 32], 64, 32);
        assertArrayEquals(square, read(square));
        assertArrayEquals(old, read(old));
        byte[] noPng = square.clone();
        noPng[0] = 0;
        // Rejected in turn: zero-padded to 100 KiB plus one byte, cut to 32 bytes, first signature
        // byte cleared, 64×48, and 32×64 with the sides swapped.
        for (byte[] bad : new byte[][]{Arrays.copyOf(square, 100 * 1024 + 1), Arrays.copyOf(square, 32), noPng,
                Png.encode(new int[64 * 48], 64, 48), Png.encode(new int[32 * 64], 32, 64)})
            assertThrows(IOException.class, () -> read(bad));
    }
}
