/*
 * Draws and drives an in-game cosmetics menu. A screen subclass is generated at runtime with the
 * Class-File API, and its overridden methods forward drawing, clicks, key presses, typed
 * characters, wheel scrolling and removal to the static methods here. Each frame, render clears
 * and rebuilds the list of clickable zones while painting, so click only matches the buttons of
 * the last painted frame. All menu state sits in static fields shared by the tabs, the replacement
 * picker and key capture; an open picker replaces the tab content and takes key and character
 * input first.
 */
package net.renleza.cosmetics.module;

import static java.lang.classfile.ClassFile.ACC_FINAL;
import static java.lang.classfile.ClassFile.ACC_PUBLIC;
import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_boolean;
import static java.lang.constant.ConstantDescs.CD_int;
import static java.lang.constant.ConstantDescs.CD_void;
import static java.lang.constant.ConstantDescs.INIT_NAME;

import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.I18n;
import net.renleza.cosmetics.core.Keys;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * El menú de cosmètics: una pantalla ({@code Screen}) de Minecraft que rep premses reals de
 * ratolí i teclat.
 *
 * <p>La classe de la pantalla es defineix en runtime amb la Class-File API. Tot el dibuix i
 * l'estat viuen ací.
 */
public final class MenuModule {

    /**
     * Translation key suffixes for the tabs, indexed by tab; render's switch maps 0, 1 and 2 to
     * cosmetics, emotes and settings, and any other index falls to the friends view.
     */
    private static final String[] TAB_KEYS = {"cosmetics", "emotes", "settings", "friends"};

    /** Claus de traducció de les categories de cosmètic. */
    private static final String[] SLOT_KEYS = {"head", "face", "back", "body", "feet"};

    /** El nom legible de la categoria {@code i}, traduit. */
    private static String slotName(int i) { return I18n.tr("slot." + SLOT_KEYS[i]); }

    /**
     * Height of one list row; rows advance by ROW + GAP = 16 pixels, so the fourth row (index 3)
     * starts 48 pixels below the first.
     */
    private static final int ROW = 13;
    private static final int GAP = 3;
    /**
     * key returns false for any action value other than this one.
     */
    private static final int ACTION_PRESS = 1;
    /**
     * Set by the catch blocks of the event handlers. Only this class can write it and nothing here
     * clears it, so once set, key, render, click, keyInScreen, scroll and charTyped all return
     * without doing anything.
     */
    private static boolean off;
    /** Falles dibuixant la 3D; deixem de provar-ho tras unes quantes. */
    private static int previewFailures;

    /**
     * Cached generated screen class; open builds it only on the first call.
     */
    private static Class<?> screenClass;

    /** Una zona clicable: coordenades i què fer amb el botó esquerre / dret. */
    private record Hit(int x1, int y1, int x2, int y2, Runnable left, Runnable right) {}

    /**
     * Clickable zones from the latest frame, in drawing order; click walks them in that order and
     * stops at the first zone containing the pointer.
     */
    private static final List<Hit> HITS = new ArrayList<>();

    /** El catàleg complet. Es carrega una volta en obrir el menú. */
    private static List<Wardrobe.Item> catalog = List.of();

    /**
     * Index of the selected tab. Clicking a tab also drops the picker and any pending key capture.
     */
    private static int tab = 0;
    /** L'ajust de tecla que s'està capturant, pendent d'una tecla. */
    private static String capturing = null;
    /**
     * Right-aligned header message, replaced by the capture prompt while a key is being captured;
     * open resets it to empty.
     */
    private static String status = "";

    /** El selector de substitució, si està obert (lliga amb una categoria / sector). */
    private static Picker picker;

    /** Estat del selector: a quin objectiu s'aplica, què es busca i quina part es veu. */
    private static final class Picker {
        /**
         * When true the picker assigns an emote to sector target; otherwise it equips a cosmetic
         * in the slot Wardrobe.SLOTS[target].
         */
        final boolean emote;
        final int target;
        final String title;
        /** Opcions: id (null = cap / reset), nom i l'element (o null). */
        final List<String> ids = new ArrayList<>();
        /**
         * names and items run parallel to ids, so one position indexes all three; position 0 is
         * always the "none" entry with null id and null item.
         */
        final List<String> names = new ArrayList<>();
        final List<Wardrobe.Item> items = new ArrayList<>();
        /**
         * Lower-cased and matched as a substring by matches; charTyped adds to it and keyInScreen
         * removes its last character on backspace.
         */
        String filter = "";
        /**
         * First visible grid row, counted in rows rather than pixels; key and wheel handlers may
         * move it, and pickerView clamps it each frame.
         */
        int scroll;

        Picker(boolean emote, int target, String title) {
            this.emote = emote;
            this.target = target;
            this.title = title;
        }
    }

    /** Columnes i files visibles de la graella (es calcula al pintar). */
    private static int pickerCols = 1;
    /**
     * pickerCols, pickerRows and pickerMatches are written by pickerView every frame and read by
     * scroll, which clamps against the layout of the last painted frame.
     */
    private static int pickerRows = 3;
    /** Quants resultats s'han trobat (es repinta: només fa falta al clamp del scroll). */
    private static int pickerMatches;

    /** Tamany d'una mini-carta i separació entre elles. */
    private static final int CARD_W = 58;
    /**
     * Card footprint: a 48-pixel thumbnail starting 5 pixels from the top, plus two text lines at
     * CARD_H - 19 and CARD_H - 10.
     */
    private static final int CARD_H = 66;
    /**
     * Spacing between cards; one grid step is CARD_W + CARD_GAP = 62 pixels across and CARD_H +
     * CARD_GAP = 70 down.
     */
    private static final int CARD_GAP = 4;

    /** Gestiona la tecla del menú dins del joc. */
    public static boolean key(Object keyEvent, int action) {
        // Opening requires the module to be enabled, the "menu" switch to be on and the wardrobe
        // to be active; otherwise the key is left to the game.
        if (off || Switches.off("menu") || !Wardrobe.active()) return false;
        if (action != ACTION_PRESS) return false;
        try {
            // Compares the event against the menu key stored in the current settings, so a rebind
            // takes effect on the next press.
            if (!Keys.is(keyEvent, Wardrobe.settings().menuKey())) return false;
            // Opens only when the game bridge is resolved, no other screen is showing and a local
            // player exists; returning true consumes the key press.
            if (!Mc.resolved() || Mc.screen() != null || Mc.localPlayer() == null) return false;
            open();
            return true;
        } catch (Throwable t) {
            // Any failure permanently disables the menu instead of letting the exception reach the
            // game's input handling.
            off = true;
            Log.log("MENÚ DESACTIVAT (key): " + t);
            return false;
        }
    }

    /** Auditoria: obri el menú. */
    static void openForTest() {
        // Does nothing without a local player. When the system property renleza.menu.picker is
        // true, it also opens the picker for slot 0.
        try {
            if (Mc.localPlayer() == null) return;
            open();
            if (Boolean.getBoolean("renleza.menu.picker")) openPicker(false, 0, slotName(0));
        } catch (Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (open): " + t);
        }
    }

    /** Auditoria: tanca el menú. */
    static void closeForTest() {
        try {
            // Failures while closing are only logged and do not disable the menu.
            close();
        } catch (Throwable t) {
            Log.log("tancant menú: " + t);
        }
    }

    private static void open() throws Exception {
        // The screen class is generated lazily the first time the menu opens and reused
        // afterwards.
        if (screenClass == null) screenClass = defineScreenClass();
        // Reloads the catalog on each open, so items added since the last open show up in the
        // pickers and in nameOf.
        catalog = Wardrobe.catalog();
        capturing = null;
        status = "";
        // Looks up the generated constructor by its Component parameter, loaded by name through
        // Game.loader() without initializing it, and passes a text component built by Mc.
        Object screen = screenClass.getConstructor(
                Class.forName("net.minecraft.network.chat.Component", false, Game.loader()))
                .newInstance(Mc.textComponent("RenleZa"));
        Mc.setScreen(screen);
        Log.log("menú OBERT (" + catalog.size() + " elements al catàleg)");
    }

    /** Cridat pel {@code RenlezaScreen} a cada fotograma: dibuixa tot el menú. */
    public static void render(Object graphics, int mouseX, int mouseY) {
        // Paints the whole menu and registers every clickable zone. Panel size example: a 427 by
        // 240 scaled screen gives pw = min(415, 380) = 380, ph = min(228, 224) = 224, px = 23 and
        // py = 8.
        if (off) return;
        try {
            // Zones from the previous frame must go before any button is drawn, or click would
            // match stale positions.
            HITS.clear();
            Previews.newFrame();
            Avatars.newFrame();
            int sw = Mc.scaledWidth();
            int sh = Mc.scaledHeight();
            int pw = Math.min(sw - 12, 380);
            int ph = Math.min(sh - 12, 224);
            int px = (sw - pw) / 2;
            int py = (sh - ph) / 2;

            // Draws a translucent full-screen dim, the opaque panel and a 2-pixel red strip along
            // the panel's top edge.
            Mc.fill(graphics, 0, 0, sw, sh, 0x99000000);
            Mc.fill(graphics, px, py, px + pw, py + ph, 0xF0161B22);
            Mc.fill(graphics, px, py, px + pw, py + 2, 0xFFC0392B);

            Mc.text(graphics, I18n.tr("menu.title"), px + 8, py + 7, 0xFFFFFFFF);
            // While a key is being captured, the capture prompt takes the place of the status
            // message in the top right.
            String hint = capturing != null ? I18n.tr("menu.capture") : status;
            Mc.text(graphics, hint, px + pw - 8 - Mc.textWidth(hint), py + 7, 0xFFFFD27F);

            // Pestanyes.
            int tabY = py + 20;
            // Four 62-pixel tabs with three 3-pixel gaps take 257 pixels, starting 8 pixels inside
            // the panel.
            int tabW = 62;
            for (int i = 0; i < TAB_KEYS.length; i++) {
                final int which = i;
                // Each tab button's action switches tab and clears the picker, the pending capture
                // and the friends view state.
                button(graphics, px + 8 + i * (tabW + GAP), tabY, tabW, ROW,
                        I18n.tr("menu.tab." + TAB_KEYS[i]), tab == i, mouseX, mouseY, () -> {
                    tab = which;
                    capturing = null;
                    picker = null;
                    FriendsView.reset();
                }, null);
            }

            // Content starts 19 pixels below the tab row: ROW 13, GAP 3 and 3 more.
            int contentY = tabY + ROW + GAP + 3;
            // A l'esquerra, la previsualització del jugador; a la dreta, el selector (si n'hi ha)
            // o la pestanya actual, i al peu una nota sobre la pestanya.
            int avX = px + 8;
            int avW = 108;
            int avY = contentY;
            // The avatar box runs from contentY down to 8 pixels above the panel bottom; the
            // entity is drawn at 0.42 of that height and is given the mouse position.
            int avH = (py + ph - 8) - avY;
            Mc.fill(graphics, avX, avY, avX + avW, avY + avH, 0xFF0D1117);
            // After five failed 3D draws the preview is abandoned and replaced by a text note for
            // the rest of the session.
            if (previewFailures < 5) {
                try {
                    Mc.drawEntity(graphics, avX, avY, avX + avW, avY + avH,
                            (int) (avH * 0.42), mouseX, mouseY, Mc.localPlayer());
                } catch (Throwable t) {
                    previewFailures++;
                    Log.log("PREVISUALITZACIÓ 3D DESACTIVADA: " + t
                            + (t.getCause() != null ? " ← " + t.getCause() : ""));
                    // La traça fins al primer marc propi.
                    for (StackTraceElement f : (t.getCause() != null ? t.getCause() : t).getStackTrace()) {
                        Log.log("    at " + f);
                        if (f.getClassName().startsWith("net.renleza")) break;
                    }
                }
            } else {
                Mc.text(graphics, I18n.tr("menu.noPreview"), avX + 6, avY + 6, 0xFF8B949E);
            }

            // The right-hand content column starts 10 pixels after the 108-pixel avatar box; with
            // pw 380, contentW = (px + 372) - (px + 126) = 246.
            int contentX = avX + avW + 10;
            int contentW = (px + pw - 8) - contentX;
            int cy = contentY;

            // An open picker takes over the whole content area; the early return also skips the
            // tab footer.
            if (picker != null) {
                pickerView(graphics, contentX, cy, contentW, py + ph - 8 - cy, mouseX, mouseY);
                return;
            }

            switch (tab) {
                case 0 -> cosmeticsTab(graphics, contentX, cy, contentW, mouseX, mouseY);
                case 1 -> emotesTab(graphics, contentX, cy, contentW, mouseX, mouseY);
                case 2 -> settingsTab(graphics, contentX, cy, contentW, mouseX, mouseY);
                // Amics: la vista rep el mateix botó per dibuixar-se.
                default -> FriendsView.draw(graphics, contentX, cy, contentW - 8,
                        (py + ph - 8 - 10) - cy, mouseX, mouseY,
                        (x, y, w, h, label, active, action) -> button(
                                graphics, x, y, w, h, label, active, mouseX, mouseY, action, null));
            }

            // The footer text depends on the tab: settings and friends have their own, and every
            // other tab uses the pick hint.
            String footer = tab == 2 ? I18n.tr("menu.footSettings")
                    : tab == 3 ? I18n.tr("menu.footFriends") : I18n.tr("menu.footPick");
            Mc.text(graphics, footer, contentX, py + ph - 14, 0xFF8B949E);
        } catch (Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (render): " + t);
        }
    }

    /** Cridat pel {@code RenlezaScreen}: tradueix events de ratolí a les zones clicables. */
    public static boolean click(Object mouseButtonEvent) {
        // Maps one mouse click to the first matching zone. It returns true whenever the pointer is
        // inside any zone, even one without an action for that button, so the screen sees the
        // click as handled.
        if (off) return false;
        try {
            // Un clic treu el focus del camp d'amics.
            FriendsView.unfocus();
            // x, y and button are read by reflection on the game event's accessors.
            double x = (double) mouseButtonEvent.getClass().getMethod("x").invoke(mouseButtonEvent);
            double y = (double) mouseButtonEvent.getClass().getMethod("y").invoke(mouseButtonEvent);
            int button = (int) mouseButtonEvent.getClass().getMethod("button").invoke(mouseButtonEvent);
            for (Hit hit : HITS) {
                if (x >= hit.x1 && x < hit.x2 && y >= hit.y1 && y < hit.y2) {
                    // Button 0 runs the left action and button 1 the right one; any other button
                    // finds no action.
                    Runnable action = button == 0 ? hit.left : (button == 1 ? hit.right : null);
                    if (action != null) {
                        // Capture is cleared before the action runs, so clicking a key row starts
                        // a fresh capture and any other click that has an action cancels a pending
                        // one.
                        capturing = null;
                        action.run();
                    }
                    return true;
                }
            }
        } catch (Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (click): " + t);
        }
        return false;
    }

    /** Cridat pel {@code RenlezaScreen}: captura lletres per a les tecles del menú. */
    public static boolean keyInScreen(Object keyEvent) {
        // Key priority is: friends text field, then the open picker, then a pending capture, then
        // the menu key. Returning false lets the generated keyPressed fall back to the superclass.
        if (off) return false;
        try {
            // Amb el camp d'amics actiu, les tecles van al camp.
            if (tab == 3 && FriendsView.typing()) return FriendsView.key(keyEvent);
            // While the picker is open every key is consumed. Escape closes only the picker,
            // because the generated keyPressed returns true without calling the superclass.
            if (picker != null) {
                if (Keys.isEscape(keyEvent)) {
                    picker = null;
                    return true;
                }
                String special = Keys.special(keyEvent);
                if ("BACKSPACE".equals(special)) {
                    if (!picker.filter.isEmpty())
                        picker.filter = picker.filter.substring(0, picker.filter.length() - 1);
                    // Editing the filter changes the result set, so the grid jumps back to its
                    // first row.
                    picker.scroll = 0;
                    return true;
                }
                if ("ENTER".equals(special)) {
                    List<Integer> found = matches(picker);
                    // Enter chooses the first match; with an empty filter that is position 0,
                    // which clears the assignment.
                    if (!found.isEmpty()) choose(picker, found.get(0));
                    return true;
                }
                if ("DOWN".equals(special)) {
                    // DOWN and UP move scroll without bounds here; pickerView clamps it to 0
                    // through rows - pickerRows on the next frame.
                    picker.scroll++;
                    return true;
                }
                if ("UP".equals(special)) picker.scroll = picker.scroll - 1;
                return true;
            }
            if (capturing != null) {
                if (Keys.isEscape(keyEvent)) {
                    capturing = null;
                    return true;
                }
                // A result of 0 means the key maps to no letter; capture stays pending.
                char c = Keys.letter(keyEvent);
                if (c == 0) return true;
                Wardrobe.Settings s = Wardrobe.settings();
                // When capturing the wheel key, the letter is checked against the menu key, and
                // otherwise against the wheel key, so the two bindings never end up equal.
                String otherKey = capturing.equals("wheelKey") ? s.menuKey() : s.wheelKey();
                if (String.valueOf(c).equals(otherKey)) {
                    // Les dues tecles no poden coincidir.
                    status = I18n.tr("menu.keyTaken");
                    capturing = null;
                    return true;
                }
                // Settings arguments are hideOthers, maxDistance, autoCamera, wheelKey and menuKey
                // in that order; only the captured binding is replaced.
                Wardrobe.setSettings(capturing.equals("wheelKey")
                        ? new Wardrobe.Settings(s.hideOthers(), s.maxDistance(), s.autoCamera(), String.valueOf(c), s.menuKey())
                        : new Wardrobe.Settings(s.hideOthers(), s.maxDistance(), s.autoCamera(), s.wheelKey(), String.valueOf(c)));
                capturing = null;
                return true;
            }
            // The menu key closes the screen only when no field, picker or capture claimed the key
            // first.
            if (Keys.is(keyEvent, Wardrobe.settings().menuKey())) {
                close();
                return true;
            }
        } catch (Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (key): " + t);
        }
        return false;
    }

    /** Cridat pel {@code RenlezaScreen} en tancar-se. */
    public static void closed() {
        // Run from the generated screen's removed() after the superclass version. It drops the
        // picker and capture state and calls Previews.releaseAll(), so the next open starts on the
        // same tab with a fresh picker.
        capturing = null;
        picker = null;
        FriendsView.reset();
        Previews.releaseAll();
        Log.log("menú TANCAT");
    }

    private static void close() throws Exception {
        Mc.setScreen(null);
    }

    // -------------------------------------------------------------------------------------
    // Pestanya Cosmètics
    // -------------------------------------------------------------------------------------

    private static void cosmeticsTab(Object graphics, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        // One row per entry of Wardrobe.SLOTS: the translated label in a 56-pixel column, then a
        // button naming the equipped item. Left click opens the picker for that slot and right
        // click unequips it.
        for (int i = 0; i < Wardrobe.SLOTS.length; i++) {
            final int slotIndex = i;
            int rowY = y + i * (ROW + GAP);
            Mc.text(graphics, slotName(i), x, rowY + 3, 0xFFD0D8E0);
            String equipped = Wardrobe.equippedCosmetic(i);
            button(graphics, x + 56, rowY, w - 56, ROW, nameOf(equipped), equipped != null,
                    mouseX, mouseY,
                    // Botó esquerre: obre el selector. Dret: llevar la peça.
                    () -> openPicker(false, slotIndex, slotName(slotIndex)),
                    () -> Wardrobe.setCosmetic(Wardrobe.SLOTS[slotIndex], null));
        }
        // Si el catàleg no té cap cosmètic, ho diu.
        boolean any = false;
        // Stops at the first catalog item of kind "cosmetic"; the note is drawn only if there is
        // none.
        for (Wardrobe.Item item : catalog) {
            if (item.kind().equals("cosmetic")) {
                any = true;
                break;
            }
        }
        if (!any) {
            // Placed under five rows, one for each entry of SLOT_KEYS.
            int noteY = y + (ROW + GAP) * 5 + 4;
            Mc.text(graphics, I18n.tr("menu.noCosmetics"), x, noteY, 0xFF8B949E);
        }
    }

    // -------------------------------------------------------------------------------------
    // Pestanya Emotes
    // -------------------------------------------------------------------------------------

    private static void emotesTab(Object graphics, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        // Eight emote sectors, labelled 1 to 8; left click opens the emote picker for the sector
        // and right click clears it.
        for (int sector = 0; sector < 8; sector++) {
            final int sectorIndex = sector;
            int rowY = y + sector * (ROW + GAP);
            Mc.text(graphics, String.valueOf(sector + 1), x, rowY + 3, 0xFFD0D8E0);
            String assigned = Wardrobe.equippedEmote(sector);
            Emotes.Emote real = Emotes.get(sector);
            // Deixem lloc al "reproduir" per als sectors que sí tenen animació real.
            int playW = real != null ? 16 : 0;
            button(graphics, x + 12, rowY, w - 12 - playW - (playW > 0 ? GAP : 0), ROW,
                    nameOf(assigned), assigned != null,
                    mouseX, mouseY,
                    () -> openPicker(true, sectorIndex, I18n.tr("menu.sector", sectorIndex + 1)),
                    () -> Wardrobe.setEmote(sectorIndex, null));
            if (real != null) {
                // The play button sits flush with the right edge of the column and passes false to
                // EmoteModule.play.
                button(graphics, x + w - playW, rowY, playW, ROW, ">", false, mouseX, mouseY,
                        () -> EmoteModule.play(real, false), null);
            }
        }
    }

    // -------------------------------------------------------------------------------------
    // Pestanya Ajustos
    // -------------------------------------------------------------------------------------

    private static void settingsTab(Object graphics, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        // Rows 0 to 4 are hide-others, distance, auto-camera, wheel key and menu key. Each action
        // builds a new Settings from the snapshot s, which is safe because the menu is repainted,
        // and s read again, every frame.
        Wardrobe.Settings s = Wardrobe.settings();
        int row = 0;
        row(graphics, x, y, w, row++, I18n.tr("menu.hideOthers"), I18n.tr(s.hideOthers() ? "menu.yes" : "menu.no"),
                mouseX, mouseY, () -> Wardrobe.setSettings(new Wardrobe.Settings(
                        !s.hideOthers(), s.maxDistance(), s.autoCamera(), s.wheelKey(), s.menuKey())));
        // The distance row is drawn here instead of through row: "-" at x + w - 70, the value at x
        // + w - 50 and "+" at x + w - 16.
        int rowY = y + row++ * (ROW + GAP);
        Mc.text(graphics, I18n.tr("menu.maxDistance"), x, rowY + 3, 0xFFD0D8E0);
        button(graphics, x + w - 70, rowY, 16, ROW, "-", false, mouseX, mouseY,
                () -> Wardrobe.setSettings(withDistance(s, s.maxDistance() - 8)), null);
        Mc.text(graphics, s.maxDistance() + " m", x + w - 50, rowY + 3, 0xFFFFFFFF);
        button(graphics, x + w - 16, rowY, 16, ROW, "+", false, mouseX, mouseY,
                () -> Wardrobe.setSettings(withDistance(s, s.maxDistance() + 8)), null);

        row(graphics, x, y, w, row++, I18n.tr("menu.autoCamera"), I18n.tr(s.autoCamera() ? "menu.yes" : "menu.no"),
                mouseX, mouseY, () -> Wardrobe.setSettings(new Wardrobe.Settings(
                        s.hideOthers(), s.maxDistance(), !s.autoCamera(), s.wheelKey(), s.menuKey())));
        // Clicking a key row sets capturing; its value then shows "?" until keyInScreen stores a
        // letter or cancels.
        row(graphics, x, y, w, row++, I18n.tr("menu.wheelKey"),
                capturing != null && capturing.equals("wheelKey") ? "?" : s.wheelKey(), mouseX, mouseY,
                () -> capturing = "wheelKey");
        row(graphics, x, y, w, row, I18n.tr("menu.menuKey"),
                capturing != null && capturing.equals("menuKey") ? "?" : s.menuKey(), mouseX, mouseY,
                () -> capturing = "menuKey");
    }

    private static Wardrobe.Settings withDistance(Wardrobe.Settings s, int distance) {
        // Keeps the distance within 8 to 128; steps are 8, so "+" at 128 asks for 136 and stays at
        // 128, while "-" at 8 asks for 0 and stays at 8.
        int clamped = Math.max(8, Math.min(128, distance));
        return new Wardrobe.Settings(s.hideOthers(), clamped, s.autoCamera(), s.wheelKey(), s.menuKey());
    }

    // -------------------------------------------------------------------------------------
    // Selector de substitució amb miniatures
    // -------------------------------------------------------------------------------------

    /** Canvia el missatge d'estat de la capçalera. */
    static void setStatus(String message) {
        // A null message is stored as the empty string, so the header never renders null.
        status = message == null ? "" : message;
    }

    private static void openPicker(boolean emote, int target, String title) {
        // Builds the option lists that replace any open picker, starting with an empty filter and
        // scroll 0.
        Picker picker = new Picker(emote, target, title);
        // Sempre hi ha l'opció "Cap" (treure l'assignació).
        picker.ids.add(null);
        picker.names.add(I18n.tr("menu.none"));
        picker.items.add(null);
        for (Wardrobe.Item item : catalog) {
            // An emote picker lists every catalog item of kind "emote"; a cosmetic picker lists
            // only cosmetics whose slot equals Wardrobe.SLOTS[target].
            boolean match = emote ? item.kind().equals("emote")
                    : item.kind().equals("cosmetic") && Wardrobe.SLOTS[target].equals(item.slot());
            if (match) {
                picker.ids.add(item.id());
                picker.names.add(item.name());
                picker.items.add(item);
            }
        }
        MenuModule.picker = picker;
    }

    /** Les posicions (a {@code ids}) que coincideixen amb la cerca actual. */
    private static List<Integer> matches(Picker picker) {
        // Case-insensitive substring match using the root locale, so a filter of "Hat" matches
        // "Top Hat". The result holds positions into ids, in list order.
        List<Integer> out = new ArrayList<>();
        String needle = picker.filter.toLowerCase(Locale.ROOT);
        for (int i = 0; i < picker.ids.size(); i++) {
            // La posició 0 (Cap) només es veu quan no hi ha cerca.
            if (i == 0 ? needle.isEmpty() : picker.names.get(i).toLowerCase(Locale.ROOT).contains(needle)) out.add(i);
        }
        return out;
    }

    private static void choose(Picker picker, int position) {
        // Position 0 yields a null id, which clears the slot or sector. Choosing always closes the
        // picker.
        String id = picker.ids.get(position);
        if (picker.emote) {
            Wardrobe.setEmote(picker.target, id);
        } else {
            Wardrobe.setCosmetic(Wardrobe.SLOTS[picker.target], id);
        }
        MenuModule.picker = null;
    }

    /** Pinta el selector: barra de cerca i graella de miniatures amb scroll. */
    private static void pickerView(Object graphics, int x, int y, int w, int h,
                                   int mouseX, int mouseY) throws Exception {
        // Draws the title, a Back button, the search bar, the visible slice of matching cards, an
        // optional scrollbar and a result count. It also stores the grid layout for scroll.
        Picker picker = MenuModule.picker;

        // Capçalera: qui selecciona i una drecera per tornar.
        Mc.text(graphics, picker.title, x, y + 3, 0xFFFFD27F);
        button(graphics, x + w - 44, y, 44, ROW, I18n.tr("menu.back"), false, mouseX, mouseY,
                () -> MenuModule.picker = null, null);

        // Barra de cerca.
        int searchY = y + ROW + GAP;
        Mc.fill(graphics, x, searchY, x + w, searchY + ROW, 0xFF0D1117);
        // The caret blinks every 500 ms, shown only while the filter is non-empty.
        boolean caret = (System.currentTimeMillis() / 500) % 2 == 0;
        String shown = picker.filter.isEmpty() ? I18n.tr("menu.search")
                : picker.filter + (caret ? "_" : "");
        Mc.text(graphics, shown, x + 4, searchY + 3,
                picker.filter.isEmpty() ? 0xFF6E7681 : 0xFFFFFFFF);

        // Graella de miniatures.
        List<Integer> found = matches(picker);
        // Stored so that scroll can clamp without recomputing matches.
        pickerMatches = found.size();
        int gridY = searchY + ROW + GAP;
        // The grid gets what is left after the title and search rows (gridY - y = 32) and 12
        // pixels kept for the result line.
        int gridH = h - (gridY - y) - 12;
        // La primera passada mida quantes files hi caben; si els resultats no hi caben, hi
        // fiquem una barra de scroll a la dreta i recalculem les columnes amb l'espai que queda.
        int cardH = CARD_H + CARD_GAP;
        // Worked case: w 246 and gridH 133 fit (133 + 4) / 70 = 1 row and (246 + 4) / 62 = 4
        // columns. Ten matches need 3 rows, so a bar is added, columns fall to 244 / 62 = 3 and
        // rows rise to 4.
        pickerRows = Math.max(1, (gridH + CARD_GAP) / cardH);
        pickerCols = Math.max(1, (w + CARD_GAP) / (CARD_W + CARD_GAP));
        int rows = (found.size() + pickerCols - 1) / pickerCols;
        boolean scrollable = false;
        if (rows > pickerRows) {
            scrollable = true;
            pickerCols = Math.max(1, (w - 6 + CARD_GAP) / (CARD_W + CARD_GAP));
            rows = (found.size() + pickerCols - 1) / pickerCols;
        }
        // Clamps scroll to 0 through rows - pickerRows, which also repairs values pushed out of
        // range by the arrow keys or by a shrinking result set.
        picker.scroll = Math.max(0, Math.min(picker.scroll, Math.max(0, rows - pickerRows)));
        int first = picker.scroll;
        String equipped = picker.emote ? Wardrobe.equippedEmote(picker.target)
                : Wardrobe.equippedCosmetic(picker.target);

        for (int row = 0; row < pickerRows; row++) {
            for (int col = 0; col < pickerCols; col++) {
                // Card index in found is (first + row) * pickerCols + col; once it passes the end,
                // the break leaves the current row and every later row breaks at once.
                int index = (first + row) * pickerCols + col;
                if (index >= found.size()) break;
                int position = found.get(index);
                card(graphics, x + col * (CARD_W + CARD_GAP), gridY + row * cardH,
                        picker, position, Objects.equals(picker.ids.get(position), equipped),
                        mouseX, mouseY);
            }
        }

        if (found.isEmpty()) {
            Mc.text(graphics, I18n.tr("menu.noResults"), x + 4, gridY + 3, 0xFF8B949E);
        }

        if (scrollable) {
            // Bar height matches the visible rows. With 1 visible row out of 4 and first = 3: barH
            // = 66, thumbH = max(8, 66 / 4) = 16, thumbY = gridY + 50 * 3 / 3 = gridY + 50.
            int barH = pickerRows * cardH - CARD_GAP;
            int thumbH = Math.max(8, barH * pickerRows / rows);
            int thumbY = gridY + (barH - thumbH) * first / Math.max(1, rows - pickerRows);
            Mc.fill(graphics, x + w - 4, gridY, x + w, gridY + barH, 0xFF161B22);
            Mc.fill(graphics, x + w - 4, thumbY, x + w, thumbY + thumbH, 0xFF8B949E);
        }

        Mc.text(graphics, I18n.tr("menu.results", found.size()), x, y + h - 10, 0xFF8B949E);
    }

    /** Una carta: miniatura + nom + peça, amb la seleccionada marcada. */
    private static void card(Object graphics, int x, int y, Picker picker, int position,
                             boolean selected, int mouseX, int mouseY) throws Exception {
        // A card uses the same colours as button: the equipped option is blue with a red left
        // stripe, hovered cards are lighter.
        int bg = selected ? 0xFF2F5D8A
                : (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H ? 0xFF3A4452 : 0xFF262D38);
        Mc.fill(graphics, x, y, x + CARD_W, y + CARD_H, bg);
        if (selected) Mc.fill(graphics, x, y, x + 2, y + CARD_H, 0xFFC0392B);

        // Miniatura.
        int tileSize = 48;
        // Centres the 48-pixel thumbnail: (58 - 48) / 2 = 5 pixels from each side.
        int tileX = x + (CARD_W - tileSize) / 2;
        int tileY = y + 5;
        Mc.fill(graphics, tileX, tileY, tileX + tileSize, tileY + tileSize, 0xFF0D1117);

        Wardrobe.Item item = picker.items.get(position);
        // The "none" option has no item and no texture. Without a texture the tile shows "×" for
        // none, the list position for emotes and "?" for cosmetics.
        Object texture = item != null ? Previews.texture(item.id(), item.preview()) : null;
        if (texture != null) {
            Mc.blit(graphics, texture, tileX, tileY, tileX + tileSize, tileY + tileSize);
        } else {
            String tag = item == null ? "×" : picker.emote ? String.valueOf(position) : "?";
            Mc.text(graphics, tag, tileX + (tileSize - Mc.textWidth(tag)) / 2,
                    tileY + tileSize / 2 - 4, 0xFF6E7681);
        }

        // Nom (retallat si no hi cap) i a baix la peça.
        String name = clip(picker.names.get(position), CARD_W - 6);
        Mc.text(graphics, name, x + (CARD_W - Mc.textWidth(name)) / 2, y + CARD_H - 19, 0xFFFFFFFF);
        // The bottom line reads "emote" or the slot name, and is empty for the "none" option.
        String part = item == null ? "" : (picker.emote ? I18n.tr("menu.emote") : slotName(picker.target));
        Mc.text(graphics, part, x + (CARD_W - Mc.textWidth(part)) / 2, y + CARD_H - 10, 0xFF8B949E);

        // Cards register only a left action, so a right click on a card is consumed but does
        // nothing.
        HITS.add(new Hit(x, y, x + CARD_W, y + CARD_H, () -> choose(picker, position), null));
    }

    /** Cridat pel {@code RenlezaScreen}: la roda del ratolí pagina la graella del selector. */
    public static boolean scroll(double amount) {
        // Without a picker the wheel goes to the friends view, and only on tab 3.
        if (off) return false;
        if (picker == null) return tab == 3 && FriendsView.scroll(amount);
        int rows = (pickerMatches + pickerCols - 1) / pickerCols;
        // A positive amount moves one row up and a negative one moves one row down, whatever its
        // size. Bounds use the column and row counts of the last painted frame.
        picker.scroll = Math.max(0, Math.min(picker.scroll - (int) Math.signum(amount),
                Math.max(0, rows - pickerRows)));
        return true;
    }

    /** Cridat pel {@code RenlezaScreen}: els codepoints Unicode van a la cerca del selector o a amics. */
    public static boolean charTyped(Object event) {
        // Only the picker search or the friends tab take typed characters; elsewhere they are left
        // to the screen.
        if (off || (picker == null && tab != 3)) return false;
        try {
            int codepoint = (int) event.getClass().getMethod("codepoint").invoke(event);
            if (picker == null) return FriendsView.charTyped(codepoint);
            // Control codepoints below 32 and DEL are consumed without being added.
            if (codepoint < 32 || codepoint == 127) return true;
            // The cap counts UTF-16 units, so a supplementary codepoint added at length 23 ends at
            // 25.
            if (picker.filter.length() >= 24) return true;
            picker.filter += new String(Character.toChars(codepoint));
            picker.scroll = 0;
            return true;
        } catch (Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (charTyped): " + t);
            return false;
        }
    }

    // -------------------------------------------------------------------------------------
    // Primitives de dibuix
    // -------------------------------------------------------------------------------------

    /** Una fila de la pestanya de settings: etiqueta a l'esquerra, valor a la dreta. */
    private static void row(Object graphics, int x, int y, int w, int row, String label, String value,
                            int mouseX, int mouseY, Runnable action) throws Exception {
        // Same row stepping as the tabs: the label on the left and a 40-pixel value button flush
        // with the right edge.
        int rowY = y + row * (ROW + GAP);
        Mc.text(graphics, label, x, rowY + 3, 0xFFD0D8E0);
        button(graphics, x + w - 40, rowY, 40, ROW, value, false, mouseX, mouseY, action, null);
    }

    /** Un botó rectangular amb etiqueta centrada. Pinta i registra la seva zona clicable. */
    private static void button(Object graphics, int x, int y, int w, int h, String label, boolean active,
                               int mouseX, int mouseY, Runnable left, Runnable right) throws Exception {
        // The hover test is inclusive at the left and top edges and exclusive at the right and
        // bottom, the same test click uses.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? 0xFF2F5D8A : (hovered ? 0xFF3A4452 : 0xFF262D38);
        Mc.fill(graphics, x, y, x + w, y + h, bg);
        if (active) Mc.fill(graphics, x, y, x + 2, y + h, 0xFFC0392B);
        String shown = clip(label, w - 6);
        Mc.text(graphics, shown, x + (w - Mc.textWidth(shown)) / 2, y + 3, 0xFFFFFFFF);
        // The zone is registered even when both actions are null, so such a button still consumes
        // clicks over it.
        HITS.add(new Hit(x, y, x + w, y + h, left, right));
    }

    /** Retalla amb punts suspensius els textos massa amples. */
    private static String clip(String text, int maxWidth) {
        // Trims one character at a time until the text plus "…" fits or one character is left, so
        // very narrow widths can still return something wider than maxWidth.
        if (Mc.textWidth(text) <= maxWidth) return text;
        String out = text;
        while (out.length() > 1 && Mc.textWidth(out + "…") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "…";
    }

    /** El nom llegible d'un id, o el mateix id si no és al catàleg. */
    private static String nameOf(String id) {
        // Null shows a dash. Otherwise a linear scan of the catalog, falling back to the raw id
        // when no item has it.
        if (id == null) return "—";
        for (Wardrobe.Item item : catalog) {
            if (item.id().equals(id)) return item.name();
        }
        return id;
    }

    /** L'element {@code step} posicions després de {@code current} a la llista, circularment. */
    private static String cycle(List<String> values, String current, int step) {
        int index = values.indexOf(current);
        return values.get(Math.floorMod((index < 0 ? 0 : index) + step, values.size()));
    }

    // -------------------------------------------------------------------------------------
    // Classe de la Screen, definida en runtime
    // -------------------------------------------------------------------------------------

    private static Class<?> defineScreenClass() throws Exception {
        // The generated class lives in the game's screens package and overrides methods by name
        // and descriptor, so these names must match the game's classes exactly for the overrides
        // to take effect.
        ClassDesc self = ClassDesc.of("net.minecraft.client.gui.screens.RenlezaScreen");
        ClassDesc superCls = ClassDesc.of("net.minecraft.client.gui.screens.Screen");
        ClassDesc component = ClassDesc.of("net.minecraft.network.chat.Component");
        ClassDesc graphicsCls = ClassDesc.of("net.minecraft.client.gui.GuiGraphicsExtractor");
        ClassDesc mouseEvent = ClassDesc.of("net.minecraft.client.input.MouseButtonEvent");
        ClassDesc keyEvent = ClassDesc.of("net.minecraft.client.input.KeyEvent");
        ClassDesc module = ClassDesc.of("net.renleza.cosmetics.module.MenuModule");
        ClassDesc obj = CD_Object;
        ClassDesc vd = CD_void;
        ClassDesc bool = CD_boolean;
        ClassDesc i = CD_int;

        // In each body slot 0 is the screen itself, followed by the parameters; a double takes two
        // slots, so mouseScrolled's fourth double sits at slot 1 + 2 * 3 = 7 and is the only value
        // passed on.
        byte[] bytes = ClassFile.of().build(self, c -> {
            c.withFlags(ACC_PUBLIC | ACC_FINAL);
            c.withSuperclass(superCls);

            // The constructor only passes its Component title to the superclass constructor.
            c.withMethodBody(INIT_NAME, MethodTypeDesc.of(vd, component), ACC_PUBLIC, code ->
                    code.aload(0).aload(1)
                            .invokespecial(superCls, INIT_NAME, MethodTypeDesc.of(vd, component))
                            .return_());

            // Forwards graphics and the mouse position to render; the trailing float is dropped.
            c.withMethodBody("extractRenderState", MethodTypeDesc.of(vd, graphicsCls, i, i, ConstantDescs.CD_float),
                    ACC_PUBLIC, code -> code
                            .aload(1).iload(2).iload(3)
                            .invokestatic(module, "render", MethodTypeDesc.of(vd, obj, i, i))
                            .return_());

            // The boolean second parameter is dropped; click's result becomes the return value.
            c.withMethodBody("mouseClicked", MethodTypeDesc.of(bool, mouseEvent, bool), ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(module, "click", MethodTypeDesc.of(bool, obj))
                    .ireturn());

            // If keyInScreen returns true the key is consumed; otherwise the superclass keyPressed
            // handles it and its result is returned.
            c.withMethodBody("keyPressed", MethodTypeDesc.of(bool, keyEvent), ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(module, "keyInScreen", MethodTypeDesc.of(bool, obj))
                    .ifThenElse(
                            tb -> tb.iconst_1().ireturn(),
                            eb -> eb.aload(0).aload(1)
                                    .invokespecial(superCls, "keyPressed", MethodTypeDesc.of(bool, keyEvent))
                                    .ireturn()));

            // La cerca del selector necessita els caràcters Unicode reals, no només les tecles.
            ClassDesc charEvent = ClassDesc.of("net.minecraft.client.input.CharacterEvent");
            // Passes the character event to charTyped so the picker search gets real Unicode
            // codepoints.
            c.withMethodBody("charTyped", MethodTypeDesc.of(bool, charEvent), ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(module, "charTyped", MethodTypeDesc.of(bool, obj))
                    .ireturn());

            // La roda del ratolí: es passa el desplaçament vertical (l'últim paràmetre).
            c.withMethodBody("mouseScrolled",
                    MethodTypeDesc.of(bool, ConstantDescs.CD_double, ConstantDescs.CD_double,
                            ConstantDescs.CD_double, ConstantDescs.CD_double), ACC_PUBLIC, code -> code
                    .dload(7)
                    .invokestatic(module, "scroll", MethodTypeDesc.of(bool, ConstantDescs.CD_double))
                    .ireturn());

            // Returning false marks the menu as a screen that does not pause the game.
            c.withMethodBody("isPauseScreen", MethodTypeDesc.of(bool), ACC_PUBLIC, code ->
                    code.iconst_0().ireturn());

            // The superclass removed() runs first, then closed() drops the picker and capture
            // state.
            c.withMethodBody("removed", MethodTypeDesc.of(vd), ACC_PUBLIC, code ->
                    code.aload(0).invokespecial(superCls, "removed", MethodTypeDesc.of(vd))
                            .invokestatic(module, "closed", MethodTypeDesc.of(vd))
                            .return_());
        });
        // The bytes are handed to Game.define together with the Screen class name.
        return Game.define(bytes, "net.minecraft.client.gui.screens.Screen");
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MenuModule() {}
}
