package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The menu key opens the generated RenleZa screen; a right click unequips a slot, the picker's search with
 * Backspace and Enter equips again, the settings change distance and rebind the menu key, which then closes it.
 */
class MenuTest {

    static final int N = 78, B = 66, M = 77, RIGHT = 1;
    // Window pixels (GUI units * 2) of the menu's layout in the 854x480 window: head row, tabs, settings buttons.
    static final int HEAD_X = 600, HEAD_Y = 106, TAB_Y = 68, SETTINGS_TAB_X = 384, PLUS_X = 774, PLUS_Y = 138,
            MENU_KEY_X = 750, MENU_KEY_Y = 234;

    @TempDir
    Path dir;

    String equipped() throws Exception {
        return Files.readString(dir.resolve("equipped.json")).replaceAll("\\s", "");
    }

    @Test
    void clicksAndKeysChangeTheWardrobe() throws Exception {
        Game game = Game.start("renleza.wardrobe=" + Game.exampleWardrobe(dir)).frames(3).tap(N);
        assertEquals("RenlezaScreen", game.mc.screen.getClass().getSimpleName());
        assertTrue(Game.log().contains("menú OBERT (2 elements al catàleg)"), Game.log());

        game.click(HEAD_X, HEAD_Y, RIGHT);
        assertFalse(equipped().contains("tophat"), equipped());
        game.click(HEAD_X, HEAD_Y, 0).type("hatz").tap(Game.ENTER);
        assertFalse(equipped().contains("tophat"), "no match, nothing chosen");
        game.tap(Game.BACKSPACE).tap(Game.ENTER);
        assertTrue(equipped().contains("\"head\":\"tophat\""), equipped());

        game.click(SETTINGS_TAB_X, TAB_Y, 0).click(PLUS_X, PLUS_Y, 0);
        assertTrue(equipped().contains("\"maxDistance\":40"), equipped());
        game.click(MENU_KEY_X, MENU_KEY_Y, 0).tap(B);
        assertTrue(equipped().contains("\"menuKey\":\"N\""), "the wheel's key is refused: " + equipped());
        game.click(MENU_KEY_X, MENU_KEY_Y, 0).tap(M);
        assertTrue(equipped().contains("\"menuKey\":\"M\""), equipped());
        game.tap(N);
        assertEquals("RenlezaScreen", game.mc.screen.getClass().getSimpleName());
        game.tap(M);
        assertNull(game.mc.screen);
        assertTrue(Game.log().contains("menú TANCAT"), Game.log());
    }
}
