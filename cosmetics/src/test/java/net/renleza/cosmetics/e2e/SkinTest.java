package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The skin library's selection for the local account replaces the local player's skin texture and model type;
 * the other players keep theirs, and a changed skin file is taken up while the game runs.
 */
class SkinTest {

    @TempDir
    static Path skins;

    static void skin(String id, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, 0xFF000000 | rgb);
        ImageIO.write(img, "png", skins.resolve(id + ".png").toFile());
    }

    /** Red pixels across the row through the local player's arms and body (window x 213, the arms' middle). */
    static int red(BufferedImage frame) {
        int n = 0;
        for (int x = 120; x < 310; x++) {
            int rgb = frame.getRGB(x, 250);
            if ((rgb >> 16 & 255) > 0xB0 && (rgb >> 8 & 255) < 0x40) n++;
        }
        return n;
    }

    @Test
    void libraryChoiceDressesOnlyTheLocalPlayer() throws Exception {
        skin("aaaaaaaaaaaa", 0xFF0000);
        skin("bbbbbbbbbbbb", 0xFFFF00);
        Files.writeString(skins.resolve("library.json"), "{\"skins\":[{\"id\":\"aaaaaaaaaaaa\",\"variant\":\"slim\"},"
                + "{\"id\":\"bbbbbbbbbbbb\",\"variant\":\"classic\"}],\"selection\":{"
                + "\"22222222-2222-2222-2222-222222222222\":\"bbbbbbbbbbbb\","
                + "\"11111111-1111-1111-1111-111111111111\":\"aaaaaaaaaaaa\"}}");
        Game g = Game.start("mc.world=../stubs/world.json", "renleza.skins=" + skins).frames(2);
        // Red and slim (4 px wide arms would make it 123), the others keep their default (grey) skin.
        int red = red(g.mc.frameImage());
        assertTrue(red > 100 && red < 115, "red slim: " + red);
        assertEquals(0x9E9E9E, g.mc.frameImage().getRGB(427, 250) & 0xFFFFFF, "Peer's skin");
        // The chosen skin file repainted blue: taken up while the game runs.
        skin("aaaaaaaaaaaa", 0x0000FF);
        for (int i = 0; i < 200 && (g.mc.frameImage().getRGB(213, 250) & 0xFFFFFF) != 0x0000FF; i++) g.frames(1);
        assertEquals(0x0000FF, g.mc.frameImage().getRGB(213, 250) & 0xFFFFFF);
        assertEquals(0x9E9E9E, g.mc.frameImage().getRGB(427, 250) & 0xFFFFFF, "Peer's skin");
    }
}
