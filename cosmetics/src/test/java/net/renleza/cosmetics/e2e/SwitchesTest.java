package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renleza.off=title,icon,input,menu turns just those four off; the rest of the module keeps running. */
class SwitchesTest {

    private static final int SKY = 0x8EC3EA, B = 66, N = 78;

    @TempDir
    static Path wardrobe;

    @Test
    void namedModulesAreOff() {
        // The menu only answers its key with a wardrobe (an empty one here).
        Game g = Game.start("renleza.wardrobe=" + wardrobe, "renleza.off=title,icon,input,menu").frames(2);
        assertEquals("Minecraft* 1.21.11 - Multiplayer (3rd-party Server)", g.mc.getWindow().getTitle());
        assertEquals(5, g.mc.getWindow().icons().size(), "the game's own icons");
        g.press(B);
        assertEquals(SKY, g.mc.frameImage().getRGB(20, 100) & 0xFFFFFF, "no wheel");
        g.release(B).tap(N);
        assertNull(g.mc.screen, "no menu");
        assertFalse(Game.log().contains("roda OBERTA"), Game.log());

        // Not switched off: the overlay runs and the presence reaches the relay.
        assertTrue(Game.log().contains("hook frame #1 OK"), Game.log());
        assertEquals("localhost", Game.relay().server());
    }
}
