package net.renleza.cosmetics.module;

import java.lang.reflect.Field;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/** Emotes del jugador local. Reprodueix l'emote actiu i escriu als camps de ModelPart
 *  (x,y,z,xRot,yRot,zRot) del model; s'atura sol quan se n'acaba la durada. */
public final class EmoteModule {

    private static Emotes.Emote current;
    /** Cert si l'emote ha canviat la càmera a tercera persona frontal i s'ha de restituir. */
    private static boolean changedCamera;
    private static long startNs;
    private static boolean off;

    /** Camps del model per a cada part d'Emotes.PARTS. */
    private static Field[] partRefs;
    /** 0-2 = x,y,z. 3-5 = xRot,yRot,zRot */
    private static Field[][] partFields;

    public static void start(int slot) {
        Emotes.Emote e = Emotes.get(slot);
        if (e != null) play(e, true);
    }

    /** Inicia un emote; amb autoCamera, passa a tercera persona frontal si la configuració ho permet. */
    public static void play(Emotes.Emote emote, boolean autoCamera) {
        // A new emote replaces the current one without calling stop, and changedCamera is kept, so
        // the view is still restored when this emote ends.
        current = emote;
        startNs = System.nanoTime();
        Log.log("emote iniciat: " + emote.name());
        if (autoCamera && Wardrobe.settings().autoCamera()) {
            try {
                // Only first person is switched, so from any other view the camera is left alone
                // and no new restore is flagged.
                if (Mc.cameraType().equals("FIRST_PERSON")) {
                    Mc.setCameraType("THIRD_PERSON_FRONT");
                    changedCamera = true;
                    Log.log("càmera automàtica: tercera persona frontal");
                }
            } catch (Throwable t) { Log.log("càmera automàtica no disponible: " + t); }
        }
    }

    /** Atura l'emote quan se n'ha acabat la durada. */
    public static void tick() {
        // duration is in seconds, and pose runs the same check, so either path ends the emote.
        if (current != null && (System.nanoTime() - startNs) / 1e9 >= current.duration()) stop("acabat");
    }

    /** Acaba l'emote i, si cal, restitueix la càmera en primera persona. */
    private static void stop(String motiu) {
        if (current != null) Log.log("emote " + motiu + ": " + current.name());
        current = null;
        if (changedCamera) {
            changedCamera = false;
            try {
                // Restores only if the view is still front third person, so a view the player
                // picked in the meantime is kept.
                if (Mc.cameraType().equals("THIRD_PERSON_FRONT")) Mc.setCameraType("FIRST_PERSON");
            } catch (Throwable t) { Log.log("càmera automàtica: no s'ha pogut restituir: " + t); }
        }
    }

    /** Aplica l'emote actiu al model, només per al jugador local. */
    public static void pose(Object model, Object state) {
        if (off || Switches.off("emote") || current == null) return;
        try {
            if (!AvatarOwners.isLocal(state)) return;   // els altres jugadors no
            Emotes.Emote e = current;
            double t = (System.nanoTime() - startNs) / 1e9;
            if (t >= e.duration()) {
                stop("acabat");
                return;
            }
            // Resolved once from the first model seen, and partFields is set last, so a failed
            // resolve leaves it null.
            if (partFields == null) resolve(model);

            for (int i = 0; i < Emotes.PARTS.length; i++) {
                Emotes.Track track = e.tracks().get(Emotes.PARTS[i]);
                if (track == null) continue;
                Object part = partRefs[i].get(model);
                float[] v = track.at(t, e.period());
                Field[] f = partFields[i];
                // Track values hold xRot..zRot in v[0..2] and x..z in v[3..5], and a NaN entry
                // leaves that field unchanged.
                for (int a = 0; a < 3; a++) if (!Float.isNaN(v[a])) f[3 + a].setFloat(part, v[a]);   // rotacions absolutes
                for (int a = 0; a < 3; a++) if (!Float.isNaN(v[3 + a])) f[a].setFloat(part, f[a].getFloat(part) + v[3 + a]);   // posicions: sumades a les actuals
            }
        } catch (Throwable th) {
            // Any failure disables emotes for the run and stops the current one, restoring the
            // camera if it was switched.
            off = true;
            stop("interromput per un error");
            Log.log("EMOTES DESACTIVATS (pose): " + th);
        }
    }

    /** Resol per reflexió els camps de les parts del model i de ModelPart. */
    private static void resolve(Object model) throws Exception {
        Class<?> partCls = Class.forName("net.minecraft.client.model.geom.ModelPart", false, Game.loader());
        String[] names = {"x", "y", "z", "xRot", "yRot", "zRot"};
        partRefs = new Field[Emotes.PARTS.length];
        Field[][] fields = new Field[Emotes.PARTS.length][];
        for (int i = 0; i < Emotes.PARTS.length; i++) {
            partRefs[i] = model.getClass().getField(Emotes.PARTS[i]);
            Field[] fs = new Field[6];
            for (int a = 0; a < 6; a++) fs[a] = partCls.getField(names[a]);
            fields[i] = fs;
        }
        partFields = fields;
    }

    private EmoteModule() {}
}
