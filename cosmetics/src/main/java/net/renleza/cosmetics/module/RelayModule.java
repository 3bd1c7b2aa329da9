package net.renleza.cosmetics.module;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;
import net.renleza.runtime.relay.Relay;

/**
 * Thin client adapter between the game state resolved by {@link Mc} and the {@link Relay}: the current server,
 * the local identity, the listed players and the equipped cosmetics, at most once per second from the frame hook.
 */
public final class RelayModule {
    private RelayModule() {}

    private static final long INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Never null: install() maps null to NONE, which tick() treats as having no relay.
     */
    private static Relay relay = Relay.NONE;
    private static boolean off;
    private static long last;

    public static void install(Relay r) {
        relay = r == null ? Relay.NONE : r;
        Mc.setRelay(relay);
    }

    public static void tick() {
        if (off || relay == Relay.NONE || Switches.off("relay")) return;
        long now = System.nanoTime();
        // Comparing the difference, not the absolute values, keeps this correct across nanoTime
        // wraparound.
        if (now - last < INTERVAL_NANOS) return; // one update per second
        // The time is recorded before the work, so a failed update also waits a full second.
        last = now;
        try {
            String server = Mc.serverAddress();
            // Each lookup runs only when the one before it gave a value.
            UUID self = server == null ? null : Mc.localGameId();
            String name = self == null ? null : Mc.localName();
            if (server == null || self == null || name == null) {
                // Not in a game: clear the server and the player list explicitly.
                relay.setServer(null, null, null);
                relay.setPlayers(Collections.emptyList());
                return;
            }
            // If reading the players throws, setServer is not reached.
            List<UUID> players = Mc.listedPlayerIds();
            relay.setServer(server, self, name);
            relay.setPlayers(players);
            publishEquipped();
        } catch (Throwable t) {
            // A broken read turns off these updates only.
            off = true;
            Log.log("RELAY (estat del joc) DESACTIVAT: " + t);
        }
    }

    /** Publishes the cosmetic id equipped in each wardrobe slot, keyed by slot name. */
    private static void publishEquipped() {
        // While the wardrobe is inactive, setEquipped is not called.
        if (!Wardrobe.active()) return;
        Map<String, String> equipped = new LinkedHashMap<>();
        for (int i = 0; i < Wardrobe.SLOTS.length; i++) {
            String id = Wardrobe.equippedCosmetic(i);
            // Empty slots are left out. LinkedHashMap keeps the slot order.
            if (id != null) equipped.put(Wardrobe.SLOTS[i], id);
        }
        relay.setEquipped(equipped);
    }
}
