package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu's strings follow Minecraft's language, switched with F7 while the game runs (checked each second). */
class LanguageTest {

    static final int N = 78;

    @TempDir
    Path dir;

    /** Whether the open menu shows this title and Friends tab label (positions from MenuModule's layout). */
    static boolean menuIn(Game game, String title, String friends) {
        return game.shows(title, 31, 15, 0xFFFFFFFF)
                && game.shows(friends, 226 + (62 - game.mc.font.width(friends)) / 2, 31, 0xFFFFFFFF);
    }

    @Test
    void switchesWhileRunning() throws Exception {
        Game game = Game.start("renleza.wardrobe=" + dir, "mc.lang=en_us").frames(3).tap(N);
        assertTrue(menuIn(game, "RenleZa · Wardrobe", "Friends"));
        game.tap(Game.F7);
        Thread.sleep(1100);
        game.frames(1);
        assertTrue(menuIn(game, "RenleZa · Armari", "Amics"));
        assertFalse(menuIn(game, "RenleZa · Wardrobe", "Friends"));
        game.tap(Game.F7);
        Thread.sleep(1100);
        game.frames(1);
        assertTrue(menuIn(game, "RenleZa · Armario", "Amigos"));
    }
}
