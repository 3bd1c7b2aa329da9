// Stand-in for Minecraft's ClientPacketListener: the joined server, its players and their tab list entries.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The connection to the server of the world file named by the system property {@code mc.world}:
 * {@code {"server": "host:port", "players": [{"name", "uuid", "x", "y", "z", "slim"}]}} (position
 * and slim optional). Without the property: server {@code localhost}, no other players.
 */
public class ClientPacketListener {

    private final ServerData serverData;
    private final GameProfile localProfile;
    private final List<PlayerInfo> listed = new ArrayList<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    private ClientPacketListener(ServerData serverData, GameProfile localProfile) {
        this.serverData = serverData;
        this.localProfile = localProfile;
    }

    /** Joins the world file's server, sets {@code mc.player} and returns the connection. */
    public static ClientPacketListener join(Minecraft mc) {
        JsonObject world = new JsonObject();
        String file = System.getProperty("mc.world");
        if (file != null) {
            try {
                world = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        User user = mc.getUser();
        String server = world.has("server") ? world.get("server").getAsString() : "localhost";
        ClientPacketListener connection = new ClientPacketListener(new ServerData("Minecraft Server", server),
                new GameProfile(user.getProfileId(), user.getName()));
        LocalPlayer local = new LocalPlayer(connection.list(connection.localProfile, false), 0, 0, 0);
        connection.players.add(local);
        if (world.has("players")) {
            for (JsonElement element : world.getAsJsonArray("players")) {
                JsonObject p = element.getAsJsonObject();
                GameProfile profile = new GameProfile(UUID.fromString(p.get("uuid").getAsString()),
                        p.get("name").getAsString());
                PlayerInfo info = connection.list(profile, p.has("slim") && p.get("slim").getAsBoolean());
                connection.players.add(new RemotePlayer(info, number(p, "x"), number(p, "y"), number(p, "z")));
            }
        }
        mc.player = local;
        System.out.println("[minecraft] joined " + server + ": " + connection.players.stream()
                .map(AbstractClientPlayer::getScoreboardName).toList());
        return connection;
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    /** Adds a tab list entry with the default skin of the given shape. */
    private PlayerInfo list(GameProfile profile, boolean slim) {
        String path = slim ? "entity/player/slim/alex" : "entity/player/wide/steve";
        ClientAsset.Texture body = new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", path),
                Identifier.fromNamespaceAndPath("minecraft", "textures/" + path + ".png"));
        PlayerInfo info = new PlayerInfo(profile,
                new PlayerSkin(body, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false));
        listed.add(info);
        return info;
    }

    public ServerData serverData() {
        return serverData;
    }

    public GameProfile getLocalGameProfile() {
        return localProfile;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return listed;
    }

    /** The players in the world, the local one first (Minecraft keeps them in its level). */
    public List<AbstractClientPlayer> players() {
        return players;
    }
}
