package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The relay's friend events show as toasts at the top right, the newest 3, for 5 seconds. */
class FriendToastTest {

    @TempDir
    Path dir;

    /** Whether the n-th toast from the top (0-2) shows the text (positions from SocialModule.draw, GUI width 427). */
    static boolean toast(Game game, int n, String text) {
        return game.shows(text, 427 - game.mc.font.width(text) - 12, 10 + 19 * n, 0xFFFFFFFF);
    }

    @Test
    void newestThreeForFiveSeconds() throws Exception {
        Path state = dir.resolve("relay.json");
        Files.writeString(state, """
                {"friendEvents": [{"kind": "online", "name": "Alba"}, {"kind": "request", "name": "Bernat"},
                                  {"kind": "accepted", "name": "Carla"}, {"kind": "offline", "name": "Dani"}]}""");
        long start = System.currentTimeMillis(); // the toasts appear after this and before shown
        Game game = Game.start("renleza.relay.state=" + state).frames(3);
        long shown = System.currentTimeMillis();
        assertFalse(toast(game, 0, "Alba is online"), "at most 3: the oldest is dropped");
        assertTrue(toast(game, 0, "Bernat wants to be your friend"));
        assertTrue(toast(game, 1, "Carla accepted your request"));
        assertTrue(toast(game, 2, "Dani went offline"));
        Thread.sleep(Math.max(0, start + 4000 - System.currentTimeMillis()));
        assertTrue(toast(game.frames(1), 0, "Bernat wants to be your friend"), "still there after 4 s");
        Thread.sleep(Math.max(0, shown + 5100 - System.currentTimeMillis()));
        game.frames(1);
        assertFalse(toast(game, 0, "Bernat wants to be your friend"), "gone after 5 s");
    }
}
