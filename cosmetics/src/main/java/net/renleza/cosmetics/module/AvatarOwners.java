package net.renleza.cosmetics.module;

import java.util.UUID;
import java.util.WeakHashMap;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * Guarda, per a cada render state, a qui pertany.
 *
 * <p>{@code WeakHashMap} per no retenir estats que ja no es fan servir.
 */
public final class AvatarOwners {

    /** Per a cada estat: pertany al jugador local, o al d'un altre usuari de RenleZa. */
    private record Owner(boolean local, UUID peer, double distSq) {}

    /**
     * Shared marker for states owned by neither player; its maximum distance puts them outside any
     * range check.
     */
    private static final Owner OTHER = new Owner(false, null, Double.MAX_VALUE);
    private static final WeakHashMap<Object, Owner> OWNERS = new WeakHashMap<>();

    private static boolean off;

    public static void record(Object entity, Object state) {
        // The first failure turns recording off for good, so later lookups find no owner for new
        // states.
        if (off || Switches.off("owners")) return;
        try {
            Object uuid = Mc.entityUuid(entity);
            if (Mc.isLocalUser(uuid, Mc.entityName(entity))) {
                // The local player is stored at distance zero.
                OWNERS.put(state, new Owner(true, null, 0));
            } else if (uuid instanceof UUID peer && Mc.relay().isPeer(peer)) {
                OWNERS.put(state, new Owner(false, peer, Mc.distanceToLocalSq(entity)));
            } else {
                OWNERS.put(state, OTHER);
            }
        } catch (Throwable e) {
            off = true;
            Log.log("PROPIETARIS D'ESTAT DESACTIVATS: " + e);
        }
    }

    public static boolean isLocal(Object state) {
        Owner o = OWNERS.get(state);
        // A state that was never recorded counts as not local.
        return o != null && o.local();
    }

    public static UUID peer(Object state) {
        Owner o = OWNERS.get(state);
        return o == null ? null : o.peer();
    }

    /** Distància al quadrat fins al jugador local; {@link Double#MAX_VALUE} si es desconeix. */
    public static double distanceSq(Object state) {
        Owner o = OWNERS.get(state);
        return o == null ? Double.MAX_VALUE : o.distSq();
    }

    private AvatarOwners() {}
}
