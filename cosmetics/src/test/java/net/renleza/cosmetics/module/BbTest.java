/*
 * Tests Bb's two parsers on JSON assembled by small string builders: emotes turns a project's
 * animations into Emotes.Emote tracks sampled per frame, and cosmetic turns a model into a
 * Bb.Cosmetic tree of BoneSpec and CubeSpec nodes hung from a player bone. Each test changes one
 * field of a valid document, so a failure points to the check it breaks. The rejection tests
 * require IllegalArgumentException for the whole input, even when only part of it is bad.
 */
package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BbTest {

    private static String anim(double len, String loop, String animators) {
        // The length is concatenated from a double, so 1.5 prints as "1.5" and 2 as "2.0";
        // animators is already a comma-joined list of bone entries.
        return "{\"name\":\"a\",\"length\":" + len + ",\"loop\":\"" + loop + "\",\"animators\":{" + animators + "}}";
    }

    private static String bone(String name, String... keyframes) {
        // The bone's name is both its key in animators and its "name" field.
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"keyframes\":[" + String.join(",", keyframes) + "]}";
    }

    /**
     * x, y and z are Objects so a case can pass a quoted string in place of a number.
     */
    private static String kf(String channel, double time, String interpolation, Object x, Object y, Object z) {
        return "{\"channel\":\"" + channel + "\",\"time\":" + time + ",\"interpolation\":\"" + interpolation
                + "\",\"data_points\":[{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}]}";
    }

    private static String project(String... anims) {
        return "{\"animations\":[" + String.join(",", anims) + "]}";
    }

    /**
     * HEAD is the smallest valid animator: one rotation key at time 0.
     */
    private static final String HEAD = bone("head", kf("rotation", 0, "linear", 0, 0, 0));

    @Test
    void emotesSampleTheKnownBonesAt24PerSecond() {
        List<Emotes.Emote> emotes = Bb.emotes(project(
                anim(1.5, "loop", String.join(",",
                        // Out of time order on purpose; both channels clamp at their ends, position keys hold (step).
                        bone("Right_Arm", kf("rotation", 0.75, "linear", 90, 30, 60), kf("rotation", 0.25, "linear", 0, 0, 0),
                                kf("position", 0.25, "step", 1, 2, 3), kf("position", 0.75, "step", 0, 4, 0)),
                        bone("head", kf("rotation", 0, "catmullrom", 10, 0, 0), kf("rotation", 0.5, "catmullrom", 40, 0, 0),
                                kf("rotation", 1, "linear", 0, 0, 0)),
                        bone("tail", kf("rotation", 0, "linear", 5, 5, 5)),
                        bone("body", kf("scale", 0, "linear", 2, 2, 2)))),
                anim(2, "once", HEAD)));
        // Emotes come back in file order; the loop's 4.5 s is three periods of 1.5, since two give
        // only 3 s.
        Emotes.Emote loop = emotes.get(0), once = emotes.get(1);
        // A loop repeats until it covers 4 s; a one-shot lasts its length.
        assertEquals(4.5, loop.duration());
        assertEquals(1.5, loop.period());
        assertEquals(2, once.duration());
        // The tail and body animators yield no track, and Right_Arm's track is keyed rightArm.
        assertEquals(Set.of("rightArm", "head"), loop.tracks().keySet());
        float[][] arm = loop.tracks().get("rightArm").frames(), head = loop.tracks().get("head").frames();
        // 1.5 s at 24 frames a second gives 36 frames.
        assertEquals(36, arm.length);
        // Frame i is at i/24 s: [t, rx, ry, rz, px, py, pz], degrees → radians, signs per axis.
        float r = (float) Math.toRadians(1);
        // At 0 s rotation clamps to its first key at 0.25, while the step position key at 0.25
        // already holds (1,2,3), stored as (1,−2,−3).
        assertArrayEquals(new float[]{0, 0, 0, 0, 1, -2, -3}, arm[0], 1e-6f);
        // Halfway between rotation keys (0,0,0) and (90,30,60) is (45,15,30), stored as
        // (−45,−15,30): x and y flip, z keeps its sign.
        assertArrayEquals(new float[]{0.5f, -45 * r, -15 * r, 30 * r, 1, -2, -3}, arm[12], 1e-6f);
        // At 1 s both channels are past their last key at 0.75, so rotation holds (90,30,60) and
        // position takes the step key (0,4,0).
        assertArrayEquals(new float[]{1, -90 * r, -30 * r, 60 * r, 0, -4, 0}, arm[24], 1e-6f);
        // Catmull-Rom a quarter into 40 → 0 (neighbours 10 and, past the end, 0 again): 33.984375, not the linear 30.
        assertEquals(-33.984375f * r, head[15][1], 1e-6f);
        // Frame 15 is at 0.625 s; index 4, the first position value, is NaN because head has no
        // position keys.
        assertTrue(Float.isNaN(head[15][4]));
    }

    @Test
    void emotesRejectTheWholeFile() {
        List<Executable> bad = List.of(
                () -> Bb.emotes(project(anim(1, "once", HEAD), anim(0, "once", HEAD))),
                () -> Bb.emotes(project(anim(30.5, "once", HEAD))),
                () -> Bb.emotes(project(Collections.nCopies(17, anim(1, "once", HEAD)).toArray(String[]::new))),
                () -> Bb.emotes(project(anim(1, "once", bone("head", kf("rotation", 0, "linear", "\"math.sin(q.anim_time)\"", 0, 0))))),
                () -> Bb.emotes(project(anim(1, "once", bone("head",
                        Collections.nCopies(401, kf("position", 0, "linear", 0, 0, 0)).toArray(String[]::new))))),
                () -> Bb.emotes("{\"animations\":["),
                () -> Bb.emotes("[]"),
                () -> Bb.emotes(" ".repeat(Bb.MAX_BYTES) + "{}"));
        for (Executable e : bad) assertThrows(IllegalArgumentException.class, e);
    }

    /**
     * Group g holds element c, crown, and a nested group inner that holds the box-UV element b;
     * the texture is 32×16 and embedded as a base64 data URI.
     */
    private static final String MODEL = """
            {"name":"hat","meta":{"box_uv":false},"resolution":{"width":32,"height":16},
             "textures":[{"source":"data:image/png;base64,AAEC"}],
             "elements":[
              {"uuid":"c","name":"crown","from":[-2,0,-2],"to":[2,4,2],"origin":[0,8,0],"inflate":0.5,
               "faces":{"north":{"uv":[0,1,4,5]},"east":{"uv":[1,2]}}},
              {"uuid":"b","box_uv":true,"uv_offset":[8,4],"from":[0,0,0],"to":[1,1,1],"origin":[0,12,0]}],
             "outliner":[{"name":"g","origin":[0,8,0],"rotation":[90,0,45],
              "children":["c",{"name":"inner","origin":[0,12,0],"children":["b"]}]}]}""";

    /**
     * TEXTURE matches the texture entry's exact text, so edits can duplicate or drop it with
     * String.replace.
     */
    private static final String TEXTURE = "{\"source\":\"data:image/png;base64,AAEC\"}";

    /**
     * pose flattens one bone into position, rotation and scale, so a single tolerant array
     * comparison checks them all.
     */
    private static float[] pose(Bb.BoneSpec b) {
        return new float[]{b.x(), b.y(), b.z(), b.rx(), b.ry(), b.rz(), b.scale()};
    }

    @Test
    void cosmeticBonesHangFromTheAttachPivot() {
        // The arguments attach the model to "Right Arm" with offset (1,0,0) and scale 2.
        Bb.Cosmetic c = Bb.cosmetic(MODEL, "Right Arm", new double[]{1, 0, 0}, 2);
        assertEquals("hat", c.name());
        // png holds the decoded bytes of the embedded texture.
        assertArrayEquals(new byte[]{0, 1, 2}, c.png());
        assertEquals(List.of(32, 16), List.of(c.texW(), c.texH()));
        assertEquals(Set.of("rightArm"), c.attachments().keySet());
        // root is the attachment bone itself and g, its first child, is the outliner group.
        Bb.BoneSpec root = c.attachments().get("rightArm"), g = root.children().get(0);
        // The group's rotation 90,0,45 turns into −90° about x and +45° about z, in radians.
        assertEquals(1, root.scale());
        // The offset moves the group: 1 − (−5) across, 22 − 8 down from the arm's pivot; only it takes the scale.
        assertArrayEquals(new float[]{6, 14, 0, (float) Math.toRadians(-90), 0, (float) Math.toRadians(45), 2}, pose(g), 1e-6f);
        Bb.BoneSpec crown = g.children().get(0), inner = g.children().get(1);
        // crown's element origin (0,8,0) equals g's pivot, so crown carries no offset or turn.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 1}, pose(crown), 1e-6f);
        Bb.CubeSpec cube = crown.cubes().get(0);
        // x and z are the from corner relative to the pivot; y 4 is the cube's top at 4, measured
        // downward from the pivot at 8.
        assertArrayEquals(new float[]{-2, 4, -2, 4, 4, 4, 0.5f},
                new float[]{cube.x(), cube.y(), cube.z(), cube.w(), cube.h(), cube.d(), cube.inflate()}, 1e-6f);
        // Faces are ordered north first; east, at index 1, gives only two uv numbers, so it is
        // null like the absent south.
        assertEquals(new Bb.FaceUv(0, 1, 4, 5), cube.faces()[0]);
        assertNull(cube.faces()[1]);
        assertNull(cube.faces()[2]);
        // A pivot 4 above its parent gives y −4; a box-UV element has its offset and no faces.
        assertArrayEquals(new float[]{0, -4, 0, 0, 0, 0, 1}, pose(inner), 1e-6f);
        // inner's first child is element b's bone; u and v come from uv_offset.
        Bb.CubeSpec box = inner.children().get(0).cubes().get(0);
        assertEquals(List.of(8, 4), List.of(box.u(), box.v()));
        assertNull(box.faces());
        // Without an attach name the model hangs from head.
        assertEquals(Set.of("head"), Bb.cosmetic(MODEL, null, null).attachments().keySet());
    }

    @Test
    void cosmeticRejections() {
        // Resolution (both ends), texture count (2, 0), not embedded, bad base64, over 256 KiB, not a cube,
        // 65 cubes, unknown uuid, 83 nodes, empty outliner.
        String[][] edits = {
                {"\"width\":32", "\"width\":0"},
                {"\"height\":16", "\"height\":257"},
                {TEXTURE, TEXTURE + "," + TEXTURE},
                {"[" + TEXTURE + "]", "[]"},
                {"data:image/png;base64,AAEC", "hat.png"},
                {"base64,AAEC", "base64,@@"},
                {"base64,AAEC", "base64," + Base64.getEncoder().encodeToString(new byte[256 * 1024 + 1])},
                {"{\"uuid\":\"b\"", "{\"type\":\"mesh\",\"uuid\":\"b\""},
                {"\"elements\":[", "\"elements\":[" + IntStream.range(0, 63).mapToObj(i -> "{\"uuid\":\"u" + i + "\"},").collect(Collectors.joining())},
                {"[\"b\"]", "[\"x\"]"},
                {"[\"b\"]", "[" + String.join(",", Collections.nCopies(80, "\"b\"")) + "]"},
                {MODEL.substring(MODEL.indexOf("\"outliner\"")), "\"outliner\":[]}"}};
        // Edit 8 puts 63 bare elements in front of the two existing ones, 65 in all; edit 10 lists
        // b 80 times, which with g, crown and inner makes 83 nodes.
        for (int i = 0; i < edits.length; i++) {
            String broken = MODEL.replace(edits[i][0], edits[i][1]);
            // Each edit must actually change MODEL, or its rejection would only test the unedited
            // model.
            assertNotEquals(MODEL, broken, "edit " + i);
            assertThrows(IllegalArgumentException.class, () -> Bb.cosmetic(broken, "head", null), "edit " + i);
        }
        // 0.05 and 20 are refused, as is NaN, while the 2 used above is accepted.
        for (double scale : new double[]{0.05, 20, Double.NaN})
            assertThrows(IllegalArgumentException.class, () -> Bb.cosmetic(MODEL, "head", null, scale));
        // "tail" is not an attach name cosmetic accepts.
        assertThrows(IllegalArgumentException.class, () -> Bb.cosmetic(MODEL, "tail", null));
    }
}
