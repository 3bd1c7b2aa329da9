package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** B held opens the wheel, the mouse picks the sector, a click plays its emote, releasing B chooses nothing. */
class WheelTest {

    private static final int SKY = 0x8EC3EA, B = 66;

    @Test
    void holdMoveClickRelease() throws Exception {
        // The wheel's nine textures are pre-rendered off the game thread while it is closed.
        Game g = Game.start().frames(1).until("textures pujades", 20_000).move(427, 240);

        g.press(B);
        assertTrue(orange(g, 313) && !orange(g, 167), "opens with the lower sector lit");
        g.move(427, 140); // 100 px up: the stick and the lit sector turn to the top (Wave)
        assertTrue(orange(g, 167) && !orange(g, 313), "the top sector is lit");
        g.click(427, 140, 0);
        assertTrue(Game.log().contains("roda: TRIAT 'Wave' (clic)"), Game.log());
        assertTrue(Game.log().contains("emote iniciat: builtin.wave"), Game.log());
        assertEquals(SKY, rgb(g, 20, 100), "the wheel closed");
        // The toast "Emote: Wave" in its dark box under the player.
        assertTrue((rgb(g, 380, 360) & 0xFF) < 0x80, "toast box");
        g.release(B);

        g.press(B).move(527, 140); // 100 px right: Cry
        assertTrue(rgb(g, 20, 100) != SKY, "open again");
        g.release(B);
        assertEquals(SKY, rgb(g, 20, 100));
        assertTrue(Game.log().contains("roda TANCADA (sense triar, selected=3)"), Game.log());
        assertEquals(1, count("emote iniciat"), "releasing B plays nothing");

        // Not with F3 held, nor with Ctrl, Alt or Super.
        g.press(Game.F3).press(B);
        assertEquals(SKY, rgb(g, 20, 100));
        g.release(B).release(Game.F3);
        for (int mod : new int[] {2, 4, 8}) {
            g.key(B, Game.PRESS, mod);
            assertEquals(SKY, rgb(g, 20, 100), "modifier " + mod);
            g.key(B, Game.RELEASE, mod);
        }
        assertEquals(2, count("roda OBERTA"), Game.log());
    }

    private static int count(String text) {
        return Game.log().split(text, -1).length - 1;
    }

    private static int rgb(Game g, int x, int y) {
        return g.mc.frameImage().getRGB(x, y) & 0xFFFFFF;
    }

    /** The highlight's orange (0xE67E22) on the wheel's centre line, at window y. */
    private static boolean orange(Game g, int y) {
        int c = rgb(g, 427, y);
        return (c >> 16) > 0xC0 && (c & 0xFF) < 0x60;
    }
}
