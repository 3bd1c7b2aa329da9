/*
 * Loads emotes and one cosmetic from the directory named by the renleza.assets property, at most
 * once per run. ensureLoaded parses every sorted .bbmodel file in the emotes subfolder with
 * Bb.emotes and passes the combined list to Emotes.use. It then picks the first cosmetic in the
 * cosmetics subfolder that parses. An optional NAME.hmc.json file next to the model supplies that
 * cosmetic's offset, scale and attach bone. The result is kept in a static field that cosmetic()
 * returns. Each file fails on its own and is only logged, so one bad file does not block the rest.
 */
package net.renleza.cosmetics.module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.MiniJson;

/** Carrega els assets d'un directori indicat amb -Drenleza.assets=<dir> (subcarpetes emotes i cosmetics, fitxers
 *  .bbmodel). Qualsevol error es registra i el mod segueix viu. */
public final class Assets {

    /**
     * Set at the start of ensureLoaded, not after success, so a load that was skipped or failed is
     * never tried again.
     */
    private static boolean loaded;
    /**
     * Stays null when the property is absent, the loader is skipped, no file matches
     * renleza.cosmetic, or every candidate is invalid; callers of cosmetic() must handle null.
     */
    private static Bb.Cosmetic cosmetic;

    /** Idempotent: només carrega la primera vegada. */
    public static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        String dir = System.getProperty("renleza.assets");
        // Because loaded is already true here, returning early on a missing property or an active
        // Wardrobe makes every later call return at once too.
        if (dir == null || Wardrobe.active()) return;
        try {
            List<Emotes.Emote> all = new ArrayList<>();
            // The per-file try means a parse error in one emote file is logged and the loop moves
            // on to the next file in sorted order.
            for (Path path : files(Path.of(dir, "emotes"))) {
                try {
                    List<Emotes.Emote> parsed = Bb.emotes(read(path));
                    all.addAll(parsed);
                    Log.log("emotes carregats de " + path.getFileName() + ": " + names(parsed));
                } catch (Exception e) {
                    Log.log("EMOTE INVÀLID " + path.getFileName() + ": " + e.getMessage());
                }
            }
            // Only called when at least one emote parsed, so an empty or all-invalid folder leaves
            // Emotes as it was.
            if (!all.isEmpty()) Emotes.use(all);
            // Un sol cosmètic: el primer vàlid per nom, o el que demani -Drenleza.cosmetic=.
            String want = System.getProperty("renleza.cosmetic");
            for (Path path : files(Path.of(dir, "cosmetics"))) {
                // For example hat.bbmodel gives base "hat", which is compared with
                // renleza.cosmetic and used to find the sidecar hat.hmc.json.
                String base = path.getFileName().toString().replaceFirst("\\.bbmodel$", "");
                if (want != null && !base.equals(want)) continue;
                try {
                    // With no sidecar the map is empty, so the defaults below apply: offset 0,0,0,
                    // scale 1.0 and attach "head".
                    Map<String, Object> meta = sidecar(path.resolveSibling(base + ".hmc.json"));
                    double[] offset = new double[3];
                    List<Object> off = MiniJson.arr(meta.get("offset"));
                    // Entries past the third are ignored, missing ones keep 0, and non-numeric
                    // ones become 0; for example [1, 2] gives offset {1, 2, 0}.
                    for (int i = 0; i < 3 && i < off.size(); i++) offset[i] = MiniJson.num(off.get(i), 0);
                    double scale = MiniJson.num(meta.get("scale"), 1.0);
                    cosmetic = Bb.cosmetic(read(path), MiniJson.str(meta.get("attach"), "head"), offset, scale);
                    Log.log("cosmètic carregat de " + path.getFileName() + ": " + cosmetic.name()
                            + " (ossos: " + cosmetic.attachments().keySet() + ", desplaçament " + Arrays.toString(offset)
                            + ", escala " + scale + ")");
                    // Stops at the first model that parses; a model that throws is logged and the
                    // next one in sorted order is tried.
                    break;
                } catch (Exception e) {
                    Log.log("COSMÈTIC INVÀLID " + path.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Catches errors from listing the folders themselves, such as an IOException from
            // Files.list.
            Log.log("ASSETS: error llegint la carpeta: " + e);
        }
    }

    public static Bb.Cosmetic cosmetic() {
        return cosmetic;
    }

    private static Map<String, Object> sidecar(Path path) throws IOException {
        return Files.exists(path) ? MiniJson.obj(MiniJson.parse(read(path))) : Map.of();
    }

    private static String read(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static List<Path> files(Path dir) throws IOException {
        // A missing subfolder gives an empty list instead of an exception, so having only emotes
        // or only cosmetics is fine.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(p -> p.getFileName().toString().endsWith(".bbmodel")).sorted().toList();
        }
    }

    private static List<String> names(List<Emotes.Emote> emotes) {
        return emotes.stream().map(Emotes.Emote::name).toList();
    }

    private Assets() {}
}
