package net.renleza.cosmetics.module;

import java.util.WeakHashMap;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/** Per a cada clau d'estat, si l'entitat que la va registrar és usuari renleza. Un WeakHashMap perquè les claus
 *  no quedin retingudes més enllà de la seva vida. */
public final class AvatarOwners {

    /**
     * Keys are compared by equals/hashCode, and an entry disappears once its key is collected.
     */
    private static final WeakHashMap<Object, Boolean> LOCAL = new WeakHashMap<>();
    private static boolean off;

    /** Registra si l'entitat d'aquesta clau és usuari renleza. */
    public static void record(Object entity, Object key) {
        if (off || Switches.off("owners")) return;
        try {
            LOCAL.put(key, Mc.isRenlezaUser(Mc.entityUuid(entity), Mc.entityName(entity)));
        } catch (Throwable t) {
            // The first failure stops all further recording. isLocal then answers only from
            // entries that were already stored.
            off = true;
            Log.log("PROPIETARIS D'ESTAT DESACTIVATS: " + t);
        }
    }

    /** Cert si la clau es va registrar per a un usuari renleza. */
    public static boolean isLocal(Object key) {
        // A key that was never recorded or has been collected counts as not local.
        return Boolean.TRUE.equals(LOCAL.get(key));
    }

    private AvatarOwners() {}
}
