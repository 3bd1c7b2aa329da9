/*
 * Adds a badge in front of player names on the nametag and in the tab list. nameTag and tabName
 * take the current display component and check whether the entity or profile belongs to a renleza
 * user. If so, badge builds a new component: an empty root holding a glyph in the renleza:icons
 * font, then the original display. The Minecraft chat classes are reached by reflection, looked up
 * once by resolve on the first badge. Any Throwable in either entry point sets one shared flag
 * that turns off both and hands back the display unchanged. When PackModule.ok() is false, the
 * name shows without a badge.
 */
package net.renleza.cosmetics.module;

import java.lang.reflect.Method;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/** Insígnia visual al nametag i a la tab: un component amb el glif de la font renleza davant del nom.
 *  Reflexió d'un sol cop; qualsevol error desactiva només aquest mòdul. */
public final class BadgeModule {

    /**
     * A single off flag serves both entry points, so a failure on the nametag path also stops tab
     * badges, and the other way round.
     */
    private static boolean off, resolved;
    /**
     * Filled only by resolve; they stay null until resolved is true.
     */
    private static Method literal, withStyle, append, withFont, withColor;
    private static Object styleEmpty, fontResource;

    public static Object nameTag(Object display, Object entity) {
        // Switches reads its set once at class load, so this check only tests set membership on
        // each call.
        if (off || Switches.off("badge")) return display;
        try {
            return Mc.isRenlezaUser(Mc.entityUuid(entity), Mc.entityName(entity)) ? badge(display) : display;
        } catch (Throwable t) {
            off = true;
            Log.log("INSIGNIA (nametag) DESACTIVADA: " + t);
            return display;
        }
    }

    public static Object tabName(Object display, Object profile) {
        if (off || Switches.off("badge")) return display;
        try {
            return Mc.isRenlezaUser(Mc.profileId(profile), Mc.profileName(profile)) ? badge(display) : display;
        } catch (Throwable t) {
            off = true;
            Log.log("INSIGNIA (tab) DESACTIVADA: " + t);
            return display;
        }
    }

    private static Object badge(Object display) throws Exception {
        if (!PackModule.ok()) return display; // sense pack, el nom sol
        // Resolved lazily on the first badge. If resolve throws partway, resolved stays false and
        // the caller's catch turns the module off, so a half-filled cache is never used.
        if (!resolved) resolve();
        // White (0xFFFFFF) text in the renleza:icons font.
        Object style = withColor.invoke(withFont.invoke(styleEmpty, fontResource), 0xFFFFFF);
        // These characters are drawn by the renleza:icons font.
        Object glif = withStyle.invoke(literal.invoke(null, "\ue000\ue001"), style);
        // The root is empty and unstyled, so the font style sits only on the glyph child and does
        // not become the parent style that display inherits.
        Object out = literal.invoke(null, "");
        append.invoke(out, glif);
        append.invoke(out, display);
        return out;
    }

    private static void resolve() throws Exception {
        ClassLoader cl = Game.loader();
        // Loaded with initialize=false through the game's class loader, so looking a class up does
        // not run its static initialisers.
        Class<?> comp = Class.forName("net.minecraft.network.chat.Component", false, cl);
        Class<?> mutable = Class.forName("net.minecraft.network.chat.MutableComponent", false, cl);
        Class<?> style = Class.forName("net.minecraft.network.chat.Style", false, cl);
        Class<?> font = Class.forName("net.minecraft.network.chat.FontDescription", false, cl);
        Class<?> fontRes = Class.forName("net.minecraft.network.chat.FontDescription$Resource", false, cl);
        Class<?> id = Class.forName("net.minecraft.resources.Identifier", false, cl);
        literal = comp.getMethod("literal", String.class);
        withStyle = mutable.getMethod("withStyle", style);
        append = mutable.getMethod("append", comp);
        withFont = style.getMethod("withFont", font);
        withColor = style.getMethod("withColor", int.class);
        styleEmpty = style.getField("EMPTY").get(null);
        // Builds the identifier renleza:icons, which is then wrapped as the font resource that the
        // glyph style uses.
        Object idVal = id.getMethod("fromNamespaceAndPath", String.class, String.class).invoke(null, "renleza", "icons");
        fontResource = fontRes.getConstructor(id).newInstance(idVal);
        resolved = true;
    }

    private BadgeModule() {}
}
