package net.renleza.cosmetics.module;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;
import net.renleza.runtime.relay.Relay;

/**
 * Plays one emote at a time over the local player, and replays the emotes other
 * players announce through the relay.
 *
 * The model's part fields are resolved once, by name, against the game's
 * classloader. Rotations are written from the pose; translations are added to
 * the part's own values.
 */
public final class EmoteModule {

  private static Emotes.Emote current;
  private static long startNs;
  private static boolean off;
  private static boolean changedCamera;

  private static Field[] partRefs;
  private static Field[][] partFields;

  /**
   * An empty or out-of-range slot makes Emotes.get return null, so nothing plays and nothing is
   * announced.
   */
  public static void start(int i) {
    Emotes.Emote emote = Emotes.get(i);
    if (emote == null) return;
    play(emote, true);
    // Announce the emote equipped in this slot so other players can replay it.
    String emoteId = Wardrobe.active() ? Wardrobe.equippedEmote(i) : null;
    if (emoteId != null) Mc.relay().emote(emoteId);
  }

  /** Starts an emote for the local player. With {@code local} set and auto camera
   *  enabled, a first-person camera is switched to third person front. */
  public static void play(Emotes.Emote emote, boolean local) {
    // A new emote replaces the current one and restarts its clock. changedCamera is not reset
    // here, so stop still restores a camera that an earlier emote switched.
    current = emote;
    startNs = System.nanoTime();
    Log.log("emote iniciat: " + emote.name());
    if (local && Wardrobe.settings().autoCamera()) try {
      if (Mc.cameraType().equals("FIRST_PERSON")) {
        Mc.setCameraType("THIRD_PERSON_FRONT");
        changedCamera = true;
        Log.log("càmera automàtica: tercera persona frontal");
      }
    } catch (Throwable e) {
      // A camera failure does not cancel the emote.
      Log.log("càmera automàtica no disponible: " + e);
    }
  }

  /** Ends the local emote once its duration has passed, then handles remote emotes. */
  public static void tick() {
    if (current != null) {
      // Elapsed seconds on the monotonic clock; 2.5e9 ns gives 2.5.
      double t = (System.nanoTime() - startNs) / 1e9;
      // An emote that ends with "acabat" is not announced to the relay.
      if (t >= current.duration()) stop("acabat");
    }
    pollRemote();
  }

  /** Emotes other players are currently playing, keyed by player. */
  private static final Map<UUID, Active> REMOTE = new HashMap<>();
  private static final Map<String, Emotes.Emote> REMOTE_EMOTES = new HashMap<>();
  private static boolean offRemote;

  private record Active(Emotes.Emote emote, long startNs) {}

  private static void pollRemote() {
    if (offRemote || Switches.off("remote")) return;
    try {
      Relay relay = Mc.relay();
      Relay.EmoteEvent event;
      while ((event = relay.pollEmote()) != null) {
        // Events are still drained while the wardrobe is inactive, so they are dropped instead of
        // staying queued.
        if (!Wardrobe.active()) continue;
        // A null id means that player's emote was cut short.
        if (event.id == null) {
          REMOTE.remove(event.player);
          continue;
        }
        Emotes.Emote emote = remoteEmote(event.id);
        // Once 256 players are tracked, no event adds or replaces an entry until some of them
        // expire.
        if (emote != null && REMOTE.size() < 256)
          REMOTE.put(event.player, new Active(emote, System.nanoTime()));
      }

      // Drop remote emotes that have run their course.
      if (!REMOTE.isEmpty()) {
        long now = System.nanoTime();
        REMOTE.values().removeIf(a -> (now - a.startNs()) / 1e9 >= a.emote().duration());
      }
    } catch (Throwable e) {
      // Any failure turns remote emotes off, and nothing here turns them back on.
      offRemote = true;
      REMOTE.clear();
      Log.log("EMOTES DELS ALTRES DESACTIVATS: " + e);
    }
  }

  /** Loads each remote emote id once and caches the result, failures included;
   *  the cache is cleared when it reaches 64 entries. */
  private static Emotes.Emote remoteEmote(String emoteId) {
    // This uses containsKey rather than get because a failed load is stored as null and must still
    // count as a hit.
    if (REMOTE_EMOTES.containsKey(emoteId)) return REMOTE_EMOTES.get(emoteId);
    // The whole cache is dropped at 64 entries, so every id loads again after that.
    if (REMOTE_EMOTES.size() >= 64) REMOTE_EMOTES.clear();
    Emotes.Emote emote;
    try {
      emote = Wardrobe.loadRemoteEmote(emoteId);
    } catch (Exception e) {
      // Remembered as null, so it is not loaded again.
      emote = null;
      Log.log("emote d'un altre jugador «" + emoteId + "» no es reprodueix: " + e.getMessage());
    }
    REMOTE_EMOTES.put(emoteId, emote);
    return emote;
  }

  private static void stop(String motiu) {
    if (current != null) Log.log("emote " + motiu + ": " + current.name());
    // Others are told only when the emote is cut short, not when it finishes.
    if (current != null && !"acabat".equals(motiu)) Mc.relay().emote(null);
    current = null;
    if (changedCamera) {
      // The flag is cleared before the restore, so a failing restore is not tried again.
      changedCamera = false;
      try {
        // Restore first person only if the camera is still where it was put.
        if (Mc.cameraType().equals("THIRD_PERSON_FRONT"))
          Mc.setCameraType("FIRST_PERSON");
      } catch (Throwable e) {
        Log.log("càmera automàtica: no s'ha pogut restituir: " + e);
      }
    }
  }

  /** Applies the current emote to a model; models of other players take the
      remote path. */
  public static void pose(Object model, Object state) {
    if (off || Switches.off("emote")) return;
    if (!AvatarOwners.isLocal(state)) {
      poseRemote(model, state);
      return;
    }
    if (current == null) return;

    try {
      // The field is read into a local once, because stop() sets it to null.
      Emotes.Emote emote = current;
      double t = (System.nanoTime() - startNs) / 1e9;

      if (t >= emote.duration()) {
        stop("acabat");
        return;
      }
      apply(model, emote, t);
    } catch (Throwable e) {
      // A failure disables local emotes, and nothing here turns them back on.
      off = true;
      stop("interromput per un error");
      Log.log("EMOTES DESACTIVATS (pose): " + e);
    }
  }

  private static void poseRemote(Object model, Object state) {
    if (offRemote || REMOTE.isEmpty()) return;
    UUID peer = AvatarOwners.peer(state);
    Active active = peer == null ? null : REMOTE.get(peer);
    if (active == null) return;
    try {
      double max = Wardrobe.settings().maxDistance();
      // Comparing squared distances avoids a square root; a maxDistance of 32 gives a limit of
      // 1024.
      if (AvatarOwners.distanceSq(state) > max * max) return;
      double t = (System.nanoTime() - active.startNs()) / 1e9;
      if (t >= active.emote().duration()) {
        REMOTE.remove(peer);
        return;
      }
      apply(model, active.emote(), t);
    } catch (Throwable e) {
      offRemote = true;
      REMOTE.clear();
      Log.log("EMOTES DELS ALTRES DESACTIVATS (pose): " + e);
    }
  }

  /** Writes one sampled pose onto the model's six parts. Shared by the local
      and the remote paths. */
  private static void apply(Object model, Emotes.Emote emote, double t) throws Exception {
    // The fields are looked up once, on the first model posed, and reused for every later model.
    if (partFields == null) resolve(model);
    for (int i = 0; i < Emotes.PARTS.length; i++) {
      Emotes.Track track = emote.tracks().get(Emotes.PARTS[i]);
      if (track == null) continue;
      Object part = partRefs[i].get(model);
      float[] p = track.at(t, emote.period());
      Field[] f = partFields[i];
      // p[0..2] are rotations and are written as they are onto xRot..zRot (f[3..5]). p[3..5] are
      // offsets added to x..z (f[0..2]). A NaN leaves its value untouched.
      for (int a = 0; a < 3; a++) if (!Float.isNaN(p[a])) f[3 + a].setFloat(part, p[a]);
      for (int a = 0; a < 3; a++) if (!Float.isNaN(p[3 + a]))
        f[a].setFloat(part, f[a].getFloat(part) + p[3 + a]);
    }
  }

  /** Resolves the model's part fields and the ModelPart fields
   *  x y z xRot yRot zRot by name; six floats per part. */
  private static void resolve(Object model) throws Exception {
    Class<?> part = Class.forName("net.minecraft.client.model.geom.ModelPart", false,
        Game.loader());
    String[] names = {"x", "y", "z", "xRot", "yRot", "zRot"};
    partRefs = new Field[Emotes.PARTS.length];
    Field[][] fs = new Field[Emotes.PARTS.length][];
    for (int i = 0; i < Emotes.PARTS.length; i++) {
      partRefs[i] = model.getClass().getField(Emotes.PARTS[i]);
      fs[i] = new Field[6];
      for (int j = 0; j < 6; j++) fs[i][j] = part.getField(names[j]);
    }
    // This is assigned only after every field is found, so the check in apply never sees a
    // half-filled table.
    partFields = fs;
  }

  private EmoteModule() {}
}
