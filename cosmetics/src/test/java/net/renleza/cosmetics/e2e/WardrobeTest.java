package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * equipped.json under the local account's dashed UUID loads the equipped cosmetic and emote from the cache,
 * and a hand edit of the file is taken up while the game runs.
 */
class WardrobeTest {

    static final String ACCOUNT = "\"11111111-1111-1111-1111-111111111111\"";

    @TempDir
    Path dir;

    @Test
    void handEditIsTakenUp() throws Exception {
        for (String id : new String[] {"tophat", "wave"}) {
            Files.createDirectories(dir.resolve("cache/" + id));
            for (String ext : new String[] {".bbmodel", ".hmc.json"})
                Files.copy(Path.of("../stubs/wardrobe/cache", id, id + ext), dir.resolve("cache/" + id + "/" + id + ext));
        }
        Path file = dir.resolve("equipped.json");
        Files.writeString(file, "{" + ACCOUNT + ": {\"cosmetics\": {\"head\": \"tophat\"}, \"emotes\": [\"wave\"]}}");
        Game game = Game.start("renleza.wardrobe=" + dir).until("[relay] equipped {head=tophat}", 5000);
        assertEquals(Map.of("head", "tophat"), Game.relay().equipped());
        assertTrue(Game.log().contains("selecció carregada → 1 cosmètics, emotes [wave, ·,"), Game.log());

        Files.writeString(file, "{" + ACCOUNT + ": {\"cosmetics\": {\"face\": \"tophat\"}, \"emotes\": [null, \"wave\"]}}");
        game.until("[relay] equipped {face=tophat}", 5000);
        assertEquals(Map.of("face", "tophat"), Game.relay().equipped());
        assertTrue(Game.log().contains("selecció carregada → 1 cosmètics, emotes [·, wave,"), Game.log());
    }
}
