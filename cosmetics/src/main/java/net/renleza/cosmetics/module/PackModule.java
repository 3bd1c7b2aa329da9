package net.renleza.cosmetics.module;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Switches;

/**
 * El pack **propi**: copia la font d'icones de la rueda (`renleza:flame`...) i
 * les seves textures a un directori i l'afegeix als paquets del client local.
 */
public final class PackModule {

    private PackModule() {}

    /**
     * Built once and then reused. If build() throws, this stays null and the next call tries
     * again.
     */
    private static Object ourPack;
    /**
     * Becomes true only once a list with the pack added has been returned.
     */
    private static boolean ok;

    public static boolean ok() { return ok; }

    /** Afegeix el nostre paquet a la llista del repositori. */
    public static Object packs(Object input) {
        if (Switches.off("pack"))
            return input;
        try {
            if (ourPack == null)
                ourPack = build();
            // The pack is appended to a copy, so the caller's list is left unchanged. A non-List
            // input throws ClassCastException and falls into the catch.
            List<Object> result = new ArrayList<>((List<?>) input);
            result.add(ourPack);
            ok = true;
            return result;
        } catch (Throwable e) {
            // Sense el paquet, el client segueix amb la llista original.
            Log.log("PAQUET DE RECURSOS NO AFEGIT: " + e);
            return input;
        }
    }

    private static Object build() throws Exception {
        // A relative path, including the default, resolves against the working directory.
        Path path = Path.of(System.getProperty("renleza.pack", "renleza-pack"));
        // copia els recursos del paquet des del jar al directori
        for (String file : new String[] {
                "assets/renleza/font/icons.json",
                "assets/renleza/textures/font/flame.png" }) {
            Path target = path.resolve(file);
            Files.createDirectories(target.getParent());
            // getResourceAsStream returns null for a missing resource. A file absent from the jar
            // then fails here and the pack is not added.
            try (InputStream in = PackModule.class.getResourceAsStream("/pack/" + file)) {
                // Files are overwritten on every build, so the directory follows the jar contents.
                Files.write(target, in.readAllBytes());
            }
        }
        ClassLoader loader = Game.loader();
        // Classes are loaded without initialising, from the game's loader. A renamed class or
        // changed constructor throws, and packs() returns the original list.
        Class<?> component = Class.forName("net.minecraft.network.chat.Component", false, loader);
        Class<?> source = Class.forName("net.minecraft.server.packs.repository.PackSource", false, loader);
        Class<?> location = Class.forName("net.minecraft.server.packs.PackLocationInfo", false, loader);
        Class<?> pack = Class.forName("net.minecraft.server.packs.PathPackResources", false, loader);

        Object title = component.getMethod("literal", String.class).invoke(null, "RenleZa");
        Object builtIn = source.getField("BUILT_IN").get(null);
        Object info = location.getConstructor(String.class, component, source, Optional.class)
                .newInstance("renleza", title, builtIn, Optional.empty());
        Object packResources = pack.getConstructor(location, Path.class).newInstance(info, path);
        Log.log("paquet de recursos propi creat: " + path);
        return packResources;
    }

}
