/*
 * Feeds TokenModule.apply token-file JSON for a minimal User, with the current time fixed at 1000,
 * and checks the Outcome of each case and whether the access token changed. Only version 1, a
 * dashless uuid of this account and an expiry later than now let the token through; failed cases
 * leave it untouched.
 */
package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.renleza.cosmetics.module.TokenModule.Outcome;

class TokenModuleTest {

    /** What apply reflects on in Minecraft's User. */
    static final class User {
        /**
         * There is no setter, so the change checked after APPLIED comes from apply writing this
         * field directly.
         */
        private String accessToken = "old";

        public UUID getProfileId() {
            return UUID.fromString("8c1e4a7f-2b3d-4e5f-0a6b-7c8d9e0f1a2b");
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    /**
     * MINE is the profile id, uppercase and without dashes.
     */
    private static final String MINE = "8C1E4A7F2B3D4E5F0A6B7C8D9E0F1A2B";

    private static String file(int v, String uuid, String token, String expiry) {
        // expiry is raw JSON appended after the token, empty when expiresAt is left out.
        return "{\"v\":" + v + ",\"uuid\":\"" + uuid + "\",\"accessToken\":\"" + token + "\"" + expiry + "}";
    }

    @Test
    void onlyAValidUnexpiredFileOfThisAccountRenewsTheToken() throws Exception {
        User user = new User();
        // Truncated JSON, version 2 and the dashed uuid are all INVALID.
        assertEquals(Outcome.INVALID, TokenModule.apply(user, "{\"v\":1,", 1000));
        assertEquals(Outcome.INVALID, TokenModule.apply(user, file(2, MINE, "new", ""), 1000));
        assertEquals(Outcome.INVALID, TokenModule.apply(user, file(1, "8c1e4a7f-2b3d-4e5f-0a6b-7c8d9e0f1a2b", "new", ""), 1000));
        // An expiresAt equal to the current time already counts as expired.
        assertEquals(Outcome.EXPIRED, TokenModule.apply(user, file(1, MINE, "new", ",\"expiresAt\":1000"), 1000));
        // Replacing each C with D makes the uuid name a different account.
        assertEquals(Outcome.WRONG_ACCOUNT, TokenModule.apply(user, file(1, MINE.replace('C', 'D'), "new", ""), 1000));
        assertEquals("old", user.getAccessToken());
        // The uuid is compared without case (its halves zero-padded); a later expiry is fine.
        assertEquals(Outcome.APPLIED, TokenModule.apply(user, file(1, MINE, "new", ",\"expiresAt\":1001"), 1000));
        assertEquals("new", user.getAccessToken());
        // Applying the token already in place reports SAME.
        assertEquals(Outcome.SAME, TokenModule.apply(user, file(1, MINE, "new", ""), 1000));
    }
}
