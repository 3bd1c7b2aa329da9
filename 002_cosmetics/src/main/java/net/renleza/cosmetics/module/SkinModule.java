package net.renleza.cosmetics.module;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * La **skin local**. Per als usuaris RenleZa, substitueix la textura de la skin
 * per una de local i manté la capa i les èlitres del joc.
 */
public final class SkinModule {
    private SkinModule() {}

    /** Una skin llesta per reemplaçar la del joc. */
    private record LocalSkin(Path file, boolean slim, long stamp) {}

    /** Estat de la skin triada i de la revisió periòdica. */
    private static boolean off;
    /**
     * stamp starts at −1 so the first check always differs, since "no skin" is −2 and a real skin
     * carries file times.
     */
    private static long stamp = -1, calls;
    private static LocalSkin choice;
    private static Object override;

    public static Object skin(Object vanilla, Object profile) {
        if (off || Switches.off("skin")) return vanilla;
        try {
            // només per als usuaris RenleZa
            if (!Mc.isRenlezaUser(Mc.profileId(profile), Mc.profileName(profile)))
                return vanilla;
            // revisa la selecció cada 120 crides
            if (calls++ % 120 == 0) {
                // Runs on calls 0, 120, 240 and so on. The first call always reads the selection,
                // and later changes show within 120 calls.
                LocalSkin skin = choice();
                // −2 marks "no skin" apart from the initial −1, so losing the skin also resets the
                // override.
                long mark = skin == null ? -2 : skin.stamp;
                // A different file with an equal stamp still counts as a change.
                boolean different = skin != null && (choice == null
                        || !skin.file.equals(choice.file));
                if (mark != stamp || different) {
                    stamp = mark; // rellegeix NOMÉS quan la skin o la selecció
                    override = null; // han canviat de veritat
                }
                // Updated on every check, so a skin that disappears makes the next calls return
                // vanilla.
                choice = skin;
            }
            if (choice == null) return vanilla;
            // Built from this call's vanilla skin, then returned for every RenleZa profile until a
            // change resets it.
            if (override == null)
                override = build(vanilla, choice);
            return override;
        } catch (Throwable e) {
            // Permanent for the run: any failure, reflection included, leaves the game's skin in
            // place.
            off = true; // a partir d'ara, sempre la skin del joc
            Log.log("SKIN LOCAL DESACTIVADA: " + e);
            return vanilla;
        }
    }

    private static LocalSkin choice() throws Exception {
        String lib = System.getProperty("renleza.skins");
        if (lib == null) {
            // Prova a mà: renleza.skin=camí.png (i opcionalment renleza.skinModel=slim)
            Path file = Path.of(System.getProperty("renleza.skin", "renleza-local-skin.png"));
            // Single-file mode. The default name resolves in the working directory, and the model
            // is slim only for the exact value "slim".
            if (!Files.exists(file)) return null;
            return new LocalSkin(file, "slim".equals(System.getProperty("renleza.skinModel")),
                    Files.getLastModifiedTime(file).toMillis());
        }
        // Biblioteca: llegeix de library.json la skin seleccionada per a l'id
        // local i el seu model.
        Path dir = Path.of(lib);
        Path libFile = dir.resolve("library.json");
        if (!Files.exists(libFile)) return null;
        String json = Files.readString(libFile, StandardCharsets.UTF_8);
        // The selection object must hold no nested braces, because [^}]* stops at the first
        // closing brace.
        var sel = Pattern.compile("\"selection\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        if (!sel.find()) return null;
        var entry = Pattern
                .compile("\"" + Pattern.quote(String.valueOf(Mc.localId()))
                        + "\"\\s*:\\s*\"([0-9a-f]{12})\"")
                .matcher(sel.group(1));
        if (!entry.find()) return null;
        // The id is exactly 12 lowercase hex digits, so it needs no quoting in the next pattern
        // and adds no path separators to the file name.
        String id = entry.group(1);
        // The first flat object carrying this id wins.
        var obj = Pattern
                .compile("\\{[^{}]*\"id\"\\s*:\\s*\"" + id + "\"[^{}]*\\}").matcher(json);
        if (!obj.find()) return null;
        // A missing or unknown variant gives classic.
        var model = Pattern.compile("\"variant\"\\s*:\\s*\"(classic|slim)\"")
                .matcher(obj.group());
        boolean slim = model.find() && model.group(1).equals("slim");
        Path file = dir.resolve(id + ".png");
        if (!Files.exists(file)) return null;
        // Summing both modification times means an edit to either the PNG or library.json changes
        // the stamp.
        return new LocalSkin(file, slim,
                Files.getLastModifiedTime(file).toMillis()
                        + Files.getLastModifiedTime(libFile).toMillis());
    }

    private static Object build(Object vanilla, LocalSkin skin) throws Exception {
        ClassLoader cl = Game.loader();
        Class<?> identifierClass = Class.forName("net.minecraft.resources.Identifier", false, cl);
        Class<?> textureClass = Class.forName("net.minecraft.core.ClientAsset$Texture", false, cl);
        Class<?> resourceTextureClass =
                Class.forName("net.minecraft.core.ClientAsset$ResourceTexture", false, cl);
        Class<?> modelTypeClass =
                Class.forName("net.minecraft.world.entity.player.PlayerModelType", false, cl);
        Class<?> playerSkinClass =
                Class.forName("net.minecraft.world.entity.player.PlayerSkin", false, cl);

        // Registra la textura local i en fa servir l'identificador per a les
        // dues posicions de l'asset.
        Object texture = Mc.registerTexture("skin/local", Files.readAllBytes(skin.file),
                "renleza local skin");
        // The same registered identifier fills both identifier arguments.
        Object asset = resourceTextureClass
                .getConstructor(identifierClass, identifierClass)
                .newInstance(texture, texture);
        Object model = modelTypeClass.getField(skin.slim ? "SLIM" : "WIDE").get(null);
        // Cape and elytra come from the vanilla skin, so only the body texture and the model
        // change.
        Object vanillaCape = playerSkinClass.getMethod("cape").invoke(vanilla);
        Object vanillaElytra = playerSkinClass.getMethod("elytra").invoke(vanilla);
        // constructor de 5 paràmetres de PlayerSkin
        Object localSkin = playerSkinClass
                .getConstructor(textureClass, textureClass, textureClass, modelTypeClass, boolean.class)
                .newInstance(asset, vanillaCape, vanillaElytra, model, true);
        Log.log("skin local aplicada: " + skin.file
                + " (" + (skin.slim ? "slim" : "classic") + ")");
        return localSkin;
    }
}
