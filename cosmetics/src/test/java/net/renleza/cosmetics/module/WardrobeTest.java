/*
 * Tests Wardrobe against a temp directory named by the renleza.wardrobe property, holding
 * equipped.json keyed by account id and a cache/<id>/ folder per item with a .hmc.json sidecar and
 * a .bbmodel. Tests plant files by hand, drive Wardrobe through tick or its setters, then read
 * back the saved JSON or the loaded state. Wardrobe's calls are static, so state carries over
 * between tests, which use distinct cache ids. Tests that need the local account are skipped when
 * Minecraft classes are missing.
 */
package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.MiniJson;

class WardrobeTest {

    /** Wardrobe reads the property once, when it first loads (in the first test, after this). */
    @TempDir
    static Path DIR;

    @BeforeAll
    static void wardrobe() {
        // Set before any test touches Wardrobe, so its one-time load sees the temp directory.
        System.setProperty("renleza.wardrobe", DIR.toString());
    }

    /**
     * EMOTE holds one animation, "hello", with a single head rotation key; COSMETIC has a 16×16
     * texture and one element with only "to" given.
     */
    private static final String EMOTE = "{\"animations\":[{\"name\":\"hello\",\"length\":1,\"animators\":{\"h\":{\"name\":\"head\","
            + "\"keyframes\":[{\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":10,\"y\":0,\"z\":0}]}]}}}]}";
    private static final String COSMETIC = "{\"resolution\":{\"width\":16,\"height\":16},"
            + "\"textures\":[{\"source\":\"data:image/png;base64,AAEC\"}],\"elements\":[{\"uuid\":\"e\",\"to\":[1,1,1]}],\"outliner\":[\"e\"]}";

    /**
     * A null sidecar or model leaves that file out, making an incomplete entry.
     */
    private static void cache(String id, String sidecar, String model) throws IOException {
        Path dir = Files.createDirectories(DIR.resolve("cache").resolve(id));
        if (sidecar != null) Files.writeString(dir.resolve(id + ".hmc.json"), sidecar);
        if (model != null) Files.writeString(dir.resolve(id + ".bbmodel"), model);
    }

    /**
     * The account key Wardrobe uses: the local user's id as text ("null" while no game runs; the dashed and
     * dashless forms of a real id are left to the end-to-end tests). Without Minecraft at all, Wardrobe cannot save.
     */
    private static String localId() {
        try {
            // String.valueOf turns a null id into "null"; dashes are stripped either way.
            return String.valueOf(Mc.localId()).replace("-", "");
        } catch (Throwable t) {
            assumeTrue(false, "no Minecraft: " + t);
            // The return only satisfies the method's type, since assumeTrue(false) throws first
            // and marks the test skipped.
            return null;
        }
    }

    /**
     * Each hand edit gets an mtime 100,000 ms past the last, so tick sees a change even when the
     * file size repeats.
     */
    private static int edits;

    /** Writes equipped.json by hand and lets Wardrobe.tick pick it up (it looks every 60 calls, by mtime and size). */
    private static void handEdit(String json) throws IOException {
        Path file = Files.writeString(DIR.resolve("equipped.json"), json);
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000_000_000L + ++edits * 100_000L));
        // Sixty ticks cover one full check interval wherever Wardrobe's count stands.
        for (int i = 0; i < 60; i++) Wardrobe.tick();
    }

    private static Map<String, Object> saved() throws IOException {
        return MiniJson.obj(MiniJson.parse(Files.readString(DIR.resolve("equipped.json"))));
    }

    @Test
    void handEditedSettingsAreClamped() throws IOException {
        String id = localId();
        // maxDistance 200 clamps to 128, "g" is uppercased and "NM" is cut to "N".
        handEdit("{\"" + id + "\":{\"settings\":{\"maxDistance\":200,\"wheelKey\":\"g\",\"menuKey\":\"NM\",\"hideOthers\":true}}}");
        assertEquals(new Wardrobe.Settings(true, 128, true, "G", "N"), Wardrobe.settings());
        // maxDistance 3 rises to 8 and a numeric wheelKey falls back to "B"; hideOthers, now
        // absent, reads false, so each edit replaces the settings instead of merging them.
        handEdit("{\"" + id + "\":{\"settings\":{\"maxDistance\":3,\"wheelKey\":7,\"autoCamera\":false}}}");
        assertEquals(new Wardrobe.Settings(false, 8, false, "B", "N"), Wardrobe.settings());
    }

    @Test
    void anEmoteLivesInOneSectorAndOtherAccountsAreKept() throws IOException {
        String id = localId();
        cache("wave", "{\"kind\":\"emote\"}", EMOTE);
        // The other account's entry is planted before any setter writes the file.
        handEdit("{\"other\":{\"emotes\":[\"x\"]}}");
        Wardrobe.setEmote(2, "wave");
        // Equipping the same emote in sector 5 clears it from sector 2, and Emotes follows.
        Wardrobe.setEmote(5, "wave");
        assertNull(Wardrobe.equippedEmote(2));
        assertEquals("wave", Wardrobe.equippedEmote(5));
        assertNull(Emotes.get(2));
        assertEquals("hello", Emotes.get(5).name());
        Map<String, Object> saved = saved();
        // The saved list always has eight sectors, null where empty.
        assertEquals(Arrays.asList(null, null, null, null, null, "wave", null, null),
                MiniJson.obj(saved.get(id)).get("emotes"));
        assertEquals(Map.of("emotes", List.of("x")), saved.get("other"));
    }

    @Test
    void cosmeticsTakeTheSlotsBoneAndTheSidecarsScale() throws IOException {
        localId();
        cache("boot", "{\"kind\":\"cosmetic\",\"scale\":2}", COSMETIC);
        // The feet slot attaches to leftLeg, and the sidecar's scale 2 lands on the group under
        // the root.
        Wardrobe.setCosmetic("feet", "boot");
        // A bad id is kept as the selection but loads nothing.
        Wardrobe.setCosmetic("back", "../boot");
        // Index 2 is the back slot.
        assertEquals("../boot", Wardrobe.equippedCosmetic(2));
        assertEquals(1, Wardrobe.cosmetics().size());
        Bb.BoneSpec root = Wardrobe.cosmetics().get(0).attachments().get("leftLeg");
        assertEquals(2, root.children().get(0).scale());
    }

    @Test
    void catalogListsDeclaredModelsAndRemoteLoadsCheckTheKind() throws Exception {
        cache("a_hat", "{\"kind\":\"cosmetic\",\"slot\":\"face\",\"name\":\"Hat\"}", COSMETIC);
        Files.write(DIR.resolve("cache/a_hat/a_hat.preview.png"), new byte[1]);
        cache("b_odd", "{\"kind\":\"cosmetic\",\"slot\":\"tail\"}", EMOTE);
        cache("c_wave", "{\"kind\":\"emote\",\"slot\":\"face\"}", EMOTE);
        cache("d_skin", "{\"kind\":\"skin\"}", COSMETIC);
        cache("e_nomodel", "{\"kind\":\"cosmetic\"}", null);
        // Unreadable entries (bad sidecar, bad id) are skipped without dropping the rest.
        cache("f_broken", "{\"kind\":", COSMETIC);
        cache("0 bad", null, null);
        // Ids filtered to a_ to f_ leave out entries from the other tests.
        List<Wardrobe.Item> items = Wardrobe.catalog().stream().filter(i -> i.id().matches("[a-f]_.*")).toList();
        // a_hat takes its name, slot and preview from the sidecar; b_odd's unknown slot becomes
        // head and its name falls back to the id; the emote gets no slot; the skin, the modelless
        // entry and the broken ones are left out.
        assertEquals(List.of(
                new Wardrobe.Item("a_hat", "cosmetic", "Hat", "face", DIR.resolve("cache/a_hat/a_hat.preview.png")),
                new Wardrobe.Item("b_odd", "cosmetic", "b_odd", "head", null),
                new Wardrobe.Item("c_wave", "emote", "c_wave", null, null)), items);
        assertEquals("hello", Wardrobe.loadRemoteEmote("c_wave").name());
        // The face slot attaches to head.
        assertEquals(Set.of("head"), Wardrobe.loadRemoteCosmetic("face", "a_hat").attachments().keySet());
        // A load checks the sidecar's kind, so b_odd, declared a cosmetic, fails as an emote even
        // though its model holds one.
        assertThrows(IOException.class, () -> Wardrobe.loadRemoteEmote("b_odd"));
        assertThrows(IOException.class, () -> Wardrobe.loadRemoteCosmetic("head", "c_wave"));
        // Ids that would leave cache/ are refused, even with an emote planted where they lead.
        Files.createDirectories(DIR.resolve("cache/x"));
        // These directories make every step of the climbing path exist, so only the id check can
        // stop the read.
        Files.createDirectories(DIR.resolve("x/x"));
        for (String planted : new String[]{"x", ".."}) {
            Files.writeString(DIR.resolve(planted + ".hmc.json"), "{\"kind\":\"emote\"}");
            Files.writeString(DIR.resolve(planted + ".bbmodel"), EMOTE);
        }
        assertThrows(IOException.class, () -> Wardrobe.loadRemoteEmote("x/../../x"));
        // ".." would resolve the sidecar to DIR/...hmc.json, which is planted above.
        assertThrows(IOException.class, () -> Wardrobe.loadRemoteEmote(".."));
        // A 32-character hex id maps into avatars/, and any prefix that climbs out gives null.
        assertEquals(DIR.resolve("avatars/0123456789abcdef0123456789abcdef.png"), Wardrobe.avatarFile("0123456789abcdef0123456789abcdef"));
        assertNull(Wardrobe.avatarFile("../0123456789abcdef0123456789abcdef"));
    }
}
