// Stand-in for Minecraft's User: only what the cosmetics module and the game loop use.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account: name, profile id and the session's access token. */
public class User {

    private final String name;
    private final UUID uuid;
    private String accessToken;

    public User(String name, UUID uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
