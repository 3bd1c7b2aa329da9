package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With renleza.assets and no wardrobe, the folder's emotes fill the wheel and its first valid cosmetic is worn. */
class AssetsTest {

    @TempDir
    static Path dir;

    /** A 4x4x4 cube standing on the head, in a solid colour. */
    static String cube(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, 0xFF000000 | rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return "{\"name\":\"c" + rgb + "\",\"meta\":{\"box_uv\":true},\"resolution\":{\"width\":16,\"height\":16},"
                + "\"textures\":[{\"source\":\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}],\"elements\":[{\"uuid\":\"a\","
                + "\"from\":[-2,32,-2],\"to\":[2,36,2],\"origin\":[0,32,0]}],\"outliner\":[\"a\"]}";
    }

    /** The blue cube is 4 px doubled to 8 px (60 window pixels), 12 px (90 window pixels) right of the player. */
    static void blueCubeOnTheBody(BufferedImage frame) {
        int minX = frame.getWidth(), maxX = -1, green = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int rgb = frame.getRGB(x, y) & 0xFFFFFF;
                if (rgb == 0x0000FF) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
                if (rgb == 0x00FF00) green++;
            }
        assertEquals(0, green);
        assertEquals(60, maxX + 1 - minX, 3);
        assertEquals(427 + 90, (minX + maxX + 1) / 2.0, 3);
    }

    @Test
    void folderEmotesAndFirstValidCosmetic() throws Exception {
        Files.createDirectories(dir.resolve("emotes"));
        Files.createDirectories(dir.resolve("cosmetics"));
        // salute raises the right arm and turns the head a quarter round.
        Files.writeString(dir.resolve("emotes/salute.bbmodel"), "{\"animations\":[{\"name\":\"salute\",\"length\":2,"
                + "\"animators\":{\"r\":{\"name\":\"right_arm\",\"keyframes\":[{\"channel\":\"rotation\",\"time\":0,"
                + "\"data_points\":[{\"x\":0,\"y\":0,\"z\":150}]}]},\"h\":{\"name\":\"head\",\"keyframes\":[{"
                + "\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":0,\"y\":90,\"z\":0}]}]}}}]}");
        // a is invalid, b (with its sidecar) the first valid one, c comes later.
        Files.writeString(dir.resolve("cosmetics/a.bbmodel"), "{\"textures\":[]}");
        Files.writeString(dir.resolve("cosmetics/b.bbmodel"), cube(0x0000FF));
        Files.writeString(dir.resolve("cosmetics/b.hmc.json"), "{\"offset\":[12,0,0],\"scale\":2,\"attach\":\"body\"}");
        Files.writeString(dir.resolve("cosmetics/c.bbmodel"), cube(0x00FF00));
        Game g = Game.start("renleza.assets=" + dir).frames(3);
        blueCubeOnTheBody(g.mc.frameImage());
        // Wheel open, stick pushed up onto sector 0, click: the folder's only emote replaced the built-in ones.
        g.move(427, 240).press('B').move(427, 100).click(427, 100, 0).release('B').frames(3);
        assertTrue(Game.log().contains("roda: TRIAT 'salute'"), "salute chosen");
        // The head turned; the cube, on the body, did not.
        blueCubeOnTheBody(g.mc.frameImage());
    }
}
