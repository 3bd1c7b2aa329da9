/*
 * Turns Blockbench project JSON into plain data that does not depend on the game. emotes reads the
 * animations of the known player bones and resamples each one at 24 samples per second into an
 * Emotes.Track. cosmetic decodes the single embedded PNG texture and converts the outliner tree
 * into nested BoneSpecs relative to the chosen player bone. Both start with parseRoot. Every
 * broken limit or malformed value throws IllegalArgumentException, which rejects the whole file.
 */
package net.renleza.cosmetics.module;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renleza.cosmetics.core.MiniJson;

/** Parser de projectes de Blockbench → dades pures: animacions → peces de {@link Emotes}; model →
 *  {@link Cosmetic} (textura incrustada + ossos en coordenades del joc i radiants). Funció pura, sense Minecraft
 *  ni fitxers: només interpreta el que coneix i imposa límits estrictes. */
public final class Bb {

    /** Signes per eix per passar les rotacions de Blockbench al joc. */
    static final double[] ROT_SIGN = {-1, -1, 1};
    /** Signes per eix per passar les posicions de Blockbench al joc. */
    static final double[] POS_SIGN = {1, -1, -1};

    /**
     * parseRoot checks MAX_BYTES against the string's char count; MAX_TEXTURE limits each side of
     * the resolution.
     */
    static final int MAX_BYTES = 1_048_576, MAX_CUBES = 64, MAX_BONES = 16, MAX_ANIMATIONS = 16,
            MAX_KEYFRAMES = 200, MAX_TEXTURE = 256;
    /**
     * 24 samples per second; for example a 2 s animation gives round(2 / (1/24)) = 48 frames.
     */
    static final double MAX_SECONDS = 30, SAMPLE_DT = 1.0 / 24.0;

    /** Pivots dels ossos del personatge en espai del model (peus a 0), per clau normalitzada. */
    static final Map<String, double[]> BONE_PIVOT = Map.of(
            "head", new double[]{0, 24, 0},
            "body", new double[]{0, 24, 0},
            "rightarm", new double[]{-5, 22, 0},
            "leftarm", new double[]{5, 22, 0},
            "rightleg", new double[]{-1.9, 12, 0},
            "leftleg", new double[]{1.9, 12, 0});

    /**
     * For example "Right_Arm" gives "rightarm", while "Head 2" gives "head2", which is not a key
     * of BONE_PIVOT.
     */
    static String boneKey(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** Totes les animacions d'un projecte; una durada invàlida fa fallar tot el fitxer. */
    public static List<Emotes.Emote> emotes(String json) {
        Map<String, Object> root = parseRoot(json);
        List<Emotes.Emote> out = new ArrayList<>();
        List<Object> anims = MiniJson.arr(root.get("animations"));
        // The count is checked before any animation is read, so 17 animations fail even if each
        // one is valid.
        if (anims.size() > MAX_ANIMATIONS) throw new IllegalArgumentException("massa animacions");
        for (Object o : anims) {
            Map<String, Object> anim = MiniJson.obj(o);
            double len = MiniJson.num(anim.get("length"), 0);
            // A missing length reads as 0 and is rejected, and that rejects every animation in the
            // file.
            if (len <= 0 || len > MAX_SECONDS) throw new IllegalArgumentException("durada invàlida: " + len);
            // Only the exact value "loop" repeats; any other mode plays once.
            boolean loop = MiniJson.str(anim.get("loop"), "once").equals("loop");
            Map<String, Emotes.Track> tracks = new HashMap<>();
            for (Object ao : MiniJson.obj(anim.get("animators")).values()) {
                Map<String, Object> animator = MiniJson.obj(ao);
                String boneName = boneKey(MiniJson.str(animator.get("name"), ""));
                if (!BONE_PIVOT.containsKey(boneName)) continue; // ossos que no coneixem no els toquem
                Emotes.Track track = track(MiniJson.arr(animator.get("keyframes")), len);
                // Stored under the camelCase key; a later animator for the same bone replaces the
                // earlier track.
                if (track != null) tracks.put(canonical(boneName), track);
            }
            // Les animacions en bucle es repeteixen fins a cobrir almenys 4 s.
            double total = loop ? len * Math.max(1, Math.ceil(4.0 / len)) : len;
            // Added even when tracks is empty, such as when no animator names a known bone.
            out.add(new Emotes.Emote(MiniJson.str(anim.get("name"), "emote"), total, len, tracks));
        }
        return out;
    }

    /**
     * Turns normalised keys back into the camelCase bone names used for tracks and attachments;
     * head and body pass through unchanged.
     */
    private static String canonical(String key) {
        return switch (key) {
            case "rightarm" -> "rightArm";
            case "leftarm" -> "leftArm";
            case "rightleg" -> "rightLeg";
            case "leftleg" -> "leftLeg";
            default -> key;
        };
    }

    private record Key(double time, double[] values, String interpolation) {}

    /**
     * Only the first data point of each rotation or position keyframe is used; other channels are
     * skipped. Returns null when neither channel has any keys.
     */
    private static Emotes.Track track(List<Object> keyframes, double len) {
        Map<String, List<Key>> channels = new HashMap<>();
        int n = 0;
        for (Object o : keyframes) {
            Map<String, Object> kf = MiniJson.obj(o);
            String channel = MiniJson.str(kf.get("channel"), "");
            if (!channel.equals("rotation") && !channel.equals("position")) continue;
            List<Object> dataPoints = MiniJson.arr(kf.get("data_points"));
            if (dataPoints.isEmpty()) continue;
            Map<String, Object> dp = MiniJson.obj(dataPoints.get(0));
            double x = MiniJson.num(dp.get("x"), Double.NaN), y = MiniJson.num(dp.get("y"), Double.NaN),
                    z = MiniJson.num(dp.get("z"), Double.NaN);
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z))
                throw new IllegalArgumentException("keyframe no numèric (Molang?)"); // es rebutja tot el fitxer
            channels.computeIfAbsent(channel, k -> new ArrayList<>())
                    .add(new Key(MiniJson.num(kf.get("time"), 0), new double[]{x, y, z},
                            MiniJson.str(kf.get("interpolation"), "linear")));
            // n counts rotation and position keyframes together, so the cap is 400 for the whole
            // animator.
            if (++n > 400) throw new IllegalArgumentException("massa keyframes");
        }
        if (channels.isEmpty()) return null;
        // sampleChannel's scan needs keys in ascending time, whatever order the file lists them
        // in.
        channels.values().forEach(list -> list.sort(Comparator.comparingDouble(Key::time)));
        // Has at least 2 frames; for example len 0.03 gives round(0.72) = 0, which is raised to 2.
        int frames = Math.max(2, (int) Math.round(len / SAMPLE_DT));
        float[][] samples = new float[frames][7];
        for (int i = 0; i < frames; i++) {
            // t runs from 0 up to len·(frames−1)/frames and never reaches len; for example len 1,
            // 24 frames, the last t is about 0.958.
            double t = len * i / frames;
            samples[i][0] = (float) t;
            double[] r = sampleChannel(channels.get("rotation"), t);
            double[] p = sampleChannel(channels.get("position"), t);
            for (int a = 0; a < 3; a++) {
                // NaN marks a missing channel for that bone. Degrees become radians after the axis
                // sign; for example rotation x = 90 gives −π/2.
                samples[i][1 + a] = r == null ? Float.NaN : (float) Math.toRadians(r[a] * ROT_SIGN[a]);
                samples[i][4 + a] = p == null ? Float.NaN : (float) (p[a] * POS_SIGN[a]);
            }
        }
        return new Emotes.Track(samples);
    }

    /** Mostreig d'un canal d'eixos (step / linear / catmullrom). */
    static double[] sampleChannel(List<Key> keys, double t) {
        if (keys == null || keys.isEmpty()) return null;
        // Before the first key or after the last one, the value is held at that key; the copy
        // keeps callers from changing the key's array.
        if (t <= keys.get(0).time) return keys.get(0).values.clone();
        int last = keys.size() - 1;
        if (t >= keys.get(last).time) return keys.get(last).values.clone();
        int i = 0;
        while (i < last && keys.get(i + 1).time <= t) i++;
        Key a = keys.get(i), b = keys.get(i + 1);
        // For example keys at 0 and 2 with t = 0.5 give w = 0.25.
        double w = (t - a.time) / (b.time - a.time);
        double[] out = new double[3];
        // The segment's start key picks the mode; any value other than step or catmullrom is
        // linear.
        switch (a.interpolation) {
            case "step" -> out = a.values.clone();
            case "catmullrom" -> {
                // Neighbours are clamped at the ends, so the first segment uses a itself as p0 and
                // the last uses b as p3.
                double[] p0 = keys.get(Math.max(0, i - 1)).values, p3 = keys.get(Math.min(last, i + 2)).values;
                for (int j = 0; j < 3; j++)
                    out[j] = catmull(p0[j], a.values[j], b.values[j], p3[j], w);
            }
            default -> {
                for (int j = 0; j < 3; j++) out[j] = a.values[j] + (b.values[j] - a.values[j]) * w;
            }
        }
        return out;
    }

    /**
     * Uniform Catmull-Rom spline: it returns p1 at t = 0 and p2 at t = 1.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * (t2 * t));
    }

    // ── Cosmètics: model → jerarquia d'ossos ─────────────────────────────────────────────────────

    public record FaceUv(float u1, float v1, float u2, float v2) {}

    /** Cub relatiu al pivot del seu os: posició i mides per eix. */
    public record CubeSpec(float x, float y, float z, float w, float h, float d, int u, int v, float inflate,
            FaceUv[] faces) {}

    /** Os en coordenades del joc; rx/ry/rz en radiants. */
    public record BoneSpec(String name, float x, float y, float z, float rx, float ry, float rz, float scale,
            List<CubeSpec> cubes, List<BoneSpec> children) {}

    /**
     * attachments holds one entry from the player bone key to a root bone that carries the model.
     */
    public record Cosmetic(String name, byte[] png, int texW, int texH, Map<String, BoneSpec> attachments) {}

    /** Sense escala (1.0). */
    public static Cosmetic cosmetic(String json, String attach, double[] offset) {
        return cosmetic(json, attach, offset, 1.0);
    }

    /** @param attach clau d'os del personatge (head/body/rightArm...).
     *  @param offset desplaçament del model (null = cap).
     *  @param scale escala uniforme (1 = les mides del model), entre 0.05 i 20 exclosos. */
    public static Cosmetic cosmetic(String json, String attach, double[] offset, double scale) {
        // Written as a negated range so that NaN also fails.
        if (!(scale > 0.05 && scale < 20)) throw new IllegalArgumentException("escala fora de rang: " + scale);
        Map<String, Object> root = parseRoot(json);
        // Project-wide box UV default, used by elements that do not set their own box_uv.
        boolean allBox = MiniJson.bool(MiniJson.obj(root.get("meta")).get("box_uv"), false);
        Map<String, Object> res = MiniJson.obj(root.get("resolution"));
        int texW = (int) MiniJson.num(res.get("width"), 0), texH = (int) MiniJson.num(res.get("height"), 0);
        if (texW <= 0 || texH <= 0 || texW > MAX_TEXTURE || texH > MAX_TEXTURE)
            throw new IllegalArgumentException("resolució invàlida " + texW + "x" + texH);
        List<Object> textures = MiniJson.arr(root.get("textures"));
        // Exactly one texture is accepted, since every cube maps onto the same PNG.
        if (textures.size() != 1) throw new IllegalArgumentException("cal exactament 1 textura (n'hi ha " + textures.size() + ")");
        String source = MiniJson.str(MiniJson.obj(textures.get(0)).get("source"), "");
        int comma = source.indexOf(',');
        if (!source.startsWith("data:image/png;base64,") || comma < 0)
            throw new IllegalArgumentException("la textura ha d'anar incrustada (PNG base64)");
        // Base64.Decoder.decode throws IllegalArgumentException on invalid data, which rejects the
        // file like the other checks.
        byte[] png = Base64.getDecoder().decode(source.substring(comma + 1));
        // The cap is on the decoded PNG: 256 × 1024 = 262144 bytes.
        if (png.length > 256 * 1024) throw new IllegalArgumentException("textura massa gran");

        // A null attach means head; boneKey lets "Right Arm" or "right_arm" match.
        String key = boneKey(attach == null ? "head" : attach);
        double[] pivot = BONE_PIVOT.get(key);
        if (pivot == null) throw new IllegalArgumentException("os desconegut: " + attach);

        Map<String, Map<String, Object>> elements = new HashMap<>();
        for (Object o : MiniJson.arr(root.get("elements"))) {
            Map<String, Object> e = MiniJson.obj(o);
            if (!"cube".equals(MiniJson.str(e.get("type"), "cube")))
                throw new IllegalArgumentException("només s'admeten cubs");
            // Keyed by uuid, so elements without a uuid or sharing one replace each other;
            // MAX_CUBES then counts distinct keys.
            elements.put(MiniJson.str(e.get("uuid"), ""), e);
        }
        if (elements.size() > MAX_CUBES) throw new IllegalArgumentException("massa cubs");
        double[] off = offset == null ? new double[3] : offset;

        // A one-element array so the recursion in node shares a single counter for the whole
        // outliner; over 80 nodes rejects the model.
        int[] budget = {0};
        List<BoneSpec> bones = new ArrayList<>();
        // Each top-level outliner entry becomes a bone under the player bone's pivot: a uuid
        // string gives an element, an object gives a group.
        for (Object node : MiniJson.arr(root.get("outliner"))) bones.add(node(node, pivot, off, elements, budget, allBox));
        if (bones.isEmpty()) throw new IllegalArgumentException("el model no té cap element");
        // L'escala s'aplica als ossos de primer nivell, que pengen de “root”.
        List<BoneSpec> scaled = new ArrayList<>();
        for (BoneSpec b : bones)
            scaled.add(new BoneSpec(b.name(), b.x(), b.y(), b.z(), b.rx(), b.ry(), b.rz(), (float) scale, b.cubes(), b.children()));
        BoneSpec rootBone = new BoneSpec("root", 0, 0, 0, 0, 0, 0, 1, List.of(), scaled);
        // For example attach "rightarm" gives the single key "rightArm".
        return new Cosmetic(MiniJson.str(root.get("name"), "cosmetic"), png, texW, texH, Map.of(canonical(key), rootBone));
    }

    private static BoneSpec node(Object node, double[] parentPivot, double[] offset,
                                 Map<String, Map<String, Object>> elements, int[] budget, boolean allBox) {
        if (++budget[0] > 80) throw new IllegalArgumentException("massa nodes");
        // A string child is the uuid of an element; one not found in elements rejects the model.
        if (node instanceof String uuid) {
            Map<String, Object> element = elements.get(uuid);
            if (element == null) throw new IllegalArgumentException("element desconegut " + uuid);
            return element(element, parentPivot, offset, allBox);
        }
        Map<String, Object> group = MiniJson.obj(node);
        // The group's pivot includes the offset, and its children are placed relative to this
        // pivot.
        double[] pivot = add(vec(group.get("origin"), 3), offset);
        double[] rot = vec(group.get("rotation"), 3);
        List<BoneSpec> children = new ArrayList<>();
        for (Object child : MiniJson.arr(group.get("children")))
            children.add(node(child, pivot, offset, elements, budget, allBox));
        // Els grups són només pivots i eixos: sense cubs propis.
        return bone(MiniJson.str(group.get("name"), ""), pivot, parentPivot, rot, List.of(), children);
    }

    /**
     * Each cube becomes its own bone, pivoted at the element origin plus the offset and rotated by
     * the element's rotation.
     */
    private static BoneSpec element(Map<String, Object> element, double[] parentPivot, double[] offset, boolean allBox) {
        double[] from = vec(element.get("from"), 3), to = vec(element.get("to"), 3);
        double[] origin = add(vec(element.get("origin"), 3), offset);
        double[] rawOrigin = vec(element.get("origin"), 3), rot = vec(element.get("rotation"), 3);
        float inflate = (float) MiniJson.num(element.get("inflate"), 0);

        // The element's own box_uv overrides the project default.
        boolean boxUv = MiniJson.bool(element.get("box_uv"), allBox);
        int u = 0, v = 0;
        FaceUv[] faces = null;
        if (boxUv) {
            double[] uv = vec(element.get("uv_offset"), 2);
            u = (int) uv[0];
            v = (int) uv[1];
        } else {
            Map<String, Object> fm = MiniJson.obj(element.get("faces"));
            faces = new FaceUv[6];
            // Faces follow this order; a face that is missing or has fewer than 4 uv values stays
            // null.
            String[] names = {"north", "east", "south", "west", "up", "down"};
            for (int i = 0; i < 6; i++) {
                List<Object> uvArr = MiniJson.arr(MiniJson.obj(fm.get(names[i])).get("uv"));
                faces[i] = uvArr.size() >= 4 ? new FaceUv((float) MiniJson.num(uvArr.get(0), 0),
                        (float) MiniJson.num(uvArr.get(1), 0), (float) MiniJson.num(uvArr.get(2), 0),
                        (float) MiniJson.num(uvArr.get(3), 0)) : null;
            }
        }
        // El cub es posa respecte de l'origen sense desplaçament: from/to són coordenades del model.
        CubeSpec cube = new CubeSpec((float) (from[0] - rawOrigin[0]), (float) (rawOrigin[1] - to[1]),
                (float) (from[2] - rawOrigin[2]), (float) (to[0] - from[0]), (float) (to[1] - from[1]),
                (float) (to[2] - from[2]), u, v, inflate, faces);
        // In the cube built just above, from (−2,0,−2), to (2,4,2) and origin (0,0,0) give
        // position (−2,−4,−2) and size (4,4,4). y is the origin minus the top, so the cube extends
        // downward in game y.
        return bone(MiniJson.str(element.get("name"), ""), origin, parentPivot, rot, List.of(cube), List.of());
    }

    /** Posició relativa al pivot del pare (y invertida); rotació en radiants amb els signes de ROT_SIGN. */
    private static BoneSpec bone(String name, double[] pivot, double[] parentPivot, double[] rot,
                                 List<CubeSpec> cubes, List<BoneSpec> children) {
        // For example pivot (0,28,0) under parent (0,24,0) gives position (0,−4,0): y is the
        // parent minus the child, since game y grows downward.
        return new BoneSpec(name, (float) (pivot[0] - parentPivot[0]), (float) (parentPivot[1] - pivot[1]),
                (float) (pivot[2] - parentPivot[2]), (float) Math.toRadians(rot[0] * ROT_SIGN[0]),
                (float) Math.toRadians(rot[1] * ROT_SIGN[1]), (float) Math.toRadians(rot[2] * ROT_SIGN[2]),
                1f, cubes, children);
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static Map<String, Object> parseRoot(String json) {
        // The size check comes before parsing, so an oversized string is never parsed.
        if (json.length() > MAX_BYTES) throw new IllegalArgumentException("fitxer massa gran");
        Object root = MiniJson.parse(json);
        if (!(root instanceof Map)) throw new IllegalArgumentException("no és un objecte JSON");
        return MiniJson.obj(root);
    }

    private static double[] vec(Object v, int n) {
        double[] out = new double[n];
        List<Object> list = MiniJson.arr(v);
        // Short or missing lists are padded with 0 and extra entries are ignored; for example [1,
        // 2] with n = 3 gives {1, 2, 0}.
        for (int i = 0; i < n; i++) out[i] = i < list.size() ? MiniJson.num(list.get(i), 0) : 0;
        return out;
    }

    @SuppressWarnings("unused")
    private static boolean allZero(double[] d) {
        for (double v : d) if (v != 0) return false;
        return true;
    }

    private Bb() {}
}
