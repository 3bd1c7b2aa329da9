package net.renleza.cosmetics.module;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Switches;

/**
 * La finestra: el títol, la icona i la pèrdua de focus.
 */
public final class WindowModule {

    private WindowModule() {
    }

    private static boolean titleOff;
    private static boolean iconOff;

    /*---------------- títol ----------------*/

    /** Últim títol original registrat, per no repetir el log. */
    private static String lastTitle;

    public static String title(String base) {
        // A null title is returned as is, and after one failure every later call returns the
        // original.
        if (titleOff || base == null || Switches.off("title")) {
            return base;
        }
        try {
            // For example, "Minecraft* 1.20.1" becomes "RenleZa Client 1.20.1": the leading
            // asterisk after the prefix is dropped. Titles without the prefix pass through
            // unchanged.
            String out = base.startsWith("Minecraft")
                    ? "RenleZa Client" + base.substring("Minecraft".length()).replaceFirst("^\\*", "")
                    : base;
            // Compares the incoming title rather than the rewritten one, so each new original is
            // logged once.
            if (!base.equals(lastTitle)) {
                lastTitle = base;
                Log.log("title: '" + base + "' -> '" + out + "'");
            }
            return out;
        } catch (Throwable t) {
            // Si falla, es desactiva el títol i es torna l'original.
            titleOff = true;
            Log.log("TITLE DESACTIVAT: " + t);
            return base;
        }
    }

    /*---------------- icona ----------------*/

    public static List<Object> icons(List<Object> originals) {
        if (iconOff || Switches.off("icon")) {
            return originals;
        }
        try {
            Class<?> supplier = Class.forName(
                    "net.minecraft.server.packs.resources.IoSupplier", false, Game.loader());
            List<Object> out = new ArrayList<>();
            // All six sizes replace the originals entirely, whatever their count.
            for (int px : new int[]{16, 32, 48, 64, 128, 256}) {
                final byte[] bytes;
                try (InputStream in = WindowModule.class.getResourceAsStream("/icons/renleza-icon-" + px + ".png")) {
                    // A missing icon resource throws here, which disables icons for the rest of
                    // the run.
                    bytes = in.readAllBytes();
                }
                // IoSupplier només es coneix per reflexió: el proxy retorna els bytes de la icona a get().
                InvocationHandler handler = (proxy, method, args) ->
                        method.getName().equals("get") ? new ByteArrayInputStream(bytes) : null;
                out.add(Proxy.newProxyInstance(supplier.getClassLoader(), new Class<?>[]{supplier}, handler));
            }
            Log.log("icons: " + originals.size() + " originals -> " + out.size() + " de RenleZa");
            return out;
        } catch (Throwable t) {
            // La icona no mereix tirar la finestra per terra.
            iconOff = true;
            Log.log("ICONES DESACTIVADES: " + t);
            return originals;
        }
    }

    public static void focus(boolean hasFocus) {
        // Sense focus s'obliden les tecles premudes i es tanca la roda.
        if (!hasFocus) {
            // Keys are forgotten even when the "focus" switch is off; only closing the wheel
            // depends on it.
            WheelModule.forgetKeys();
        }
        if (!hasFocus && !Switches.off("focus")) {
            WheelModule.close("finestra sense focus");
        }
    }
}
