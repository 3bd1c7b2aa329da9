package net.renleza.cosmetics.module;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * Skin local: substitueix la textura del jugador local per una de disc i
 * reconstrueix el {@code PlayerSkin} amb la textura nova.
 *
 * <p>Només al jugador local. Sense fitxer, no fa res.
 */
public final class SkinModule {

    // Cache de la sel·lecció (amortitza el disc)
    private record LocalSkin(Path file, boolean slim, long stamp) {}

    private static LocalSkin choice;
    private static long stamp = -1;
    private static Object override;
    /** L'original amb què es va construir {@link #override} (la capa i l'èlitre en surten). */
    private static Object overrideOf;
    private static long calls;
    private static boolean off;

    public static Object skin(Object original, Object state) {
        // Once `off` is set it stays set, so this module returns the original skin for the rest of
        // the session.
        if (off || Switches.off("skin")) return original;
        try {
            // el callback s'aplica a TOTS els renders (players remots
            // inclosos): només es fa local, i la resolució del fitxer
            // es cacheja
            if (!Mc.isLocalUser(Mc.profileId(state), Mc.profileName(state))) return original;
            // The first local render (`calls` 0) reads the disk, and after that every 120th one
            // does (0, 120, 240…). The counter only advances for the local player, because it
            // comes after the check above.
            if (calls++ % 120 == 0) {
                LocalSkin fresh = choice();
                // -2 means "no file". It differs from the initial -1, so the first poll always
                // counts as a change.
                long freshStamp = fresh == null ? -2 : fresh.stamp;
                // comparació per IDENTITAT de fitxer, no només per temps:
                // si es passa a un altre fitxer, el stamp podria coincidir
                // amb l'anterior
                boolean fileChanged = fresh != null && (choice == null || !fresh.file.equals(choice.file));
                // el stamp canvia també quan l'usuari canvia la variant
                // del mateix fitxer: cal reconstruir la textura
                if (freshStamp != stamp || fileChanged) {
                    // Whenever the file or its stamp changes, the cached skin is dropped. `build`
                    // then runs again on the next local render.
                    stamp = freshStamp;
                    override = null; // fitxer nou → reconstruir una sola vegada
                }
                // This is assigned even when nothing changed. If the file disappears, `choice`
                // becomes null and the original skin is returned.
                choice = fresh;
            }
            if (choice == null) return original; // cost per trama: 1 comparació
            // This is built outside the 120-call gate, on the first local render after a reset or
            // after the original changes (its cape or elytra load later), and reused otherwise.
            if (override == null || !original.equals(overrideOf)) {
                override = build(original, choice);
                overrideOf = original;
            }
            return override;
        } catch (Throwable e) {
            // Any failure (disk, reflection, registration) switches the module off, and the game
            // keeps the original skin.
            off = true;
            Log.log("SKIN LOCAL DESACTIVADA: " + e);
            return original;
        }
    }

    /** La skin que portem posada, o null si no en tenim cap de local. */
    private static LocalSkin choice() throws Exception {
        String dir = System.getProperty("renleza.skins");
        // Without a library directory, only one file is used, and the model comes from the
        // `renleza.skinModel` property.
        if (dir == null) {
            // sense biblioteca: un sol fitxer explícit
            Path one = Path.of(System.getProperty("renleza.skin", "renleza-local-skin.png"));
            return Files.exists(one) ? new LocalSkin(one,
                    "slim".equals(System.getProperty("renleza.skinModel")),
                    Files.getLastModifiedTime(one).toMillis()) : null;
        }
        Path manifest = Path.of(dir).resolve("library.json");
        if (!Files.exists(manifest)) return null;
        String json = Files.readString(manifest, StandardCharsets.UTF_8);
        // `[^}]*` means the selection object cannot contain nested braces. Only the first match is
        // used.
        Matcher selection = Pattern.compile("\"selection\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        if (!selection.find()) return null;
        // els ids de skin són hex de 12 exactes
        Matcher entry = Pattern.compile("\"" + Pattern.quote(String.valueOf(Mc.localId()))
                + "\"\\s*:\\s*\"([0-9a-f]{12})\"").matcher(selection.group(1));
        // If the account has no entry, or its id is not 12 lowercase hex characters, there is no
        // local skin.
        if (!entry.find()) return null;
        String id = entry.group(1);
        Matcher record = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"" + id + "\"[^{}]*\\}").matcher(json);
        if (!record.find()) return null;
        Matcher variant = Pattern.compile("\"variant\"\\s*:\\s*\"(classic|slim)\"").matcher(record.group());
        // A missing or unknown variant counts as classic (`WIDE`).
        boolean slim = variant.find() && variant.group(1).equals("slim");
        Path file = Path.of(dir).resolve(id + ".png");
        if (!Files.exists(file)) return null;
        // The stamp adds the PNG and manifest mtimes, so editing either one (for example the
        // variant) forces a rebuild.
        return new LocalSkin(file, slim,
                Files.getLastModifiedTime(file).toMillis() + Files.getLastModifiedTime(manifest).toMillis());
    }

    /** Construeix el PlayerSkin amb la textura local, copiant la capa i l'èlitre de l'original. */
    private static Object build(Object original, LocalSkin skin) throws Exception {
        ClassLoader cl = Game.loader();
        Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, cl);
        Class<?> texture = Class.forName("net.minecraft.core.ClientAsset$Texture", false, cl);
        Class<?> resourceTexture = Class.forName("net.minecraft.core.ClientAsset$ResourceTexture", false, cl);
        Class<?> modelType = Class.forName("net.minecraft.world.entity.player.PlayerModelType", false, cl);
        Class<?> playerSkin = Class.forName("net.minecraft.world.entity.player.PlayerSkin", false, cl);

        // textura nova registrada; el ResourceTexture rep el mateix id
        // a tots dos camps
        Object id = Mc.registerTexture("skin/local", Files.readAllBytes(skin.file), "renleza local skin");
        Object asset = resourceTexture.getConstructor(identifier, identifier).newInstance(id, id);

        Object model = modelType.getField(skin.slim ? "SLIM" : "WIDE").get(null);
        // The cape and elytra are taken from the original skin, so only the body texture and the
        // model change.
        Object cape = playerSkin.getMethod("cape").invoke(original);
        Object elytra = playerSkin.getMethod("elytra").invoke(original);
        // l'últim argument (secure) és true
        Object result = playerSkin.getConstructor(texture, texture, texture, modelType, boolean.class)
                .newInstance(asset, cape, elytra, model, true);
        Log.log("skin local aplicada: " + skin.file + " (" + (skin.slim ? "slim" : "classic") + ")");
        return result;
    }

    private SkinModule() {}
}
