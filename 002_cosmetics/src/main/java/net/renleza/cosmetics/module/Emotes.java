package net.renleza.cosmetics.module;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * Emotitos del jugador: pequeñas animaciones de las partes del muñeco,
 * definidas como pistas de ángulos y desplazamientos por parte.
 *
 * <p>8 ranuras máximo (las de la rueda): con menos emotitos la rueda los
 * muestra todos; sin ninguno se usan estos por defecto.</p>
 */
public final class Emotes {

    private Emotes() {}

    /** Las partes que una animación puede mover (orden del payload). */
    public static final String[] PARTS =
            {"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};

    /** Una pista: fotogramas {tiempo, 6 ángulos} y una interpolación cúbica. */
    public record Track(float[][] frames) {

        /** Ángulos (6) de la pista en el instante dado del bucle. */
        public float[] at(double time, double period) {
            // Times wrap into [0, period). With a period of zero or less the raw time is used, so
            // the last frame holds. A negative time gives a negative t, which stays on frame 0
            // with no blend.
            double t = period > 0 ? time % period : time;
            int length = frames.length;
            // The scan relies on frames being sorted by time. Every frame holds 7 floats: the
            // time, then 6 values.
            int index = 0;
            // Busca el último fotograma que empieza antes del instante t; el
            // último interpola hacia el primero hasta el final del periodo.
            while (index < length - 1 && frames[index + 1][0] <= t)
                index++;
            // An empty frame array throws ArrayIndexOutOfBoundsException here, so a track needs at
            // least one frame.
            float[] from = frames[index];
            float[] to = frames[(index + 1) % length];
            double startTime = from[0];
            // The last frame blends toward frame 0 over the rest of the period. With 48 frames and
            // period 4, frame 47 starts at 3.9167 and reaches frame 0 at 4.0.
            double endTime = index + 1 < length ? to[0] : period;
            // Equal or reversed times give a = 0, so a zero-length gap never divides by zero.
            double a = endTime > startTime
                    ? Math.min(1, Math.max(0, (t - startTime) / (endTime - startTime)))
                    : 0;
            // Smoothstep 3a²−2a³ maps a = 0.25 to 0.156, 0.5 to 0.5 and 0.75 to 0.844. Its slope
            // is zero at both ends, so speed does not jump at a frame.
            double smooth = a * a * (3 - 2 * a); // transición suavizada
            float[] out = new float[6];
            for (int c = 0; c < 6; c++)
                out[c] = (float) (from[c + 1] + (to[c + 1] - from[c + 1]) * smooth);
            return out;
        }
    }

    /**
     * Every built-in uses a period equal to its duration, so each loop closes through the
     * last-to-first blend.
     */
    public record Emote(String name, double duration, double period, Map<String, Track> tracks) {}

    private static final double TAU = Math.PI * 2;
    private static final double DURATION = 4.0;

    /** Muestrea una curva parametrizada por segundos en 48 fotogramas a lo
     * largo de DURATION. */
    private static Track sample(DoubleFunction<double[]> curve) {
        // 4.0 × 12 = 48 frames, one every 1/12 s, at 0, 0.0833 … 3.9167. Time 4.0 is never sampled
        // and comes from wrapping back to frame 0.
        int substeps = (int) Math.round(DURATION * 12);
        float[][] frames = new float[substeps][7];
        for (int index = 0; index < substeps; index++) {
            double time = DURATION * index / substeps;
            double[] angles = curve.apply(time);
            frames[index][0] = (float) time;
            // Curves that return fewer than 6 values are padded with 0, and values past the sixth
            // are dropped.
            for (int component = 0; component < 6; component++)
                frames[index][component + 1] =
                        (float) (component < angles.length ? angles[component] : 0);
        }
        return new Track(frames);
    }

    /** Curva circular chica en el plano del codo o la rodilla. */
    private static double[] along(double length, double angle) {
        // This is a point on a circle of radius length that sits at (0, 0) for angle 0. Length 12
        // and angle 0.3 give (−0.54, 3.55).
        return new double[] {length * (Math.cos(angle) - 1), length * Math.sin(angle)};
    }

    /**
     * Component 3 is always 0. The circle offset, shifted by body, fills components 4 and 5.
     */
    private static double[] limb(double pitch, double yaw, double roll, double length,
                                 double angle, double body) {
        double[] distance = along(length, angle);
        return new double[] {pitch, yaw, roll, 0, distance[0] + body, distance[1]};
    }

    private static final Emote[] BUILT_IN = build();
    /**
     * Volatile because use() and useSlots() swap the whole array, so a reader sees either the old
     * array or the new one. count() and get() read it separately, so get() may see a shorter
     * array; it then returns null instead of throwing.
     */
    private static volatile Emote[] all = BUILT_IN;

    /** Aplica una lista recibida (máximo 8); vacía restaura las propias. */
    public static void use(List<Emote> received) {
        // Only the first 8 entries are kept. Null entries stay and show as empty slots. A null
        // list throws NullPointerException.
        all = received.isEmpty() ? BUILT_IN
                : received.stream().limit(8).toArray(Emote[]::new);
    }

    /** Aplica ranuras autoritativas; los nulos representan el vacío. */
    public static void useSlots(Emote[] slots) {
        // The copy keeps later changes by the caller out of the slots. The length is not capped at
        // 8 here.
        all = slots.clone();
    }

    public static int count() { return all.length; }

    public static Emote get(int slot) {
        Emote[] slots = all;   // una sola lectura del campo volátil
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Nombre del emotito de la ranura (el que luce la rueda), o "". */
    public static String name(int slot) {
        Emote emote = get(slot);
        return emote == null ? "" : emote.name;
    }

    public static String summary() {
        return Arrays.stream(all)
                .map(emote -> emote == null ? "·" : emote.name).toList().toString();
    }

    private static Emote[] build() {
        Emote[] list = new Emote[8];
        Map<String, Track> tracks;

        // 🫡 Saluda — brazo derecho alzado y cabeza que gira
        tracks = new HashMap<>();
        // 2.5 Hz gives 10 whole waves in 4 s, so the last sample meets frame 0 smoothly.
        tracks.put("rightArm", sample(time -> new double[]
                {-2.9, 0, 0.35 * Math.sin(TAU * 2.5 * time) + 0.15}));
        // 0.6 Hz gives 2.4 waves in 4 s, so the loop is closed only by the blend from the last
        // sample back to frame 0.
        tracks.put("head", sample(time -> new double[]{0, 0.25 * Math.sin(TAU * 0.6 * time), 0}));
        list[0] = new Emote("Saluda", DURATION, DURATION, tracks);

        // 🕺 Balla — brazos, cintura y pies al compás
        tracks = new HashMap<>();
        // |sin(2πt)| peaks twice a second, giving 8 bobs per loop ranging from 0 to 0.8.
        tracks.put("body", sample(time -> new double[]
                {0, 0.45 * Math.sin(TAU * time / 2), 0, 0, 0.8 * Math.abs(Math.sin(TAU * time)), 0}));
        tracks.put("head", sample(time -> new double[]
                {0.1, -0.35 * Math.sin(TAU * time / 2), 0.15 * Math.sin(TAU * time)}));
        tracks.put("rightArm", sample(time -> new double[]
                {-2.4 + 0.6 * Math.sin(TAU * time), 0, 0.5 + 0.3 * Math.sin(TAU * time)}));
        // The π shift puts the left arm in opposite phase to the right.
        tracks.put("leftArm", sample(time -> new double[]
                {-2.4 + 0.6 * Math.sin(TAU * time + Math.PI), 0, -0.5 - 0.3 * Math.sin(TAU * time)}));
        tracks.put("rightLeg", sample(time -> new double[]{0.5 * Math.sin(TAU * time), 0, 0}));
        tracks.put("leftLeg", sample(time -> new double[]{-0.5 * Math.sin(TAU * time), 0, 0}));
        list[1] = new Emote("Balla", DURATION, DURATION, tracks);

        // 😂 Riu — braços que tremolen i cap enrere
        final DoubleUnaryOperator shake = time -> 0.3 + 0.1 * Math.sin(TAU * 4 * time);
        tracks = new HashMap<>();
        tracks.put("body", sample(time -> new double[]{shake.applyAsDouble(time), 0, 0}));
        tracks.put("head", sample(time -> new double[]
                {-0.15 + 0.2 * Math.sin(TAU * 4 * time + 0.6), 0, 0}));
        tracks.put("rightArm", sample(time -> limb(
                -0.9 + shake.applyAsDouble(time), -0.5, 0.2, 2.0, shake.applyAsDouble(time), 0)));
        tracks.put("leftArm", sample(time -> limb(
                -0.9 + shake.applyAsDouble(time), 0.5, -0.2, 2.0, shake.applyAsDouble(time), 0)));
        // Legs use length 12 against 2.0 for the arms, so the same angle moves them six times
        // farther.
        tracks.put("rightLeg", sample(time -> limb(-0.1, 0, 0, 12, shake.applyAsDouble(time), 0)));
        tracks.put("leftLeg", sample(time -> limb(-0.1, 0, 0, 12, shake.applyAsDouble(time), 0)));
        list[2] = new Emote("Riu", DURATION, DURATION, tracks);

        // 😭 Plora — cap cot i espatlles que tremolen
        tracks = new HashMap<>();
        tracks.put("head", sample(time -> new double[]{0.55 + 0.05 * Math.sin(TAU * 3 * time), 0, 0}));
        tracks.put("rightArm", sample(time -> new double[]{-1.6, -0.7 + 0.08 * Math.sin(TAU * 3 * time), 0}));
        tracks.put("leftArm", sample(time -> new double[]{-1.6, 0.7 - 0.08 * Math.sin(TAU * 3 * time), 0}));
        list[3] = new Emote("Plora", DURATION, DURATION, tracks);

        // 👏 Aplaudeix — braços al centre i separació suau
        tracks = new HashMap<>();
        tracks.put("rightArm", sample(time -> new double[]
                {-1.35, -0.15 - 0.55 * (0.5 + 0.5 * Math.sin(TAU * 3 * time)), 0}));
        tracks.put("leftArm", sample(time -> new double[]
                {-1.35, 0.15 + 0.55 * (0.5 + 0.5 * Math.sin(TAU * 3 * time)), 0}));
        list[4] = new Emote("Aplaudeix", DURATION, DURATION, tracks);

        // ⬆️ Salta — petits bots amb els braços amunt
        final DoubleUnaryOperator bounce = time -> -7 * Math.abs(Math.sin(Math.PI * time));
        tracks = new HashMap<>();
        for (String part : new String[] {"head", "body", "rightLeg", "leftLeg"})
            tracks.put(part, sample(time -> new double[]{0, 0, 0, 0, bounce.applyAsDouble(time), 0}));
        tracks.put("rightArm", sample(time -> new double[]{-2.8, 0, 0.3, 0, bounce.applyAsDouble(time), 0}));
        tracks.put("leftArm", sample(time -> new double[]{-2.8, 0, -0.3, 0, bounce.applyAsDouble(time), 0}));
        list[5] = new Emote("Salta", DURATION, DURATION, tracks);

        // 🪑 Seu — cos avall i cames endavant
        tracks = new HashMap<>();
        // The values are constant, so all 48 frames match and the pose is held.
        for (String part : new String[] {"head", "body"})
            tracks.put(part, sample(time -> new double[]{0, 0, 0, 0, 10, 0}));
        tracks.put("rightLeg", sample(time -> new double[]{-1.55, 0.15, 0, 0, 10, 0}));
        tracks.put("leftLeg", sample(time -> new double[]{-1.55, -0.15, 0, 0, 10, 0}));
        tracks.put("rightArm", sample(time -> new double[]{-0.9, 0.1, 0.1, 0, 10, 0}));
        tracks.put("leftArm", sample(time -> new double[]{-0.9, -0.1, -0.1, 0, 10, 0}));
        list[6] = new Emote("Seu", DURATION, DURATION, tracks);

        // 🕊️ Vola — cos inclinat i elevat, braços i cames que oscil·len
        final DoubleUnaryOperator pitch = time -> 1.25 + 0.05 * Math.sin(TAU * time);
        tracks = new HashMap<>();
        tracks.put("body", sample(time -> new double[]{pitch.applyAsDouble(time), 0, 0, 0, -4, 0}));
        // Head pitch is the body's negated, plus 0.15, which keeps the head nearly level while the
        // body tilts.
        tracks.put("head", sample(time -> new double[]{-pitch.applyAsDouble(time) + 0.15, 0, 0, 0, -4, 0}));
        tracks.put("rightArm", sample(time -> limb(
                pitch.applyAsDouble(time) + Math.PI, 0, -0.25 - 0.1 * Math.sin(TAU * time),
                2.0, pitch.applyAsDouble(time), -4)));
        tracks.put("leftArm", sample(time -> limb(
                pitch.applyAsDouble(time) + Math.PI, 0, 0.25 + 0.1 * Math.sin(TAU * time),
                2.0, pitch.applyAsDouble(time), -4)));
        tracks.put("rightLeg", sample(time -> limb(
                pitch.applyAsDouble(time) + 0.12 * Math.sin(TAU * 1.5 * time),
                0, 0.05, 12.0, pitch.applyAsDouble(time), -4)));
        tracks.put("leftLeg", sample(time -> limb(
                pitch.applyAsDouble(time) - 0.12 * Math.sin(TAU * 1.5 * time),
                0, -0.05, 12.0, pitch.applyAsDouble(time), -4)));
        list[7] = new Emote("Vola", DURATION, DURATION, tracks);

        // Any of the 8 slots left unset fails class initialisation. Adding or removing an emote
        // must keep indices 0–7 filled.
        for (int index = 0; index < list.length; index++)
            if (list[index] == null)
                throw new IllegalStateException("emote " + index + " sense definir");
        return list;
    }
}
