package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Friends tab against the relay stand-in: a notice without a relay; the consent screen (tick, accept);
 * accepting a request, a refused empty name, adding by name and removing with a second press, with the relay's
 * answers as the status line.
 */
class FriendsTest {

    static final int N = 78;
    // Window pixels (GUI units * 2) from MenuModule's and FriendsView's layout in the 854x480 window.
    static final int FRIENDS_TAB_X = 514, TAB_Y = 68, FIELD_X = 400, FIELD_Y = 106, ROW_X = 338,
            CHECKBOX_Y = 362, ACCEPT_Y = 394, PLUS_X = 722, REMOVE_X = 758, SECOND_ROW_Y = 170;

    @TempDir
    Path dir;

    static boolean status(Game game, String text) {
        return game.frames(1).shows(text, 395 - game.mc.font.width(text), 15, 0xFFFFD27F);
    }

    /** Pixels of a colour in the check box row, left of its text. */
    static int inCheckboxRow(Game game, int rgb) {
        return Game.count(game.mc.frameImage(), ROW_X - 40, ROW_X + 40, CHECKBOX_Y - 8, CHECKBOX_Y + 24, c -> c == rgb);
    }

    static List<String> friends() {
        return Game.relay().social().friends.stream().map(f -> f.name).toList();
    }

    @Test
    void consentRequestsAddAndRemove() throws Exception {
        Path state = dir.resolve("relay.json");
        Files.writeString(state, "{\"connected\": false}");
        Game game = Game.start("renleza.wardrobe=" + dir, "renleza.relay.state=" + state).frames(3).tap(N)
                .click(FRIENDS_TAB_X, TAB_Y, 0);
        assertTrue(game.shows("Not connected to RenleZa", 149, 50, 0xFF8B949E));

        Files.writeString(state, """
                {"users": [{"name": "Gerard", "uuid": "7a2b3c4d5e6f4071b2c3d4e5f6071829"}],
                 "social": {"incoming": [{"uuid": "c3d4e5f6a7b84c9d0e1f2a3b4c5d6e7f", "name": "Carla"}]}}""");
        Game.relay().reset();
        for (int i = 0; i < 12; i++) game.scroll(-1); // to the consent screen's last rows
        assertTrue(inCheckboxRow(game.frames(1), 0x0D1117) > 0, "the empty box shows");
        game.click(ROW_X, CHECKBOX_Y, 0);
        assertTrue(inCheckboxRow(game.frames(1), 0x3FB950) > 0, "the tick shows");
        game.click(ROW_X, ACCEPT_Y, 0);
        assertTrue(Game.relay().social().enabled);

        game.click(PLUS_X, SECOND_ROW_Y, 0);
        assertEquals(List.of("Carla"), friends());
        assertTrue(status(game, "Request accepted"));
        game.click(FIELD_X, FIELD_Y, 0).tap(Game.ENTER);
        assertTrue(status(game, "Invalid name"));
        assertTrue(game.type("Gerard").shows("Gerard", 153, 50, 0xFFFFFFFF), "the typed name shows in the field");
        game.tap(Game.ENTER);
        assertEquals(List.of("Gerard"), Game.relay().social().outgoing.stream().map(r -> r.name).toList());
        assertTrue(status(game, "Request sent"));

        game.click(REMOVE_X, SECOND_ROW_Y, 0);
        assertEquals(List.of("Carla"), friends(), "the first press only arms");
        game.click(REMOVE_X, SECOND_ROW_Y, 0);
        assertEquals(List.of(), friends());
        assertTrue(status(game, "Friend removed"));
    }
}
