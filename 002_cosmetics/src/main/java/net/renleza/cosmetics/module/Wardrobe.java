package net.renleza.cosmetics.module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.MiniJson;

/**
 * Catàleg i roba equipada — les dades, sense reflexió.
 */
public final class Wardrobe {

    /** L'origen. Sense ell no hi ha res; es configura amb -Dhellmc.wardrobe. */
    private static final Path DIR = System.getProperty("renleza.wardrobe") == null
            ? null
            : Path.of(System.getProperty("renleza.wardrobe"));

    /**
     * Number of emote positions on the wheel. The arrays, the parse loop and emoteList all size to
     * it.
     */
    private static final int WHEEL = 8;

    /** Slots d'equipament. */
    public static final String[] SLOTS = { "head", "face", "back", "body", "feet" };

    // ── estat ────────────────────────────────────────────────────────────
    private static long    stamp    = Long.MIN_VALUE;
    private static long    calls    = 0;
    private static volatile int                  version   = 0;
    private static volatile List<Bb.Cosmetic>    cosmetics = List.of();
    private static volatile Settings             settings  = Settings.defaults();

    /** La roba equipada, en ids, per mostrar-la a la carta. */
    private static volatile String[] equippedCosmetics = new String[SLOTS.length];
    private static volatile String[] equippedEmotes    = new String[WHEEL];

    /** Si hi ha dades carregables. Quan no, tot aquest mòdul queda adormit. */
    public static boolean active() {
        // With no -Dhellmc.wardrobe every public entry point returns early, and catalog returns an
        // empty list.
        return DIR != null;
    }

    /** Versió carregada. Quan canvia, els cosmètics s'han de reconstruir. */
    public static int version() { return version; }

    public static List<Bb.Cosmetic> cosmetics() { return cosmetics; }

    public static Settings settings() { return settings; }

    public static String equippedCosmetic(int slot) { return equippedCosmetics[slot]; }

    public static String equippedEmote(int index) { return equippedEmotes[index]; }

    // ── relectura ────────────────────────────────────────────────────────

    /** Comprova l'arxiu una vegada cada 60 crides i el rellegeix si ha canviat. */
    public static void tick() {
        if (DIR == null) return;
        // calls starts at 0, so the first tick checks the file at once. After that it checks on
        // calls 60, 120 and so on.
        if (calls++ % 60 != 0) return;
        try {
            Path file = DIR.resolve("equipped.json");
            long s = stampOf(file);
            // stamp starts at Long.MIN_VALUE, which stampOf never returns. The first check
            // therefore always loads, even when the file is missing (-1).
            if (s == stamp) return;
            stamp = s;
            load(file);
        } catch (Exception e) {
            Log.log("WARDROBE: error llegint la selecció: " + e);
        }
    }

    /** Marca de l'arxiu (data de modificació més mida), o -1 si no existeix. */
    private static long stampOf(Path file) throws IOException {
        // Modified millis plus size. A rewrite that changes only the size within the same
        // millisecond still gives a new value.
        return Files.exists(file)
                ? Files.getLastModifiedTime(file).toMillis() + Files.size(file)
                : -1;
    }

    /** Carrega la selecció del compte d'aquesta sessió: emotes, cosmètics i ajustos. */
    private static void load(Path file) throws Exception {
        // With no file, data stays empty. Every emote and cosmetic is cleared, settings go back to
        // defaults, and version still increments.
        Map<String, Object> data = Map.of();
        if (Files.exists(file)) {
            Map<String, Object> root =
                    MiniJson.obj(MiniJson.parse(Files.readString(file, StandardCharsets.UTF_8)));
            /* El registre es guarda per compte; es pren el d'aquesta sessió. */
            data = MiniJson.obj(root.get(accountKey(root)));
        }

        Emotes.Emote[] emotes = new Emotes.Emote[WHEEL];
        String[] emoteIds = new String[WHEEL];
        List<Object> slots = MiniJson.arr(data.get("emotes"));
        // Entries past WHEEL are ignored. A shorter list leaves the trailing positions empty.
        for (int i = 0; i < WHEEL && i < slots.size(); i++) {
            String id = slots.get(i) instanceof String s ? s : null;
            if (id == null) continue;
            // The id is kept even if its model fails below, so the card still shows what was
            // chosen.
            emoteIds[i] = id;
            try {
                List<Emotes.Emote> loaded = Bb.emotes(model(id));
                if (!loaded.isEmpty()) emotes[i] = loaded.get(0);
            } catch (Exception e) {
                Log.log("WARDROBE: emote «" + id + "» ignorat: " + e.getMessage());
            }
        }
        // The resolved emotes are handed over before the ids are published. A failed emote leaves
        // a null at its index.
        Emotes.useSlots(emotes);
        equippedEmotes = emoteIds;

        List<Bb.Cosmetic> list = new ArrayList<>();
        String[] equipped = new String[SLOTS.length];
        Map<String, Object> cs = MiniJson.obj(data.get("cosmetics"));
        for (int i = 0; i < SLOTS.length; i++) {
            // A missing or non-string value leaves the slot empty. That is how a null written by
            // setCosmetic clears it.
            if (cs.get(SLOTS[i]) instanceof String id) {
                equipped[i] = id;
                try {
                    Map<String, Object> meta = sidecar(id);
                    // The sidecar's attach overrides the slot's default bone.
                    String attach = MiniJson.str(meta.get("attach"), defaultAttach(SLOTS[i]));
                    double[] offset = new double[3];
                    List<Object> o = MiniJson.arr(meta.get("offset"));
                    // Missing offset components stay 0, and components past the third are ignored.
                    for (int j = 0; j < 3 && j < o.size(); j++)
                        offset[j] = MiniJson.num(o.get(j), 0);
                    list.add(Bb.cosmetic(model(id), attach, offset,
                            MiniJson.num(meta.get("scale"), 1)));
                } catch (Exception e) {
                    Log.log("WARDROBE: cosmètic «" + id + "» (" + SLOTS[i]
                            + ") ignorat: " + e.getMessage());
                }
            }
        }
        equippedCosmetics = equipped;

        settings = parseSettings(MiniJson.obj(data.get("settings")));

        // The list is published before version changes. A reader that sees the new version also
        // gets this list.
        cosmetics = list;
        version++;
        Log.log("WARDROBE: selecció carregada → " + list.size() + " cosmètics, emotes "
                + Emotes.summary() + ", ajustos " + settings);
    }

    /**
     * De quin compte és la selecció d'aquesta sessió.
     *
     * L'uuid del registre pot portar guions o no. Es prova sense i amb guions;
     * si cap coincideix, es fa servir la forma sense guions.
     */
    private static String accountKey(Map<String, Object> root) throws Exception {
        // Example: "12ab-34cd" is tried as "12ab34cd" first, then as "12ab-34cd".
        String uuid = String.valueOf(Mc.localId());
        String bare = uuid.replace("-", "");
        if (root.containsKey(bare)) return bare;
        if (root.containsKey(uuid)) return uuid;
        // No match means a new account record, which mutate then stores under the bare form.
        return bare;
    }

    private static Settings parseSettings(Map<String, Object> m) {
        Settings d = Settings.defaults();
        // Clamped to 8..128 and truncated by the cast. For example, 500 becomes 128, 3 becomes 8,
        // and 40.7 becomes 40.
        int distance = (int) Math.max(8, Math.min(128, MiniJson.num(m.get("maxDistance"), d.maxDistance())));
        return new Settings(
                MiniJson.bool(m.get("hideOthers"), d.hideOthers()),
                distance,
                MiniJson.bool(m.get("autoCamera"), d.autoCamera()),
                key(m.get("wheelKey"), d.wheelKey()),
                key(m.get("menuKey"), d.menuKey()));
    }

    /** Una lletra, en majúscules; si no, el valor per defecte. */
    private static String key(Object value, String fallback) {
        // Exactly one ASCII letter. "b" becomes "B", while "", "BB" or "1" fall back.
        return value instanceof String s && s.matches("[A-Za-z]") ? s.toUpperCase() : fallback;
    }

    /**
     * Any slot not listed, such as "head" or "face", attaches to the head.
     */
    private static String defaultAttach(String slot) {
        return switch (slot) {
            case "back", "body" -> "body";
            case "feet" -> "leftLeg";
            default -> "head";
        };
    }

    // ── catàleg ──────────────────────────────────────────────────────────

    /** Dins de la carpeta; l'id ve de fora. No ha de poder escapar-ne. */
    private static Path item(String id) throws IOException {
        // The id becomes a path segment under cache. With no separators allowed and no leading
        // dot, ".." and hidden names are refused. The length is 1 to 64 characters.
        if (!id.matches("[A-Za-z0-9_.-]{1,64}") || id.startsWith("."))
            throw new IOException("id no vàlid");
        return DIR.resolve("cache").resolve(id);
    }

    /** El .bbmodel de la peça. */
    private static String model(String id) throws IOException {
        return Files.readString(item(id).resolve(id + ".bbmodel"), StandardCharsets.UTF_8);
    }

    /** El sidecar .hmc.json, opcional. */
    private static Map<String, Object> sidecar(String id) throws IOException {
        Path f = item(id).resolve(id + ".hmc.json");
        // An absent sidecar gives an empty map, so every field takes its default.
        return Files.exists(f)
                ? MiniJson.obj(MiniJson.parse(Files.readString(f, StandardCharsets.UTF_8)))
                : Map.of();
    }

    /** El que hi ha a la carpeta, i només el que es pot tocar. */
    public static List<Item> catalog() {
        List<Item> out = new ArrayList<>();
        if (DIR == null) return out;
        // Sorted, so the catalog order follows the directory names and stays stable between calls.
        try (Stream<Path> dirs = Files.list(DIR.resolve("cache"))) {
            for (Path dir : dirs.sorted().toList()) {
                String id = dir.getFileName().toString();
                try {
                    Map<String, Object> meta = sidecar(id);
                    // A missing kind reads as "" and is skipped, like any kind other than cosmetic
                    // or emote, or an entry without a .bbmodel.
                    String kind = MiniJson.str(meta.get("kind"), "");
                    if ((!kind.equals("cosmetic") && !kind.equals("emote"))
                            || !Files.exists(dir.resolve(id + ".bbmodel")))
                        continue;
                    // Emotes carry a null slot. A cosmetic whose slot is not in SLOTS is listed as
                    // "head".
                    String slot = kind.equals("cosmetic")
                            ? MiniJson.str(meta.get("slot"), "head") : null;
                    if (slot != null && Arrays.stream(SLOTS).noneMatch(slot::equals))
                        slot = "head";
                    Path preview = dir.resolve(id + ".preview.png");
                    out.add(new Item(id, kind, MiniJson.str(meta.get("name"), id), slot,
                            Files.isRegularFile(preview) ? preview : null));
                } catch (Exception ignored) {
                    // entrades il·legibles: s'ometen
                }
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** Una peça del catàleg, triable des de la carta. */
    public record Item(String id, String kind, String name, String slot, Path preview) {}

    // ── ajustos ──────────────────────────────────────────────────────────

    /** Els ajustos que el creador pot retocar des de la carta. */
    public record Settings(
            boolean hideOthers,
            int     maxDistance,
            boolean autoCamera,
            String  wheelKey,
            String  menuKey) {

        static Settings defaults() {
            return new Settings(false, 32, true, "B", "N");
        }
    }

    /** Tria el cosmètic d'un slot. */
    public static void setCosmetic(String slot, String id) {
        // A null id stores null, which load treats as an empty slot.
        mutate(root -> map(root, "cosmetics").put(slot, id));
    }

    /** Tria l'emote d'una ranura de la roda. */
    public static void setEmote(int index, String id) {
        mutate(root -> {
            // emoteList pads to WHEEL. An index outside the list throws inside mutate, which logs
            // it and leaves the file unwritten.
            List<Object> slots = emoteList(root);
            /* Un emote no pot ser a dues posicions a la vegada. */
            if (id != null)
                for (int i = 0; i < slots.size(); i++)
                    if (id.equals(slots.get(i))) slots.set(i, null);
            slots.set(index, id);
        });
    }

    /** Desa els ajustos del creador. */
    public static void setSettings(Settings s) {
        mutate(root -> {
            Map<String, Object> m = map(root, "settings");
            m.put("hideOthers",   s.hideOthers());
            // Stored as a number. On load it passes through the 8..128 clamp again.
            m.put("maxDistance",  (double) s.maxDistance());
            m.put("autoCamera",   s.autoCamera());
            m.put("wheelKey",     s.wheelKey());
            m.put("menuKey",      s.menuKey());
        });
    }

    private static Map<String, Object> map(Map<String, Object> root, String key) {
        Object o = root.get(key);
        if (o instanceof Map) return MiniJson.obj(o);
        Map<String, Object> m = new LinkedHashMap<>();
        root.put(key, m);
        return m;
    }

    /** Sempre almenys vuit posicions, siguin quines siguin les que hi ha al compte. */
    private static List<Object> emoteList(Map<String, Object> root) {
        // A fresh ArrayList, so set() works whatever list type the parser returned. It is put back
        // into root so the edit is saved.
        List<Object> slots = new ArrayList<>(MiniJson.arr(root.get("emotes")));
        while (slots.size() < WHEEL) slots.add(null);
        root.put("emotes", slots);
        return slots;
    }

    /**
     * Aplica un canvi a la selecció del compte d'aquesta sessió, desa l'arxiu
     * sencer i el torna a carregar.
     */
    private static synchronized void mutate(Consumer<Map<String, Object>> edit) {
        // synchronized serialises the read-modify-write within this process, so two setters cannot
        // overwrite each other's change.
        if (DIR == null) return;
        try {
            Path file = DIR.resolve("equipped.json");
            Map<String, Object> root = Files.exists(file)
                    ? new LinkedHashMap<>(MiniJson.obj(MiniJson.parse(
                            Files.readString(file, StandardCharsets.UTF_8))))
                    : new LinkedHashMap<>();

            String key = accountKey(root);
            // Only this account's record is edited. The other records in root are written back as
            // read.
            Map<String, Object> acc = new LinkedHashMap<>(MiniJson.obj(root.get(key)));
            edit.accept(acc);
            root.put(key, acc);

            /*
             * Primer a un .tmp i després es mou, que en el mateix directori és
             * atòmic: cap lector no veu l'arxiu a mig escriure.
             */
            Files.createDirectories(DIR);
            // The pid in the name keeps two processes sharing the folder from writing the same
            // temp file.
            Path tmp = DIR.resolve("equipped.json." + ProcessHandle.current().pid() + ".tmp");
            Files.writeString(tmp, MiniJson.write(root),
                    StandardCharsets.UTF_8);
            Files.move(tmp, file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            // Recording the stamp before load stops the next tick from reloading the file just
            // written.
            stamp = stampOf(file);
            load(file);
        } catch (Exception e) {
            Log.log("WARDROBE: no s'ha pogut desar la selecció: " + e);
        }
    }

    private Wardrobe() {}
}
