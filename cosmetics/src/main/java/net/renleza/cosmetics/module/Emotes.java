package net.renleza.cosmetics.module;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

import net.renleza.cosmetics.core.I18n;

/**
 * The built-in emotes and the currently active emote slots.
 *
 * An emote is a set of per-part tracks sampled at build time. Each key holds
 * the part's rotations and translation offsets; between keys the values are
 * eased with smoothstep.
 */
public final class Emotes {

  /** Model part field names, in the order EmoteModule resolves them. */
  public static final String[] PARTS =
      {"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};

  private static final double TAU = Math.PI * 2;

  /** Length of every built-in emote. */
  private static final double DURATION = 4.0; // secs

  /** frames[i] = {t_secs, xRot, yRot, zRot (rad), x, y, z offsets} */
  public record Track(float[][] frames) {

    /** The six values at 'now', looping over {@code duration}; smoothstep between keys. */
    public float[] at(double now, double duration) {
      // With duration 4 and now 9.5, t is 1.5.
      double t = duration > 0 ? now % duration : now; // wraps the time into the loop
      int n = frames.length;
      int i = 0;
      while (i < n - 1 && frames[i + 1][0] <= t) i++;
      float[] a = frames[i];
      // After the last key the track blends back into key 0 and reaches it at duration, so the
      // loop closes without a jump.
      float[] b = frames[(i + 1) % n];
      double ta = a[0];
      double tb = i + 1 < n ? b[0] : duration;
      // u is clamped to 0..1. Keys with equal times hold a's values.
      double u = tb > ta ? Math.min(1.0, Math.max(0.0, (t - ta) / (tb - ta))) : 0.0;
      // With u = 0.25 the eased value is 0.15625, while 0.5 stays 0.5.
      u = u * u * (3 - 2 * u); // smoothstep between keys: no corners

      float[] o = new float[6];
      // Index k + 1 skips the time stored in column 0.
      for (int k = 0; k < 6; k++) o[k] = (float) (a[k + 1] + (b[k + 1] - a[k + 1]) * u);
      return o;
    }
  }

  /** period: loop length of the tracks; a non-positive period does not wrap. */
  public record Emote(String name, double duration, double period, Map<String, Track> tracks) {}

  private static final Emote[] BUILT_IN = build();
  /**
   * The field is volatile so that other threads see a swapped array.
   */
  private static volatile Emote[] all = BUILT_IN;

  /** Replaces the active slots with up to 8 loaded emotes; an empty list
      restores the built-ins. The array is swapped in one assignment. */
  public static void use(List<Emote> loaded) {
    // Only the first 8 loaded emotes take slots. The list is copied into a new array, so later
    // changes to the list leave the slots alone.
    all = loaded.isEmpty() ? BUILT_IN : loaded.stream().limit(8).toArray(Emote[]::new);
  }

  /** Replaces the active slots with a copy of the given array; entries may be null. */
  public static void useSlots(Emote[] slots) { all = slots.clone(); }

  /**
   * The count includes empty slots.
   */
  public static int count() { return all.length; }
  public static Emote get(int i) {
    // An index out of range gives null, the same as an empty slot. The field is read once, so
    // a swap in between cannot make the index fall outside the array.
    Emote[] slots = all;
    return i >= 0 && i < slots.length ? slots[i] : null;
  }

  /** Display name of a slot: built-in names are translation keys. */
  public static String name(int i) {
    Emote e = get(i);
    // Empty and out-of-range slots give "".
    return e == null ? "" : e.name().startsWith("builtin.")
        ? I18n.tr(e.name()) : e.name();
  }

  /** The slot names as a list; empty slots show as "·". */
  public static String summary() {
    return Arrays.stream(all).map(e -> e == null ? "·" : e.name()).toList().toString();
  }

  /** Samples 48 keys over DURATION seconds; missing values are 0. */
  private static Track sample(DoubleFunction<double[]> curve) {
    // 4.0 × 12 gives 48 keys, one every 1/12 s (t = 0, 0.083 … 3.917). The last gap up to 4.0 is
    // covered by Track.at blending back to key 0.
    int keys = (int) Math.round(DURATION * 12);
    float[][] f = new float[keys][7];
    for (int i = 0; i < keys; i++) {
      double t = DURATION * i / keys;
      double[] p = curve.apply(t);
      f[i][0] = (float) t;
      // Arrays shorter than six give zero offsets, and apply adds zero, so a three-value track
      // sets rotations only.
      for (int k = 0; k < 6; k++) f[i][k + 1] = (float) (k < p.length ? p[k] : 0);
    }
    return new Track(f);
  }

  // Offset of a point at the given radius turned by angle a.
  private static double[] along(double radius, double a) {
    // At a = 0 the offset is (0, 0). A radius of 12 and a = 0.3 give about (-0.54, 3.55).
    return new double[] {radius * (Math.cos(a) - 1), radius * Math.sin(a)};
  }

  // A limb with fixed rotations whose y/z offsets follow a turn of angle a at
  // the given radius; yShift is added to the y offset.
  private static double[] limb(
      double sx, double sy, double sz, double radius, double a, double yShift) {
    double[] off = along(radius, a);
    // The x translation stays 0.
    return new double[] {sx, sy, sz, 0.0, off[0] + yShift, off[1]};
  }

  private static Emote[] build() {
    Emote[] set = new Emote[8];

    // Slot 0 — wave: the right arm raised and waving; the head sways.
    Map<String, Track> wave = new HashMap<>();
    wave.put("rightArm", sample(t -> {
      // At 2.5 waves per second there are 10 full swings in 4 s, so the track ends where it began.
      double swing = Math.sin(TAU * 2.5 * t) * 0.35; // ± 0.35 rad
      return new double[] {-2.9, 0, swing + 0.15};
    }));
    wave.put("head", sample(t ->
        new double[] {0.0, Math.sin(TAU * 0.6 * t) * 0.25, 0.0}));
    set[0] = new Emote("builtin.wave", DURATION, DURATION, wave);

    // Slot 1 — dance: body twists and bounces; arms and legs swing.
    Map<String, Track> dance = new HashMap<>();
    // The twist has a 2 s period, and the |sin| bounce rises to 0.8 twice per second.
    dance.put("body", sample(t -> new double[] {
        0.0, Math.sin(TAU * t / 2) * 0.45, 0.0,
        0.0, Math.abs(Math.sin(TAU * t)) * 0.8, 0.0}));
    dance.put("head", sample(t -> new double[] {
        0.10, -Math.sin(TAU * t / 2) * 0.35, Math.sin(TAU * t) * 0.15}));
    dance.put("rightArm",
        sample(t ->
            new double[] {-2.4 + Math.sin(TAU * t) * 0.6, 0, 0.5 + Math.sin(TAU * t) * 0.3}));
    dance.put("leftArm",
        sample(t -> new double[] {
            -2.4 + Math.sin(TAU * t + Math.PI) * 0.6, 0, -0.5 - Math.sin(TAU * t) * 0.3}));
    dance.put("rightLeg",
        sample(t -> new double[] {Math.sin(TAU * t) * 0.5, 0, 0.0}));
    dance.put("leftLeg",
        sample(t -> new double[] {-Math.sin(TAU * t) * 0.5, 0, 0.0}));
    set[1] = new Emote("builtin.dance", DURATION, DURATION, dance);

    // Slot 2 — laugh: the body rocks back and forth; the head bobs; all parts in phase.
    Map<String, Track> laugh = new HashMap<>();
    // This is the shared rocking angle, 0.20 to 0.40 at 4 Hz. The arms and legs use it both for
    // their tilt and as the turn angle of their offsets.
    DoubleUnaryOperator rock = t -> 0.30 + 0.10 * Math.sin(TAU * 4.0 * t);
    laugh.put("body", sample(t -> new double[] {rock.applyAsDouble(t), 0.0, 0.0}));
    laugh.put("head",
        sample(t -> new double[] {-0.15 + 0.20 * Math.sin(TAU * 4.0 * t + 0.6), 0.0, 0.0}));
    laugh.put("rightArm",
        sample(t -> limb(-0.9 + rock.applyAsDouble(t), -0.5, 0.2, 2.0, rock.applyAsDouble(t), 0)));
    laugh.put("leftArm",
        sample(t -> limb(-0.9 + rock.applyAsDouble(t), 0.5, -0.2, 2.0, rock.applyAsDouble(t), 0)));
    laugh.put("rightLeg", sample(t -> limb(-0.1, 0.0, 0.0, 12.0, rock.applyAsDouble(t), 0)));
    laugh.put("leftLeg", sample(t -> limb(-0.1, 0.0, 0.0, 12.0, rock.applyAsDouble(t), 0)));
    set[2] = new Emote("builtin.laugh", DURATION, DURATION, laugh);

    // Slot 3 — cry: head bowed and trembling; arms raised to the face.
    Map<String, Track> cry = new HashMap<>();
    cry.put("head",
        sample(t -> new double[] {0.55 + 0.05 * Math.sin(TAU * 3.0 * t), 0.0, 0.0}));
    cry.put("rightArm",
        sample(t -> new double[] {-1.6, -0.70 + 0.08 * Math.sin(TAU * 3.0 * t), 0.0}));
    cry.put("leftArm",
        sample(t -> new double[] {-1.6, 0.70 - 0.08 * Math.sin(TAU * 3.0 * t), 0.0}));
    set[3] = new Emote("builtin.cry", DURATION, DURATION, cry);

    // Slot 4 — clap: arms held forward, swinging together and apart.
    Map<String, Track> clap = new HashMap<>();
    DoubleUnaryOperator stroke = t ->
        0.55 * (0.5 + 0.5 * Math.sin(TAU * 3.0 * t));
    clap.put("rightArm",
        sample(t -> new double[] {-1.35, -0.15 - stroke.applyAsDouble(t), 0.0}));
    clap.put("leftArm",
        sample(t -> new double[] {-1.35, 0.15 + stroke.applyAsDouble(t), 0.0}));
    set[4] = new Emote("builtin.clap", DURATION, DURATION, clap);

    // Slot 5 — jump: the whole body rises once a second, arms raised.
    Map<String, Track> jump = new HashMap<>();
    // The value is 0 at whole seconds and -7 at half seconds.
    DoubleUnaryOperator press = t -> -7.0 * Math.abs(Math.sin(Math.PI * t));
    // Every part gets the same press curve, so the whole model moves together.
    for (String p : new String[] {"head", "body", "rightLeg", "leftLeg"}) {
      jump.put(p, sample(t -> new double[] {0, 0, 0, 0.0, press.applyAsDouble(t), 0.0}));
    }
    jump.put("rightArm",
        sample(t -> new double[] {-2.8, 0, 0.30, 0.0, press.applyAsDouble(t), 0.0}));
    jump.put("leftArm",
        sample(t -> new double[] {-2.8, 0, -0.30, 0.0, press.applyAsDouble(t), 0.0}));
    set[5] = new Emote("builtin.jump", DURATION, DURATION, jump);

    // Slot 6 — sit: every part lowered by 10; legs forward and slightly apart.
    Map<String, Track> sit = new HashMap<>();
    sit.put("head",
        sample(t -> new double[] {0, 0, 0, 0.0, 10.0, 0.0}));
    sit.put("body",
        sample(t -> new double[] {0, 0, 0, 0.0, 10.0, 0.0}));
    sit.put("rightLeg",
        sample(t -> new double[] {-1.55, 0.15, 0, 0.0, 10.0, 0.0}));
    sit.put("leftLeg",
        sample(t -> new double[] {-1.55, -0.15, 0, 0.0, 10.0, 0.0}));
    sit.put("rightArm",
        sample(t -> new double[] {-0.9, 0.1, 0.1, 0.0, 10.0, 0.0}));
    sit.put("leftArm",
        sample(t -> new double[] {-0.9, -0.1, -0.1, 0.0, 10.0, 0.0}));
    set[6] = new Emote("builtin.sit", DURATION, DURATION, sit);

    // Slot 7 — fly: body tilted forward with a gentle sway, raised by 4;
    // the head counters the tilt; arms and legs follow it.
    Map<String, Track> fly = new HashMap<>();
    // The tilt runs from 1.20 to 1.30 with one sway per second.
    DoubleUnaryOperator hang = t -> 1.25 + 0.05 * Math.sin(TAU * t);
    fly.put("body", sample(t -> new double[] {
        hang.applyAsDouble(t), 0, 0, 0.0, -4.0, 0.0}));
    fly.put("head", sample(t -> new double[] {
        -hang.applyAsDouble(t) + 0.15, 0, 0, 0.0, -4.0, 0.0}));
    fly.put("rightArm", sample(t -> limb(
        hang.applyAsDouble(t) + Math.PI, 0, -0.25 - 0.10 * Math.sin(TAU * t),
        2.0, hang.applyAsDouble(t), -4)));
    fly.put("leftArm", sample(t -> limb(
        hang.applyAsDouble(t) + Math.PI, 0, 0.25 + 0.10 * Math.sin(TAU * t),
        2.0, hang.applyAsDouble(t), -4)));
    fly.put("rightLeg", sample(t -> limb(hang.applyAsDouble(t) + 0.12 * Math.sin(TAU * 1.5 * t),
        0, 0.05, 12.0, hang.applyAsDouble(t), -4)));
    fly.put("leftLeg", sample(t -> limb(hang.applyAsDouble(t) - 0.12 * Math.sin(TAU * 1.5 * t),
        0, -0.05, 12.0, hang.applyAsDouble(t), -4)));
    set[7] = new Emote("builtin.fly", DURATION, DURATION, fly);

    // All 8 slots must be filled; a gap fails class initialization.
    for (int i = 0; i < set.length; i++) {
      if (set[i] == null) throw new IllegalStateException("emote " + i + " sense definir");
    }
    return set;
  }

  private Emotes() {}
}
