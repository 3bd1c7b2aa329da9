package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A valid session file of the local account renews the game's access token in place. (Which files are refused is
 * TokenModuleTest's.)
 */
class TokenTest {

    @TempDir
    static Path dir;

    @Test
    void sessionFileRenewsTheAccessToken() throws Exception {
        Path session = dir.resolve("session.json");
        Files.writeString(session, "{\"v\":1,\"uuid\":\"11111111111111111111111111111111\",\"accessToken\":\"fresh\","
                + "\"expiresAt\":" + (System.currentTimeMillis() + 3_600_000) + "}");
        // The game starts with the token "token"; the module renews it at its first frame.
        Game g = Game.start("renleza.session=" + session).frames(1);
        assertEquals("fresh", g.mc.getUser().getAccessToken());
    }
}
