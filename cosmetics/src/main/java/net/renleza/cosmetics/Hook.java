package net.renleza.cosmetics;

import java.util.List;

import net.renleza.cosmetics.module.AvatarOwners;
import net.renleza.cosmetics.module.BadgeModule;
import net.renleza.cosmetics.module.CosmeticModule;
import net.renleza.cosmetics.module.EmoteModule;
import net.renleza.cosmetics.module.MenuModule;
import net.renleza.cosmetics.module.OverlayModule;
import net.renleza.cosmetics.module.PackModule;
import net.renleza.cosmetics.module.SkinModule;
import net.renleza.cosmetics.module.WheelModule;
import net.renleza.cosmetics.module.WindowModule;

/**
 * Punts d'entrada que els patches criden. Cap lògica aquí: només delega als mòduls.
 */
public final class Hook {

    /** Títol de la finestra. */
    public static String title(String original) {
        return WindowModule.title(original);
    }

    /** Icones de la finestra. */
    public static List<Object> icons(List<Object> original) {
        // The result is stored back into setIcon's list local or becomes getStandardIcons' return
        // value, so it must be a List.
        return WindowModule.icons(original);
    }

    /** Canvi de focus de la finestra. */
    public static void focus(boolean focused) {
        WindowModule.focus(focused);
    }

    /** Un cop per fotograma, per pintar l'overlay. */
    public static void frame(Object guiGraphics) {
        OverlayModule.frame(guiGraphics);
    }

    /** Tecla polsada: primer el menú propi, després la roda. Cert si es consumeix. */
    public static boolean key(Object keyEvent, int action) {
        // Short-circuits, so the wheel only sees a key the menu did not consume. True makes the
        // patched keyPress return before the game handles the key.
        return MenuModule.key(keyEvent, action) || WheelModule.key(keyEvent, action);
    }

    /** Moviment del ratolí amb delta: la roda el pot consumir. */
    public static boolean move(double x, double y, double dx, double dy) {
        // True makes the patched onMove return at once, so the game never sees this movement.
        return WheelModule.move(x, y, dx, dy);
    }

    /** Moviment del ratolí amb només la posició. */
    public static boolean moveAbs(double x, double y) {
        return WheelModule.moveAbs(x, y);
    }

    /** Clic del ratolí: la roda el pot consumir. */
    public static boolean button(Object mouseButtonEvent, int action) {
        return WheelModule.button(mouseButtonEvent, action);
    }

    /** Estat de l'avatar en acabar l'extracció. */
    public static void avatarState(Object avatar, Object avatarRenderState) {
        AvatarOwners.record(avatar, avatarRenderState);
    }

    /** Rotacions del model amb l'emote aplicat, just després del setupAnim del joc. */
    public static void pose(Object playerModel, Object avatarRenderState) {
        EmoteModule.pose(playerModel, avatarRenderState);
    }

    /** Cada renderitzador d'avatar rep la capa de cosmètics. */
    public static void avatarRenderer(Object avatarRenderer) {
        CosmeticModule.install(avatarRenderer);
    }

    /** Etiqueta a sobre del jugador. */
    public static Object nameTag(Object original, Object entity) {
        // The patch casts the result to Component, so it must be a Component or null. The same
        // applies to tabName.
        return BadgeModule.nameTag(original, entity);
    }

    /** Etiqueta a la llista de jugadors. */
    public static Object tabName(Object original, Object playerInfo) {
        return BadgeModule.tabName(original, playerInfo);
    }

    /** Aspecte del jugador. */
    public static Object skin(Object original, Object playerInfo) {
        // The patch casts the result to PlayerSkin, so any other type fails at the call site.
        return SkinModule.skin(original, playerInfo);
    }

    /** Paquets de recursos seleccionats. */
    public static Object packs(Object original) {
        return PackModule.packs(original);
    }

    private Hook() {}
}
