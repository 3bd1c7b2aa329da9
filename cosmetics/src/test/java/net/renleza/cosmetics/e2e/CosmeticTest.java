package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * With no wardrobe and no assets, the render layer that the module adds to the avatar renderers draws the
 * built-in top hat on the local player's head bone, and on nobody else.
 */
class CosmeticTest {

    /** Pixels of the colour within 30 window pixels of x, between y0 and y1. */
    static int count(BufferedImage frame, int x, int y0, int y1, int rgb) {
        return Game.count(frame, x - 30, x + 31, y0, y1, c -> c == rgb);
    }

    /** The hat's quads, coloured from its texture: crown (orange) over the brim (dark red), which sits on the head. */
    static void hatOn(BufferedImage frame, int x, int headTop) {
        assertTrue(count(frame, x, headTop - 34, headTop - 8, 0xE67E22) > 300, "crown");
        assertTrue(count(frame, x, headTop - 7, headTop, 0x7B241C) > 200, "brim");
        assertEquals(0x9E9E9E, frame.getRGB(x, headTop + 6) & 0xFFFFFF, "head under the brim");
    }

    @Test
    void localPlayerWearsTheTopHatOnItsHead() {
        // Three players across the frame, the local one first (window x 213, 427, 640); heads end 144 px down.
        Game g = Game.start("mc.world=../stubs/world.json").frames(3);
        BufferedImage frame = g.mc.frameImage();
        hatOn(frame, 213, 144);
        for (int x : new int[] {427, 640}) {
            assertEquals(0, count(frame, x, 90, 144, 0xE67E22) + count(frame, x, 90, 144, 0x7B241C), "hat at " + x);
        }
        // The wheel's "sit" (sector 6, stick pushed left) lowers the head bone by 10 px (75 window pixels): the hat
        // goes down with it.
        g.move(427, 240).press('B').move(27, 183).click(27, 183, 0).release('B').frames(2);
        hatOn(g.mc.frameImage(), 213, 219);
    }
}
