// Stand-in for the RenleZa runtime's relay API: only the members that the cosmetics module calls.
package net.renleza.runtime.relay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The client's connection to the RenleZa relay. Every method has a do-nothing default, which is
 * what {@link #NONE} (no relay) answers. Friend and request uuids are 32 lowercase hex digits.
 */
public interface Relay {

    /** No relay: not connected, polls give null, nobody is a peer, nothing is equipped. */
    Relay NONE = new Relay() {};

    default boolean connected() { return false; }

    /** The server the player is on, with own id and name; all null when out of a game. */
    default void setServer(String server, UUID self, String name) {}

    default void setPlayers(List<UUID> players) {}

    /** Slot name to cosmetic id of what the local player wears. */
    default void setEquipped(Map<String, String> equipped) {}

    /** Announces the local player's emote; null when it is cut short. */
    default void emote(String id) {}

    default boolean isPeer(UUID player) { return false; }

    default Map<String, String> equippedOf(UUID player) { return Map.of(); }

    default EmoteEvent pollEmote() { return null; }

    default FriendEvent pollFriendEvent() { return null; }

    default FriendResult pollFriendResult() { return null; }

    default Social social() { return new Social(); }

    default void addFriend(String name) {}

    default void respondFriend(String uuid, boolean accept) {}

    default void removeFriend(String uuid) {}

    default void blockFriend(String uuid) {}

    default void unblockFriend(String uuid) {}

    default void setSocialEnabled(boolean enabled) {}

    /** A null argument leaves that setting as it is. */
    default void setSocialSettings(String status, Boolean hideServer, String allowRequests) {}

    default void deleteSocialData() {}

    /** A peer's emote; id null when it was cut short. */
    final class EmoteEvent {
        public UUID player;
        public String id;
    }

    /** A friend event (kind as in the lang files' friends.toast.*) about the named player. */
    final class FriendEvent {
        public String kind;
        public String name;
    }

    /** The relay's answer to a friend call (a word of the lang files' friends.result.*). */
    final class FriendResult {
        public String result;
    }

    final class Social {
        public boolean enabled;
        public Me me;
        public List<Friend> friends = new ArrayList<>();
        public List<Request> incoming = new ArrayList<>();
        public List<Request> outgoing = new ArrayList<>();
        public List<Request> blocked = new ArrayList<>();
    }

    final class Friend {
        public String uuid;
        public String name;
        public String status;
        public String server;
        public boolean online;
        public boolean serverPrivate;
    }

    final class Request {
        public String uuid;
        public String name;
    }

    final class Me {
        public String code;
        public String status;
        public String allowRequests;
        public boolean hideServer;
    }
}
