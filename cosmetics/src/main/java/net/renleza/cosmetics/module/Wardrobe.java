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

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.MiniJson;

/**
 * L'estat de l'Armari al client: llegeix la selecció del compte local
 * ({@code equipped.json}) i carrega els cosmètics i emotes equipats.
 */
public final class Wardrobe {

    /** On viu l'Armari (propietat renleza.wardrobe). */
    private static final Path DIR = System.getProperty("renleza.wardrobe") == null
            ? null : Path.of(System.getProperty("renleza.wardrobe"));

    /** Discs de la roda d'emotes. */
    private static final int WHEEL = 8;

    /** Ranures on pot anar un cosmètic. */
    public static final String[] SLOTS = {"head", "face", "back", "body", "feet"};

    /** Ajustos del compte a l'Armari. */
    public record Settings(boolean hideOthers, int maxDistance, boolean autoCamera,
                           String wheelKey, String menuKey) {
        static Settings defaults() {
            return new Settings(false, 32, true, "B", "N");
        }
    }

    /** Una entrada del catàleg. */
    public record Item(String id, String kind, String name, String slot, Path preview) {}

    /** Segell (mtime + mida) del fitxer al pas anterior; sentinella perquè el primer pas carregui. */
    private static long stamp = Long.MIN_VALUE;

    /** Puja cada cop que hi ha peces noves: la taula el mira i refa les files. */
    private static volatile int version;
    /**
     * These are always replaced whole, never modified in place, so a reader holding a reference
     * never sees a half-loaded state.
     */
    private static volatile List<Bb.Cosmetic> cosmetics = List.of();
    private static volatile Settings settings = Settings.defaults();
    private static volatile String[] equippedCosmetics = new String[SLOTS.length];
    private static volatile String[] equippedEmotes = new String[WHEEL];

    /** Només estàtics; no hi ha instàncies. */
    private Wardrobe() {
    }

    /** Si hi ha Armari configurat. */
    public static boolean active() {
        return DIR != null;
    }

    /** Puja cada cop que la selecció canvia i la taula ha de refer les files. */
    public static int version() {
        return version;
    }

    public static List<Bb.Cosmetic> cosmetics() {
        return cosmetics;
    }

    public static Settings settings() {
        return settings;
    }

    /** L'id posat a la ranura {@code SLOTS[slot]}, o null. */
    public static String equippedCosmetic(int slot) {
        // `slot` must be 0 to `SLOTS.length - 1`.
        return equippedCosmetics[slot];
    }

    /** L'id de l'emote d'aquest disc de la roda, o null. */
    public static String equippedEmote(int wheelSlot) {
        // `wheelSlot` must be 0 to 7.
        return equippedEmotes[wheelSlot];
    }

    /** Cada 60 crides: torna a carregar si el fitxer ha canviat. */
    public static void tick() {
        // The first call (`calls` 0) loads, and then every 60th call checks again.
        if (DIR == null || calls++ % 60 != 0) return;
        try {
            Path sel = DIR.resolve("equipped.json");
            // mtime plus size, or -1 with no file. -1 differs from `Long.MIN_VALUE`, so a missing
            // file still loads the defaults once.
            long current = stampOf(sel);
            if (current == stamp) return;
            // Updated before loading, so if the load fails the same file is not retried until it
            // changes.
            stamp = current;
            load(sel);
        } catch (Exception e) {
            Log.log("WARDROBE: error llegint la selecció: " + e);
        }
    }

    private static long calls;

    private static long stampOf(Path sel) throws IOException {
        return Files.exists(sel) ? Files.getLastModifiedTime(sel).toMillis() + Files.size(sel) : -1;
    }

    /** Aplica el que diu el fitxer. */
    private static void load(Path sel) throws Exception {
        // With no file, all slots are empty and the settings are the defaults.
        Map<String, Object> mine = Map.of();
        if (Files.exists(sel)) {
            Map<String, Object> root = MiniJson.obj(MiniJson.parse(Files.readString(sel, StandardCharsets.UTF_8)));
            mine = MiniJson.obj(root.get(accountKey(root)));
        }

        Emotes.Emote[] slots = new Emotes.Emote[WHEEL];
        String[] labels = new String[WHEEL];
        List<Object> wheel = MiniJson.arr(mine.get("emotes"));
        // Entries beyond the eighth are ignored.
        for (int i = 0; i < WHEEL && i < wheel.size(); i++) {
            String id = wheel.get(i) instanceof String s ? s : null;
            if (id == null) continue; // buit: el disc es queda mort
            labels[i] = id; // el nom es desa encara que el model falli
            try {
                List<Emotes.Emote> parsed = Bb.emotes(model(id));
                // Only the model's first animation is used.
                if (!parsed.isEmpty()) slots[i] = parsed.get(0);
            } catch (Exception e) {
                Log.log("WARDROBE: emote «" + id + "» ignorat: " + e.getMessage());
            }
        }
        // The emotes are applied before their labels are published.
        Emotes.useSlots(slots);
        equippedEmotes = labels;

        List<Bb.Cosmetic> posats = new ArrayList<>();
        String[] equipped = new String[SLOTS.length];
        Map<String, Object> bySlot = MiniJson.obj(mine.get("cosmetics"));
        for (int i = 0; i < SLOTS.length; i++) {
            String id = bySlot.get(SLOTS[i]) instanceof String s ? s : null;
            if (id == null) continue;
            // The id is recorded even if loading fails, so the table still shows what is selected.
            equipped[i] = id;
            try {
                posats.add(loadCosmetic(SLOTS[i], id));
            } catch (Exception e) {
                Log.log("WARDROBE: cosmètic «" + id + "» (" + SLOTS[i] + ") ignorat: " + e.getMessage());
            }
        }
        equippedCosmetics = equipped;
        settings = parseSettings(MiniJson.obj(mine.get("settings")));
        cosmetics = posats;
        // Raised last. Since the fields are volatile, a reader that sees the new version also sees
        // the new lists and settings.
        version++;
        Log.log("WARDROBE: selecció carregada → " + posats.size() + " cosmètics, emotes "
                + Emotes.summary() + ", ajustos " + settings);
    }

    /**
     * Un model de la caché com a cosmètic per a una ranura. {@code attach}
     * surt del sidecar; si no hi és, mana el valor per defecte de la ranura.
     */
    static Bb.Cosmetic loadCosmetic(String slot, String id) throws Exception {
        if (DIR == null) throw new IOException("sense Armari");
        Map<String, Object> meta = sidecar(id);
        String attach = MiniJson.str(meta.get("attach"), defaultAttach(slot));
        double[] offset = new double[3];
        List<Object> raw = MiniJson.arr(meta.get("offset"));
        // Missing offset components stay at 0, and extra ones are ignored. The scale defaults to
        // 1.
        for (int i = 0; i < 3 && i < raw.size(); i++) {
            offset[i] = MiniJson.num(raw.get(i), 0);
        }
        return Bb.cosmetic(model(id), attach, offset, MiniJson.num(meta.get("scale"), 1));
    }

    /**
     * Un model de la caché com a emote (la seva primera animació) per a la
     * reproducció remota; el sidecar ha de dir {@code kind = emote}.
     */
    static Emotes.Emote loadRemoteEmote(String id) throws Exception {
        if (DIR == null) throw new IOException("sense Armari");
        // A remote id must be declared as an emote. Otherwise any model in the cache would be
        // played.
        if (!"emote".equals(MiniJson.str(sidecar(id).get("kind"), ""))) {
            throw new IOException("no és un emote");
        }
        List<Emotes.Emote> parsed = Bb.emotes(model(id));
        if (parsed.isEmpty()) throw new IOException("model sense animació");
        return parsed.get(0);
    }

    /**
     * El fitxer on es desa l'avatar d'un remot. L'id ha de ser hex de 32:
     * qualsevol altra cosa podria sortir-se del directori, i torna null.
     */
    static Path avatarFile(String id) {
        // Only 32 lowercase hex characters are accepted, so the name cannot contain `/` or `..`.
        if (DIR == null || id == null || !id.matches("[0-9a-f]{32}")) return null;
        return DIR.resolve("avatars").resolve(id + ".png");
    }

    /**
     * Un cosmètic remot, amb les mateixes portes que el local; el sidecar ha
     * de dir {@code kind = cosmetic}.
     */
    static Bb.Cosmetic loadRemoteCosmetic(String slot, String id) throws Exception {
        if (DIR == null) throw new IOException("sense Armari");
        if (!"cosmetic".equals(MiniJson.str(sidecar(id).get("kind"), ""))) {
            throw new IOException("no és un cosmètic");
        }
        return loadCosmetic(slot, id);
    }

    /** La clau del compte connectat al fitxer: sense guions o amb guions; per defecte sense. */
    private static String accountKey(Map<String, Object> root) throws Exception {
        String id = String.valueOf(Mc.localId());
        String flat = id.replace("-", "");
        // With both forms present, the dashless form wins. With neither, it is created dashless.
        if (root.containsKey(flat)) return flat;
        if (root.containsKey(id)) return id;
        return flat;
    }

    private static Settings parseSettings(Map<String, Object> ajustos) {
        Settings base = Settings.defaults();
        // Clamped to 8–128 and truncated: 200 → 128, 3 → 8, 40.7 → 40.
        int dist = (int) Math.max(8, Math.min(128, MiniJson.num(ajustos.get("maxDistance"), base.maxDistance())));
        return new Settings(
                MiniJson.bool(ajustos.get("hideOthers"), base.hideOthers()),
                dist,
                MiniJson.bool(ajustos.get("autoCamera"), base.autoCamera()),
                key(ajustos.get("wheelKey"), base.wheelKey()),
                key(ajustos.get("menuKey"), base.menuKey()));
    }

    /** Una lletra com a tecla, o el valor per defecte si el fitxer no ho és. */
    private static String key(Object value, String defaut) {
        // "b" → "B". "BB", "1" or a non-string gives the default.
        return value instanceof String s && s.matches("[A-Za-z]") ? s.toUpperCase() : defaut;
    }

    /** On s'enganxa un cosmètic segons la ranura, si el sidecar no ho diu. */
    private static String defaultAttach(String slot) {
        return switch (slot) {
            case "back", "body" -> "body";
            case "feet" -> "leftLeg";
            default -> "head"; // head, face
        };
    }

    /** {@code cache/{id}/}, amb l'id sanejat: res de sortir-se'n amb ... */
    private static Path item(String id) throws IOException {
        // At most 64 characters from a closed set. A leading dot is rejected, which excludes "."
        // and "..".
        if (!id.matches("[A-Za-z0-9_.-]{1,64}") || id.startsWith(".")) throw new IOException("id no vàlid");
        return DIR.resolve("cache").resolve(id);
    }

    private static String model(String id) throws IOException {
        return Files.readString(item(id).resolve(id + ".bbmodel"), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> sidecar(String id) throws IOException {
        Path meta = item(id).resolve(id + ".hmc.json");
        return Files.exists(meta) ? MiniJson.obj(MiniJson.parse(Files.readString(meta, StandardCharsets.UTF_8))) : Map.of();
    }

    /**
     * Tot el que hi ha a {@code cache/} amb un sidecar de tipus cosmetic o
     * emote i el seu {@code .bbmodel}. L'id és el nom de la carpeta. Una
     * entrada que falla se salta sense tombar la llista.
     */
    public static List<Item> catalog() {
        List<Item> items = new ArrayList<>();
        if (DIR == null) return items;
        try (var stream = Files.list(DIR.resolve("cache"))) {
            // Sorted by path so the catalog order is stable.
            for (Path dir : stream.sorted().toList()) {
                String id = dir.getFileName().toString();
                try {
                    Map<String, Object> meta = sidecar(id);
                    String kind = MiniJson.str(meta.get("kind"), "");
                    if (!(kind.equals("cosmetic") || kind.equals("emote")) || !Files.exists(dir.resolve(id + ".bbmodel"))) continue;
                    // Emotes have no slot. A cosmetic with an unknown slot goes to `head`.
                    String slot = kind.equals("cosmetic") ? MiniJson.str(meta.get("slot"), "head") : null;
                    if (slot != null && Arrays.stream(SLOTS).noneMatch(slot::equals)) slot = "head";
                    // la miniatura, si n'hi ha
                    Path preview = dir.resolve(id + ".preview.png");
                    items.add(new Item(id, kind, MiniJson.str(meta.get("name"), id), slot,
                            Files.isRegularFile(preview) ? preview : null));
                } catch (Exception ignored) {
                    // entrada il·legible: se salta
                }
            }
        } catch (IOException ignored) {
        }
        return items;
    }

    /** Equipa un cosmètic en una ranura i desa. */
    public static void setCosmetic(String slot, String id) {
        mutate(root -> map(root, "cosmetics").put(slot, id));
    }

    /** Penja un emote a un disc de la roda ({@code null} el buida). */
    public static void setEmote(int wheelSlot, String id) {
        mutate(root -> {
            List<Object> wheel = emoteList(root);
            // un emote només pot viure en un disc:
            if (id != null) {
                // Any other disc that already held this emote is emptied first.
                for (int i = 0; i < wheel.size(); i++) {
                    if (id.equals(wheel.get(i))) wheel.set(i, null);
                }
            }
            // `wheelSlot` must fall within the list, which always has at least 8 entries.
            wheel.set(wheelSlot, id);
        });
    }

    /** Desa els ajustos; es recarreguen tot seguit. */
    public static void setSettings(Settings s) {
        mutate(root -> {
            Map<String, Object> ajustos = map(root, "settings");
            ajustos.put("hideOthers", s.hideOthers());
            // Written as a double, like the other numbers read from the file.
            ajustos.put("maxDistance", (double) s.maxDistance());
            ajustos.put("autoCamera", s.autoCamera());
            ajustos.put("wheelKey", s.wheelKey());
            ajustos.put("menuKey", s.menuKey());
        });
    }

    /** El submapa amb aquesta clau; se'n crea un de nou si no n'és un. */
    private static Map<String, Object> map(Map<String, Object> root, String key) {
        Object existing = root.get(key);
        if (existing instanceof Map<?, ?>) return MiniJson.obj(existing);
        Map<String, Object> fresh = new LinkedHashMap<>();
        root.put(key, fresh);
        return fresh;
    }

    /** Els discs del fitxer, completats amb buits fins a 8. */
    private static List<Object> emoteList(Map<String, Object> root) {
        // A copy, so it can be padded and modified before replacing the original in `root`.
        List<Object> list = new ArrayList<>(MiniJson.arr(root.get("emotes")));
        while (list.size() < WHEEL) list.add(null);
        root.put("emotes", list);
        return list;
    }

    /**
     * Lectura-modificació-escriptura del fitxer de selecció: s'escriu en un
     * temporal i es mou atòmicament al seu lloc.
     */
    private static synchronized void mutate(Consumer<Map<String, Object>> edit) {
        if (DIR == null) return;
        try {
            Path sel = DIR.resolve("equipped.json");
            Map<String, Object> root = Files.exists(sel)
                    ? new LinkedHashMap<>(MiniJson.obj(MiniJson.parse(Files.readString(sel, StandardCharsets.UTF_8))))
                    : new LinkedHashMap<>();
            String key = accountKey(root);
            // Only this account's entry is edited, and other accounts in the file are kept.
            Map<String, Object> mine = new LinkedHashMap<>(MiniJson.obj(root.get(key)));
            edit.accept(mine);
            root.put(key, mine);
            Files.createDirectories(DIR);
            // The pid in the name keeps two processes writing to the same directory from sharing a
            // temporary file.
            Path tmp = DIR.resolve("equipped.json." + ProcessHandle.current().pid() + ".tmp");
            Files.writeString(tmp, MiniJson.write(root), StandardCharsets.UTF_8);
            // Readers see either the whole old file or the whole new one. If the move throws, the
            // selection stays as it was.
            Files.move(tmp, sel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // es recarrega el que s'ha escrit sense esperar el proper pas
            stamp = stampOf(sel);
            load(sel);
        } catch (Exception e) {
            Log.log("WARDROBE: no s'ha pogut desar la selecció: " + e);
        }
    }
}
