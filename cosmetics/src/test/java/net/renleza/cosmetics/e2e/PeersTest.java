package net.renleza.cosmetics.e2e;

import static net.renleza.cosmetics.e2e.Game.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player the relay knows as a RenleZa peer wears its equipped cosmetic (unless hide others), replays the emote
 * it announces, and gets the badge glyphs (drawn by the stand-in as orange boxes) on its name tag and tab row.
 */
class PeersTest {

    @TempDir
    static Path dir;

    static final IntPredicate GREEN = c -> (c >> 8 & 255) > (c >> 16 & 255) + 60, BADGE = c -> c == 0xFF8A00,
            GREY = c -> (c >> 16 & 255) == (c & 255) && (c & 255) > 0x60 && (c & 255) < 0xB0;

    @Test
    void peerWearsPlaysAndIsBadged() throws Exception {
        Path wardrobe = Game.exampleWardrobe(dir.resolve("wardrobe"));
        // Peer (window x 427) is a relay peer wearing tophat (green) and announcing wave; Steve2 (x 640) is not.
        Game g = Game.start("mc.world=../stubs/world.json", "renleza.relay.state=../stubs/relay-state.json",
                "renleza.wardrobe=" + wardrobe, "renleza.pack=" + dir.resolve("pack")).frames(3);
        assertTrue(Game.log().contains("[minecraft] resource packs: [vanilla, renleza]"), "the module's pack");
        BufferedImage frame = g.mc.frameImage();
        assertTrue(count(frame, 367, 487, 100, 145, GREEN) > 1000, "Peer's top hat");
        assertEquals(0, count(frame, 580, 700, 100, 145, GREEN), "Steve2 wears nothing");
        // wave: Peer's right arm is raised beside its head.
        assertTrue(count(frame, 345, 380, 145, 200, GREY) > 500, "Peer's raised arm");
        assertTrue(count(frame, 380, 420, 88, 108, BADGE) > 400, "Peer's name tag badge");
        assertEquals(0, count(frame, 590, 640, 88, 108, BADGE), "Steve2's name tag");
        // Tab list rows Player, Peer, Steve2 at the top: the local player and the peer are badged.
        frame = g.press(Game.TAB).mc.frameImage();
        g.release(Game.TAB);
        for (int row = 0; row < 3; row++) {
            assertEquals(row < 2, count(frame, 366, 486, 20 + 20 * row, 38 + 20 * row, BADGE) > 400, "tab row " + row);
        }
        // Hide others, set by hand in the wardrobe: the peer's hat goes, the local player's stays.
        Files.writeString(wardrobe.resolve("equipped.json"), "{\"11111111111111111111111111111111\":"
                + "{\"cosmetics\":{\"head\":\"tophat\"},\"settings\":{\"hideOthers\":true}}}");
        g.until("hideOthers=true", 3000).frames(1);
        assertEquals(0, count(g.mc.frameImage(), 367, 487, 100, 145, GREEN), "hidden");
        assertTrue(count(g.mc.frameImage(), 153, 273, 100, 145, GREEN) > 1000, "own hat");
    }
}
