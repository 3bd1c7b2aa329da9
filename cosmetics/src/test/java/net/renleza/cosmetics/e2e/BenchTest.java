package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import net.renleza.cosmetics.module.Bench;
import org.junit.jupiter.api.Test;

/** With renleza.bench=true the wheel's drawing levels take turns and each one's FPS and cost are logged. */
class BenchTest {

    private static final int SKY = 0x8EC3EA;
    private static final String[] NAMES = {"res (línia base)", "només atenuació", "+ base", "+ sector", "roda completa"};

    @Test
    void cyclesLevelsAndLogsFps() throws Exception {
        Game g = Game.start("renleza.bench=true").frames(1).until("textures pujades", 20_000);

        // The cycle starts 25 s after the first frame and gives each level 6 s of real time. Rather than wait a
        // minute, the test moves the cycle's start back to the middle of each level's turn in order.
        Field start = Bench.class.getDeclaredField("start");
        start.setAccessible(true);
        BufferedImage[] shown = new BufferedImage[NAMES.length];
        for (int level = 0; level < NAMES.length; level++) {
            start.setLong(null, System.nanoTime() - (level * 6 + 3) * 1_000_000_000L);
            shown[level] = g.frames(5).mc.frameImage();
        }
        start.setLong(null, System.nanoTime() - 3_000_000_000L);
        g.frames(1); // back to the baseline: the change logs the full wheel's numbers

        assertEquals(SKY, rgb(shown[0], 20, 100), "baseline: no wheel");
        assertTrue(rgb(shown[1], 20, 100) != SKY && rgb(shown[1], 500, 280) != rgb(shown[2], 500, 280), "dim only");
        assertTrue((rgb(shown[2], 500, 280) & 0xFF) > rgb(shown[2], 500, 280) >> 16, "+ base: the wheel's glass");
        assertEquals(0xE6, rgb(shown[3], 500, 280) >> 16, "+ sector: sector 3 lit");
        assertEquals(0xFFFFFF, rgb(shown[4], 598, 240), "full wheel: the stick's dot");
        for (String name : NAMES) {
            assertTrue(Game.log().matches("(?s).*perf \\[" + java.util.regex.Pattern.quote(name)
                    + "\\]: \\d+ FPS \\([\\d.,]+ ms/fotograma\\), cost del meu codi \\d+ µs/fotograma, \\d+ fotogrames.*"),
                    name + "\n" + Game.log());
        }
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
