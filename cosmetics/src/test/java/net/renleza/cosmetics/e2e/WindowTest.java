package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The window's title and icons are RenleZa's, and losing focus closes the emote wheel. */
class WindowTest {

    private static final int SKY = 0x8EC3EA, B = 66;

    @Test
    void titleIconsAndFocus() throws Exception {
        Game g = Game.start().frames(2);
        assertEquals("RenleZa Client 1.21.11 - Multiplayer (3rd-party Server)", g.mc.getWindow().getTitle());

        List<BufferedImage> icons = g.mc.getWindow().icons();
        int[] sizes = {16, 32, 48, 64, 128, 256};
        assertEquals(sizes.length, icons.size());
        for (int i = 0; i < sizes.length; i++) {
            try (InputStream in = WindowTest.class.getResourceAsStream("/icons/renleza-icon-" + sizes[i] + ".png")) {
                BufferedImage want = ImageIO.read(in);
                assertArrayEquals(pixels(want), pixels(icons.get(i)), "icon " + sizes[i]);
            }
        }

        // B held opens the wheel, which dims the world; the window losing focus closes it while B is still held.
        g.press(B);
        assertTrue(sky(g) != SKY, "the wheel is open");
        g.mc.getWindow().onFocus(g.mc.getWindow().handle(), false);
        g.frames(1);
        assertEquals(SKY, sky(g));
        assertTrue(Game.log().contains("roda TANCADA (finestra sense focus)"), Game.log());
    }

    private static int sky(Game g) {
        return g.mc.frameImage().getRGB(20, 100) & 0xFFFFFF;
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
