/*
 * Checks that Previews.read returns a 16×512 PNG unchanged and throws IOException for a file over
 * 300 KiB, one cut to 32 bytes, a broken signature, a broken IHDR chunk type, and a side below 16
 * or above 512.
 */
package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renleza.cosmetics.core.Png;

class PreviewsTest {

    @TempDir
    Path dir;

    private Path file(byte[] bytes) throws IOException {
        return Files.write(Files.createTempFile(dir, "p", ".png"), bytes);
    }

    @Test
    void acceptsOnlySmallPngsOf16To512() throws Exception {
        byte[] ok = Png.encode(new int[16 * 512], 16, 512);
        assertArrayEquals(ok, Previews.read(file(ok)));
        byte[] noPng = ok.clone(), noIhdr = ok.clone(), big = Arrays.copyOf(ok, 300 * 1024 + 1);
        noPng[1] = 'Q';
        // Byte 12 begins the first chunk's type, after the 8-byte signature and the 4-byte length,
        // so this spoils IHDR.
        noIhdr[12] = 'X';
        for (byte[] bad : new byte[][]{big, Arrays.copyOf(ok, 32), noPng, noIhdr,
                Png.encode(new int[15 * 16], 15, 16), Png.encode(new int[16 * 513], 16, 513)})
            assertThrows(IOException.class, () -> Previews.read(file(bad)));
    }
}
