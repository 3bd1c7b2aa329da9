// Stand-in for the RenleZa relay server and the client's connection to it, in memory.
package net.renleza.runtime.relay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

import com.google.gson.Gson;

/**
 * Starts from the JSON file named by the system property {@code renleza.relay.state}, read on first use (no
 * property: empty and connected). Friend calls act on the social state as the server would and queue a
 * {@link FriendResult}; what the module publishes is kept (getters below) and printed when it changes.
 */
public final class LocalRelay implements Relay {

    /** The state file. Peer and emote player uuids are dashed; friend and request uuids 32 lowercase hex digits. */
    static final class State {
        boolean connected = true;
        List<Request> users = new ArrayList<>();
        Map<String, Map<String, String>> peers = new LinkedHashMap<>();
        List<EmoteEvent> emotes = new ArrayList<>();
        List<FriendEvent> friendEvents = new ArrayList<>();
        Social social = new Social();
    }

    private static final Gson GSON = new Gson();
    private static final LocalRelay INSTANCE = new LocalRelay();

    private State state;
    private boolean delivered;
    private final Queue<EmoteEvent> emoteQueue = new ArrayDeque<>();
    private final Queue<FriendEvent> eventQueue = new ArrayDeque<>();
    private final Queue<FriendResult> results = new ArrayDeque<>();
    private String server, name;
    private UUID self;
    private List<UUID> players = List.of();
    private Map<String, String> equipped = Map.of();
    private final List<String> emoteCalls = new ArrayList<>();

    /** The one relay the runtime hands to modules. */
    public static LocalRelay get() { return INSTANCE; }

    private State state() {
        if (state != null) return state;
        String file = System.getProperty("renleza.relay.state");
        state = new State();
        if (file != null) try {
            state = Objects.requireNonNullElse(GSON.fromJson(Files.readString(Path.of(file)), State.class), state);
            System.out.println("[relay] state from " + file);
        } catch (Exception e) {
            System.out.println("[relay] state file " + file + " unreadable, starting empty: " + e);
        }
        return state;
    }

    /** Forgets the state and what was published; the next call reads the state file again. */
    public synchronized void reset() {
        state = null; delivered = false; server = name = null; self = null; players = List.of(); equipped = Map.of();
        emoteQueue.clear(); eventQueue.clear(); results.clear(); emoteCalls.clear();
    }

    public synchronized String server() { return server; }
    public synchronized UUID self() { return self; }
    public synchronized String name() { return name; }
    public synchronized List<UUID> players() { return players; }
    public synchronized Map<String, String> equipped() { return equipped; }
    public synchronized String lastEmote() { return emoteCalls.isEmpty() ? null : emoteCalls.get(emoteCalls.size() - 1); }
    /** Every emote call in order (null: cut short). */
    public synchronized List<String> emotes() { return new ArrayList<>(emoteCalls); }

    @Override public synchronized boolean connected() { return state().connected; }

    @Override public synchronized void setServer(String server, UUID self, String name) {
        state();
        if (server != null && !delivered) {
            delivered = true;
            emoteQueue.addAll(state.emotes);
            eventQueue.addAll(state.friendEvents);
        }
        if (Objects.equals(server, this.server) && Objects.equals(self, this.self) && Objects.equals(name, this.name)) return;
        this.server = server; this.self = self; this.name = name;
        System.out.println(server == null ? "[relay] server none" : "[relay] server " + server + " as " + name + " (" + self + ")");
    }

    @Override public synchronized void setPlayers(List<UUID> players) {
        if (players.equals(this.players)) return;
        this.players = List.copyOf(players);
        System.out.println("[relay] players " + players);
    }

    @Override public synchronized void setEquipped(Map<String, String> equipped) {
        if (equipped.equals(this.equipped)) return;
        this.equipped = Collections.unmodifiableMap(new LinkedHashMap<>(equipped));
        System.out.println("[relay] equipped " + equipped);
    }

    @Override public synchronized void emote(String id) {
        emoteCalls.add(id);
        System.out.println("[relay] emote " + (id == null ? "cut short" : id));
    }

    @Override public synchronized boolean isPeer(UUID player) { return state().peers.containsKey(player.toString()); }

    @Override public synchronized Map<String, String> equippedOf(UUID player) {
        return Map.copyOf(state().peers.getOrDefault(player.toString(), Map.of()));
    }

    @Override public synchronized EmoteEvent pollEmote() { state(); return emoteQueue.poll(); }

    @Override public synchronized FriendEvent pollFriendEvent() { state(); return eventQueue.poll(); }

    @Override public synchronized FriendResult pollFriendResult() { state(); return results.poll(); }

    /** A copy, so the caller may read it while the relay changes. */
    @Override public synchronized Social social() { return GSON.fromJson(GSON.toJsonTree(state().social), Social.class); }

    private void result(String word) {
        FriendResult r = new FriendResult();
        r.result = word;
        results.add(r);
        System.out.println("[relay] friend result " + word);
    }

    private static Request find(List<Request> list, String uuid) {
        for (Request r : list) if (r.uuid.equals(uuid)) return r;
        return null;
    }

    private static Request request(String uuid, String name) {
        Request r = new Request();
        r.uuid = uuid; r.name = name;
        return r;
    }

    @Override public synchronized void addFriend(String name) {
        for (Request user : state().users) if (user.name.equalsIgnoreCase(name)) {
            String uuid = user.uuid.replace("-", "").toLowerCase();
            if (find(state.social.outgoing, uuid) == null) state.social.outgoing.add(request(uuid, user.name));
            result("sent");
            return;
        }
        result("notFound");
    }

    @Override public synchronized void respondFriend(String uuid, boolean accept) {
        Request r = find(state().social.incoming, uuid);
        if (r == null) { result("notFound"); return; }
        state.social.incoming.remove(r);
        if (accept) {
            Friend f = new Friend();
            f.uuid = r.uuid; f.name = r.name; f.status = "offline";
            state.social.friends.add(f);
        }
        result(accept ? "accepted" : "declined");
    }

    @Override public synchronized void removeFriend(String uuid) {
        boolean gone = state().social.friends.removeIf(f -> f.uuid.equals(uuid)) | state.social.outgoing.removeIf(r -> r.uuid.equals(uuid));
        result(gone ? "removed" : "notFound");
    }

    @Override public synchronized void blockFriend(String uuid) {
        Social s = state().social;
        String name = null;
        for (Friend f : s.friends) if (f.uuid.equals(uuid)) name = f.name;
        for (Request r : s.incoming) if (r.uuid.equals(uuid)) name = r.name;
        for (Request r : s.outgoing) if (r.uuid.equals(uuid)) name = r.name;
        if (name == null) { result("notFound"); return; }
        s.friends.removeIf(f -> f.uuid.equals(uuid));
        s.incoming.removeIf(r -> r.uuid.equals(uuid));
        s.outgoing.removeIf(r -> r.uuid.equals(uuid));
        if (find(s.blocked, uuid) == null) s.blocked.add(request(uuid, name));
        result("blocked");
    }

    @Override public synchronized void unblockFriend(String uuid) {
        result(state().social.blocked.removeIf(r -> r.uuid.equals(uuid)) ? "unblocked" : "notFound");
    }

    @Override public synchronized void setSocialEnabled(boolean enabled) {
        Social s = state().social;
        s.enabled = enabled;
        if (enabled && s.me == null) {
            s.me = new Me();
            s.me.code = String.format("RZ-%04X", (int) (Math.random() * 0x10000));
            s.me.status = "online"; s.me.allowRequests = "all";
        }
        System.out.println("[relay] social " + (enabled ? "enabled" : "paused"));
    }

    @Override public synchronized void setSocialSettings(String status, Boolean hideServer, String allowRequests) {
        Me me = state().social.me;
        if (me == null) return;
        if (status != null) me.status = status;
        if (hideServer != null) me.hideServer = hideServer;
        if (allowRequests != null) me.allowRequests = allowRequests;
        System.out.println("[relay] social settings status=" + me.status + " hideServer=" + me.hideServer + " allowRequests=" + me.allowRequests);
    }

    @Override public synchronized void deleteSocialData() {
        state().social = new Social();
        System.out.println("[relay] social data deleted");
    }
}
