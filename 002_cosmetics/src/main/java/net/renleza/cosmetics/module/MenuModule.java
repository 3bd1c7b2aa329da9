package net.renleza.cosmetics.module;

import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Keys;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;

/**
 * The cosmetics menu: a centered panel over a dimmed screen, a row of tabs along the top and a
 * preview of the player on the left.
 *
 * <p>The screen is a class generated at runtime over {@code Screen} that forwards its input and
 * rendering here; {@code isPauseScreen()} false keeps the singleplayer world ticking behind it.
 */
public final class MenuModule {

    /** One clickable rectangle, in scaled gui coordinates. Built while drawing; consumed by clicks. */
    private record Hit(int x1, int y1, int x2, int y2, Runnable left, Runnable right) {}

    private static final List<Hit> HITS = new ArrayList<>();
    private static final String[] TABS = {"Cosmètics", "Emotes", "Ajustos"};
    private static final String[] SLOT_NAMES = {"Cap", "Cara", "Esquena", "Cos", "Peus"};
    private static final int ROW = 13;
    private static final int GAP = 3;
    private static final int ACTION_PRESS = 1;

    private static boolean off;
    private static int previewFailures;
    /** Screen class generated on the first open. */
    private static Class<?> screenClass;

    private static List<Wardrobe.Item> catalog = List.of();
    private static int tab;
    /** "wheelKey"/"menuKey" while a setting is waiting for a key, or null. */
    private static String capturing;
    private static String status = "";

    /** The open picker, or null. */
    private static Picker picker;

    /** One picker list: slot choices or emotes, as ids + labels (index 0 is always the empty item). */
    private static final class Picker {
        final boolean emote;
        final int target;
        final String title;
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final List<Wardrobe.Item> items = new ArrayList<>();
        String filter = "";
        int scroll;

        Picker(boolean emote, int target, String title) {
            this.emote = emote;
            this.target = target;
            this.title = title;
        }
    }

    /** The last picker frame, so wheel scrolling knows how far it can go. */
    private static int pickerCols = 1;
    private static int pickerRows = 3;
    private static int pickerMatches;
    private static final int CARD_W = 58;
    private static final int CARD_H = 66;
    private static final int CARD_GAP = 4;

    private MenuModule() {}

    /**
     * Only action 1 can open the menu, so any other action value is ignored.
     */
    public static boolean key(Object keyEvent, int action) {
        if(off || Switches.off("menu") || !Wardrobe.active()
                || action != ACTION_PRESS) return false;
        try {
            if(!Keys.is(keyEvent, Wardrobe.settings().menuKey())) return false;
            // Not while another screen is up, not while there is no local player.
            if(!Mc.resolved() || Mc.screen() != null || Mc.localPlayer() == null) return false;
            open();
            return true;
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (key): " + t);
            return false;
        }
    }

    /** Opens the menu for an in-game smoke test, with the same safety net as the real key path. */
    static void openForTest() {
        try {
            if(Mc.localPlayer() == null) return;
            open();
            // Optionally opens the first slot's picker as well.
            if(Boolean.getBoolean("renleza.menu.picker")) openPicker(false, 0, SLOT_NAMES[0]);
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (open): " + t);
        }
    }

    static void closeForTest() {
        try {
            close();
        } catch(Throwable t) {
            Log.log("tancant menú: " + t);
        }
    }

    private static void open() throws Exception {
        // The screen class is defined once and reused by later opens.
        if(screenClass == null) screenClass = defineScreenClass();
        // The catalog is taken again on every open. Pickers and names use this copy until the next
        // open.
        catalog = Wardrobe.catalog();
        capturing = null;
        status = "";
        // The generated screen has a single (Component) constructor.
        Mc.setScreen(screenClass.getConstructor(Class.forName("net.minecraft.network.chat.Component", false, Game.loader()))
                .newInstance(Mc.textComponent("RenleZa")));
        Log.log("menú OBERT (" + catalog.size() + " elements al catàleg)");
    }

    /** Draws the whole menu. Public only because the generated screen calls it. */
    public static void render(Object gx, int mouseX, int mouseY) {
        if(off) return;
        try {
            // HITS is rebuilt on every frame, so a click always tests the rectangles of the last
            // frame drawn.
            HITS.clear();
            Previews.newFrame();

            int sw = Mc.scaledWidth();
            int sh = Mc.scaledHeight();
            // A centered panel of at most 380x224 over a dimmed screen.
            int panelW = Math.min(sw - 12, 380);
            int panelH = Math.min(sh - 12, 224);
            int px = (sw - panelW) / 2;
            int py = (sh - panelH) / 2;
            Mc.fill(gx, 0, 0, sw, sh, 0x99000000);
            Mc.fill(gx, px, py, px + panelW, py + panelH, 0xF0161B22);
            Mc.fill(gx, px, py, px + panelW, py + 2, 0xFFC0392B);

            // Header: title and status line, then the tab row.
            Mc.text(gx, "RenleZa · Armari", px + 8, py + 7, 0xFFFFFFFF);
            String note = capturing != null ? "Prem una lletra (Esc cancel·la)" : status;
            Mc.text(gx, note, px + panelW - 8 - Mc.textWidth(note), py + 7, 0xFFFFD27F);

            int tabW = 62;
            int tabsY = py + 20;
            for(int i = 0; i < TABS.length; i++) {
                final int index = i;
                button(gx, px + 8 + i * (tabW + GAP), tabsY, tabW, ROW, TABS[i], tab == i, mouseX, mouseY,
                        () -> { tab = index; capturing = null; picker = null; }, null);
            }

            int top = tabsY + 19;
            // Player preview on the left, under the tabs.
            int previewW = 108;
            int previewL = px + 8;
            int previewR = previewL + previewW;
            int previewB = py + panelH - 8;
            Mc.fill(gx, previewL, top, previewR, previewB, 0xFF0D1117);
            // After five failed preview draws the 3D preview is dropped for the rest of the
            // session, and a text takes its place.
            if(previewFailures < 5) {
                try {
                    Mc.drawEntity(gx, previewL, top, previewR, previewB, (int) ((previewB - top) * 0.42),
                            mouseX, mouseY, Mc.localPlayer());
                } catch(Throwable t) {
                    previewFailures++;
                    // Log the exception, its cause, and the stack of the cause down to the first own frame.
                    Throwable from = t.getCause() != null ? t.getCause() : t;
                    Log.log("PREVISUALITZACIÓ 3D DESACTIVADA: " + t
                            + (t.getCause() != null ? " ← " + t.getCause() : ""));
                    for(StackTraceElement el : from.getStackTrace()) {
                        Log.log("    at " + el);
                        // The trace stops at the first net.renleza frame, so only the game-side
                        // frames and one own frame are logged.
                        if(el.getClassName().startsWith("net.renleza")) break;
                    }
                }
            } else {
                Mc.text(gx, "Sense previsualització", previewL + 6, top + 6, 0xFF8B949E);
            }

            int listX = previewR + 10;
            int listW = px + panelW - 8 - listX;
            int listTop = top;

            // An open picker replaces the tab content.
            if(picker != null) {
                // The picker gets the whole height from listTop down to 8 px above the panel's
                // bottom edge.
                pickerView(gx, listX, listTop, listW, py + panelH - 8 - listTop, mouseX, mouseY);
                // Returning early also skips the footer hint, because the picker draws its own.
                return;
            }

            switch(tab) {
                case 0 -> cosmeticsTab(gx, listX, listTop, listW, mouseX, mouseY);
                case 1 -> emotesTab(gx, listX, listTop, listW, mouseX, mouseY);
                default -> settingsTab(gx, listX, listTop, listW, mouseX, mouseY);
            }

            Mc.text(gx, tab == 2 ? "Els canvis es desen al moment" : "Clic: triar · clic dret: treure",
                    listX, py + panelH - 14, 0xFF8B949E);
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (render): " + t);
        }
    }

    /** Mouse input. Left click acts, right click clears. */
    public static boolean click(Object mouseEvent) {
        if(off) return false;
        try {
            double mx = (Double) mouseEvent.getClass().getMethod("x").invoke(mouseEvent);
            double my = (Double) mouseEvent.getClass().getMethod("y").invoke(mouseEvent);
            int button = (Integer) mouseEvent.getClass().getMethod("button").invoke(mouseEvent);
            // The first registered widget under the pointer takes the click.
            for(Hit h : HITS) {
                if(mx >= h.x1 && mx < h.x2 && my >= h.y1 && my < h.y2) {
                    Runnable action = button == 0 ? h.left : (button == 1 ? h.right : null);
                    // Any click on a widget cancels a pending key capture before the action runs.
                    // The capture buttons set it again inside their own action.
                    if(action != null) { capturing = null; action.run(); }
                    return true;
                }
            }
            return false;
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (click): " + t);
            return false;
        }
    }

    /** Key input. Returns true when the menu consumed it. */
    public static boolean keyInScreen(Object keyEvent) {
        if(off) return false;
        try {
            // The picker swallows the keyboard before anything else - including the menu's own key -
            // so that typing a letter searches for it instead of closing the menu.
            if(picker != null) {
                if(Keys.isEscape(keyEvent)) { picker = null; return true; }
                String special = Keys.special(keyEvent);
                if("BACKSPACE".equals(special)) {
                    if(!picker.filter.isEmpty())
                        picker.filter = picker.filter.substring(0, picker.filter.length() - 1);
                    picker.scroll = 0;
                    return true;
                }
                if("ENTER".equals(special)) {
                    // With an empty filter the first match is index 0, the empty entry, so Enter
                    // on an empty search clears the slot or sector.
                    List<Integer> hits = matches(picker);
                    if(!hits.isEmpty()) choose(picker, hits.get(0));
                    return true;
                }
                // UP and DOWN leave scroll unclamped here. The next pickerView pulls it back into
                // 0..total-pickerRows.
                if("DOWN".equals(special)) { picker.scroll++; return true; }
                if("UP".equals(special)) { picker.scroll--; return true; }
                return true; // everything else is text input (charTyped)
            }
            // While a hotkey is waiting for a key, every key belongs to it; Esc cancels the capture.
            if(capturing != null) {
                if(Keys.isEscape(keyEvent)) { capturing = null; return true; }
                char c = Keys.letter(keyEvent);
                // Keys.letter returns 0 for keys that cannot be bound. Those keys leave the
                // capture running.
                if(c == 0) return true; // not a bindable key; keep waiting
                Wardrobe.Settings s = Wardrobe.settings();
                // The same letter cannot drive both actions; refuse it.
                String other = capturing.equals("wheelKey") ? s.menuKey() : s.wheelKey();
                // Binding the letter the other action already uses would leave one key for two
                // actions. Such a letter is refused and the capture ends.
                if(String.valueOf(c).equals(other)) {
                    status = "Ja la fa servir l'altra acció";
                    capturing = null;
                    return true;
                }
                // Settings is rebuilt with every other field copied from s. Only the captured key
                // changes.
                Wardrobe.setSettings(capturing.equals("wheelKey")
                        ? new Wardrobe.Settings(s.hideOthers(), s.maxDistance(), s.autoCamera(),
                                String.valueOf(c), s.menuKey())
                        : new Wardrobe.Settings(s.hideOthers(), s.maxDistance(), s.autoCamera(),
                                s.wheelKey(), String.valueOf(c)));
                capturing = null;
                return true;
            }
            // The menu's own key closes it; anything else falls through to the vanilla screen.
            if(!Keys.is(keyEvent, Wardrobe.settings().menuKey())) return false;
            close();
            return true;
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (key): " + t);
            return false;
        }
    }

    public static void closed() {
        capturing = null;
        picker = null;
        // Release the preview textures once the menu is gone.
        Previews.releaseAll();
        Log.log("menú TANCAT");
    }

    private static void close() throws Exception {
        Mc.setScreen(null);
    }

    // ---- tabs ---------------------------------------------------------------

    private static void cosmeticsTab(Object gx, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        // SLOT_NAMES is indexed by slot, so Wardrobe.SLOTS must not be longer than SLOT_NAMES.
        for(int i = 0; i < Wardrobe.SLOTS.length; i++) {
            final int slot = i;
            int rowY = y + i * 16;
            Mc.text(gx, SLOT_NAMES[i], x, rowY + 3, 0xFFD0D8E0);
            String current = Wardrobe.equippedCosmetic(i);
            // Left click opens the slot's picker, right click clears the slot.
            button(gx, x + 56, rowY, w - 56, ROW, nameOf(current), current != null, mouseX, mouseY,
                    () -> openPicker(false, slot, SLOT_NAMES[slot]),
                    () -> Wardrobe.setCosmetic(Wardrobe.SLOTS[slot], null));
        }
        // Say so when the catalog has no cosmetics at all.
        boolean any = catalog.stream().anyMatch(it -> it.kind().equals("cosmetic"));
        // 80 is 5 rows of 16, which puts the note just below the five slot rows.
        if(!any) Mc.text(gx, "Cap cosmètic disponible encara", x, y + 80 + 4, 0xFF8B949E);
    }

    /** One wheel sector per row. Right click clears that sector's emote. */
    private static void emotesTab(Object gx, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        for(int i = 0; i < 8; i++) {
            final int sector = i;
            int rowY = y + i * 16;
            Mc.text(gx, String.valueOf(i + 1), x, rowY + 3, 0xFFD0D8E0);
            String id = Wardrobe.equippedEmote(i);
            Emotes.Emote equipped = Emotes.get(i);
            // The play button is 16 wide plus a 3 px gap. The name button shrinks by 19 when a
            // sector has an emote.
            int playW = equipped != null ? 16 : 0;
            button(gx, x + 12, rowY, w - 12 - playW - (playW > 0 ? GAP : 0), ROW, nameOf(id), id != null,
                    mouseX, mouseY,
                    () -> openPicker(true, sector, "Sector " + (sector + 1)),
                    () -> Wardrobe.setEmote(sector, null));
            // A play button for sectors that have an emote.
            if(equipped != null)
                button(gx, x + w - playW, rowY, playW, ROW, ">", false, mouseX, mouseY,
                        () -> EmoteModule.play(equipped, false), null);
        }
    }

    private static void settingsTab(Object gx, int x, int y, int w, int mouseX, int mouseY) throws Exception {
        Wardrobe.Settings s = Wardrobe.settings();
        int row = 0;
        // Each lambda keeps the Settings s read in this frame and builds a new one with a single
        // field changed.
        row(gx, x, y, w, row++, "Amagar cosmètics dels altres",
                s.hideOthers() ? "Sí" : "No", mouseX, mouseY,
                () -> Wardrobe.setSettings(new Wardrobe.Settings(!s.hideOthers(), s.maxDistance(), s.autoCamera(),
                        s.wheelKey(), s.menuKey())));
        // The distance gets -/+ buttons, in steps of 8 between 8 and 128.
        int rowY = y + row++ * 16;
        Mc.text(gx, "Distància màxima", x, rowY + 3, 0xFFD0D8E0);
        button(gx, x + w - 70, rowY, 16, ROW, "-", false, mouseX, mouseY,
                () -> Wardrobe.setSettings(withDistance(s, s.maxDistance() - 8)), null);
        Mc.text(gx, s.maxDistance() + " m", x + w - 50, rowY + 3, 0xFFFFFFFF);
        button(gx, x + w - 16, rowY, 16, ROW, "+", false, mouseX, mouseY,
                () -> Wardrobe.setSettings(withDistance(s, s.maxDistance() + 8)), null);
        row(gx, x, y, w, row++, "Càmera automàtica en fer emote",
                s.autoCamera() ? "Sí" : "No", mouseX, mouseY,
                () -> Wardrobe.setSettings(new Wardrobe.Settings(s.hideOthers(), s.maxDistance(), !s.autoCamera(),
                        s.wheelKey(), s.menuKey())));
        row(gx, x, y, w, row++, "Tecla de la roda",
                capturing != null && capturing.equals("wheelKey") ? "?" : s.wheelKey(), mouseX, mouseY,
                () -> capturing = "wheelKey");
        row(gx, x, y, w, row, "Tecla d'aquest menú",
                capturing != null && capturing.equals("menuKey") ? "?" : s.menuKey(), mouseX, mouseY,
                () -> capturing = "menuKey");
    }

    private static Wardrobe.Settings withDistance(Wardrobe.Settings s, int distance) {
        // The distance is clamped to 8..128. At 8, "-" gives 0, which stays at 8; at 128, "+"
        // gives 136, which stays at 128.
        return new Wardrobe.Settings(s.hideOthers(), Math.max(8, Math.min(128, distance)),
                s.autoCamera(), s.wheelKey(), s.menuKey());
    }

    // ---- the item picker ----------------------------------------------------

    private static void openPicker(boolean emote, int target, String title) {
        Picker p = new Picker(emote, target, title);
        // Entry 0 is the empty choice, which removes the item.
        p.ids.add(null);
        p.names.add("— Res —");
        p.items.add(null);
        for(Wardrobe.Item it : catalog) {
            // Emote pickers list every emote. Cosmetic pickers list only cosmetics whose slot
            // equals Wardrobe.SLOTS[target].
            if(emote ? !it.kind().equals("emote")
                    : !(it.kind().equals("cosmetic") && Wardrobe.SLOTS[target].equals(it.slot())))
                continue;
            p.ids.add(it.id());
            p.names.add(it.name());
            p.items.add(it);
        }
        picker = p;
    }

    /** Indices matching the filter, in catalogue order (index 0 only while the filter is empty). */
    private static List<Integer> matches(Picker p) {
        List<Integer> out = new ArrayList<>();
        String f = p.filter.toLowerCase(Locale.ROOT);
        for(int i = 0; i < p.ids.size(); i++) {
            // The empty entry drops out as soon as anything is typed, so a search never shows
            // "Res".
            if(i == 0) { if(f.isEmpty()) out.add(i); continue; }
            if(p.names.get(i).toLowerCase(Locale.ROOT).contains(f)) out.add(i);
        }
        return out;
    }

    private static void choose(Picker p, int index) {
        String id = p.ids.get(index);
        if(p.emote) Wardrobe.setEmote(p.target, id);
        else Wardrobe.setCosmetic(Wardrobe.SLOTS[p.target], id);
        picker = null;
    }

    private static void pickerView(Object gx, int x, int y, int w, int h, int mouseX, int mouseY) throws Exception {
        Picker p = picker;
        Mc.text(gx, p.title, x, y + 3, 0xFFFFD27F);
        button(gx, x + w - 44, y, 44, ROW, "Enrere", false, mouseX, mouseY, () -> picker = null, null);

        int searchY = y + ROW + GAP;
        Mc.fill(gx, x, searchY, x + w, searchY + ROW, 0xFF0D1117);
        boolean cursor = (System.currentTimeMillis() / 500) % 2 == 0;
        Mc.text(gx, p.filter.isEmpty() ? "Cerca…" : p.filter + (cursor ? "_" : ""),
                x + 4, searchY + 3, p.filter.isEmpty() ? 0xFF6E7681 : 0xFFFFFFFF);

        List<Integer> hits = matches(p);
        pickerMatches = hits.size();

        int gridY = searchY + ROW + GAP;
        int gridH = h - (gridY - y) - 12;
        // For example, gridH 150 gives (150+4)/70 = 2 rows, with at least one. The gap is added
        // because the last row needs no gap after it.
        pickerRows = Math.max(1, (gridH + CARD_GAP) / (CARD_H + CARD_GAP));
        // With a scrollbar, leave room for it and recount the columns.
        boolean scrolls = false;
        // For example, w 250 gives 254/62 = 4 columns. If the rows overflow, 6 px are kept for the
        // rail and the columns are counted again.
        pickerCols = Math.max(1, (w + CARD_GAP) / (CARD_W + CARD_GAP));
        int total = (hits.size() + pickerCols - 1) / pickerCols;
        if(total > pickerRows) {
            scrolls = true;
            pickerCols = Math.max(1, (w - 6 + CARD_GAP) / (CARD_W + CARD_GAP));
            total = (hits.size() + pickerCols - 1) / pickerCols;
        }
        // For example, 10 matches in 4 columns make 3 rows. With 2 visible rows, scroll stays in
        // 0..1.
        p.scroll = Math.max(0, Math.min(p.scroll, Math.max(0, total - pickerRows)));

        String current = p.emote ? Wardrobe.equippedEmote(p.target) : Wardrobe.equippedCosmetic(p.target);
        for(int row = 0; row < pickerRows; row++) {
            for(int col = 0; col < pickerCols; col++) {
                int at = (p.scroll + row) * pickerCols + col;
                if(at >= hits.size()) break;
                int index = hits.get(at);
                int cx = x + col * (CARD_W + CARD_GAP);
                int cy = gridY + row * (CARD_H + CARD_GAP);
                // Objects.equals treats null as a value, so the empty entry is marked while
                // nothing is equipped.
                card(gx, cx, cy, p, index, Objects.equals(p.ids.get(index), current), mouseX, mouseY);
            }
        }
        if(hits.isEmpty()) Mc.text(gx, "Cap resultat", x + 4, gridY + 3, 0xFF8B949E);

        if(scrolls) {
            // The rail only shows the position; it takes no clicks.
            int barH = pickerRows * (CARD_H + CARD_GAP) - CARD_GAP;
            // For example, 2 visible rows give a rail 136 high; with 3 rows in total the knob is
            // 136*2/3 = 90, and never less than 8.
            int knob = Math.max(8, barH * pickerRows / total);
            // total > pickerRows whenever the rail is shown; the max(1, ...) only guards the
            // division.
            int knobY = gridY + (barH - knob) * p.scroll / Math.max(1, total - pickerRows);
            Mc.fill(gx, x + w - 4, gridY, x + w, gridY + barH, 0xFF161B22);
            Mc.fill(gx, x + w - 4, knobY, x + w, knobY + knob, 0xFF8B949E);
        }

        Mc.text(gx, hits.size() + " resultats · roda: desplaça · Esc: enrere", x, y + h - 10, 0xFF8B949E);
    }

    /** One result card: thumbnail, name and kind, clickable whole. */
    private static void card(Object gx, int x, int y, Picker p, int index, boolean selected, int mouseX, int mouseY)
            throws Exception {
        boolean hover = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
        Mc.fill(gx, x, y, x + CARD_W, y + CARD_H, selected ? 0xFF2F5D8A : hover ? 0xFF3A4452 : 0xFF262D38);
        if(selected) Mc.fill(gx, x, y, x + 2, y + CARD_H, 0xFFC0392B);

        int pw = 48;
        int px = x + 5;
        int py = y + 5;
        Mc.fill(gx, px, py, px + pw, py + pw, 0xFF0D1117);
        Wardrobe.Item item = p.items.get(index);
        Object preview = item != null ? Previews.texture(item.id(), item.preview()) : null;
        if(preview != null) {
            Mc.blit(gx, preview, px, py, px + pw, py + pw);
        } else {
            // No texture: a cross for the empty entry, the index for an emote, "?" for a cosmetic.
            String mark = item == null ? "×" : (p.emote ? String.valueOf(index) : "?");
            Mc.text(gx, mark, px + (pw - Mc.textWidth(mark)) / 2, py + pw / 2 - 4, 0xFF6E7681);
        }

        // Name and kind under the thumbnail.
        String name = clip(p.names.get(index), CARD_W - 6);
        Mc.text(gx, name, x + (CARD_W - Mc.textWidth(name)) / 2, y + CARD_H - 19, 0xFFFFFFFF);
        String slot = item == null ? "" : (p.emote ? "Emote" : SLOT_NAMES[p.target]);
        Mc.text(gx, slot, x + (CARD_W - Mc.textWidth(slot)) / 2, y + CARD_H - 10, 0xFF8B949E);

        // The whole card is one hit. It has no right-click action.
        HITS.add(new Hit(x, y, x + CARD_W, y + CARD_H, () -> choose(p, index), null));
    }

    /** Wheel over the picker scrolls the grid by one row. */
    public static boolean scroll(double delta) {
        if(off || picker == null) return false;
        int total = (pickerMatches + pickerCols - 1) / pickerCols;
        // A positive delta moves up one row; only the sign of delta is used, not its size.
        picker.scroll = Math.max(0, Math.min(picker.scroll - (int) Math.signum(delta),
                Math.max(0, total - pickerRows)));
        return true;
    }

    /** Text input for the picker's search line. */
    public static boolean charTyped(Object charEvent) {
        if(off || picker == null) return false;
        try {
            int codepoint = (Integer) charEvent.getClass().getMethod("codepoint").invoke(charEvent);
            // Control characters and DEL are dropped. The filter stops at 24 chars, and a
            // supplementary character adds two to the length.
            if(codepoint >= 32 && codepoint != 127 && picker.filter.length() < 24) {
                picker.filter += new String(Character.toChars(codepoint));
                picker.scroll = 0;
            }
            // Every character is consumed while the picker is open.
            return true;
        } catch(Throwable t) {
            off = true;
            Log.log("MENÚ DESACTIVAT (charTyped): " + t);
            return false;
        }
    }

    // ---- widgets ------------------------------------------------------------

    /** A label on the left, a value button on the right. */
    private static void row(Object gx, int x, int y, int w, int row, String label, String value,
                            int mouseX, int mouseY, Runnable onLeftClick) throws Exception {
        int rowY = y + row * 16;
        Mc.text(gx, label, x, rowY + 3, 0xFFD0D8E0);
        button(gx, x + w - 40, rowY, 40, ROW, value, false, mouseX, mouseY, onLeftClick, null);
    }

    /** A clickable box with a centered, clipped label; marked when selected, lighter on hover. */
    private static void button(Object gx, int x, int y, int w, int h, String label, boolean selected,
                               int mouseX, int mouseY, Runnable onLeft, Runnable onRight) throws Exception {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        Mc.fill(gx, x, y, x + w, y + h, selected ? 0xFF2F5D8A : hover ? 0xFF3A4452 : 0xFF262D38);
        if(selected) Mc.fill(gx, x, y, x + 2, y + h, 0xFFC0392B);
        String shown = clip(label, w - 6);
        Mc.text(gx, shown, x + (w - Mc.textWidth(shown)) / 2, y + 3, 0xFFFFFFFF);
        HITS.add(new Hit(x, y, x + w, y + h, onLeft, onRight));
    }

    private static String clip(String text, int maxPx) {
        if(Mc.textWidth(text) <= maxPx) return text;
        String t = text;
        while(t.length() > 1 && Mc.textWidth(t + "…") > maxPx) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    private static String nameOf(String id) {
        if(id == null) return "—";
        for(Wardrobe.Item it : catalog) if(it.id().equals(id)) return it.name();
        // Lookup is a linear scan of the catalog taken at open.
        return id; // not in the catalogue; show the id itself
    }

    private static String cycle(List<String> all, String current, int step) {
        int at = all.indexOf(current);
        if(at < 0) at = 0;
        return all.get(Math.floorMod(at + step, all.size()));
    }

    // ---- the generated screen ---------------------------------------------------

    /** Defines {@code net.minecraft.client.gui.screens.RenlezaScreen}, a Screen bound to this class. */
    private static Class<?> defineScreenClass() throws Exception {
        ClassDesc self = ClassDesc.of("net.minecraft.client.gui.screens.RenlezaScreen");
        ClassDesc screen = ClassDesc.of("net.minecraft.client.gui.screens.Screen");
        ClassDesc component = ClassDesc.of("net.minecraft.network.chat.Component");
        ClassDesc gx = ClassDesc.of("net.minecraft.client.gui.GuiGraphicsExtractor");
        ClassDesc click = ClassDesc.of("net.minecraft.client.input.MouseButtonEvent");
        ClassDesc key = ClassDesc.of("net.minecraft.client.input.KeyEvent");
        ClassDesc menu = ClassDesc.of("net.renleza.cosmetics.module.MenuModule");
        ClassDesc object = ConstantDescs.CD_Object;
        ClassDesc voidDesc = ConstantDescs.CD_void;
        ClassDesc booleanDesc = ConstantDescs.CD_boolean;
        ClassDesc intDesc = ConstantDescs.CD_int;

        // Every override reads its arguments by local slot, and slot 0 is the screen itself. A
        // double takes two slots, so in mouseScrolled the four doubles sit in slots 1-2, 3-4, 5-6
        // and 7-8, and dload(7) reads the fourth.
        byte[] bytes = ClassFile.of().build(self, cb -> {
            cb.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL);
            cb.withSuperclass(screen);
            // The only constructor takes a Component and passes it to Screen(Component). open()
            // looks up exactly this signature.
            cb.withMethodBody("<init>", MethodTypeDesc.of(voidDesc, component), ClassFile.ACC_PUBLIC, code -> code
                    .aload(0).aload(1)
                    .invokespecial(screen, "<init>", MethodTypeDesc.of(voidDesc, component))
                    .return_());
            // Rendering: (graphics, mouseX, mouseY, partialTick) -> render(graphics, mouseX, mouseY).
            cb.withMethodBody("extractRenderState",
                    MethodTypeDesc.of(voidDesc, gx, intDesc, intDesc, ConstantDescs.CD_float), ClassFile.ACC_PUBLIC, code -> code
                    .aload(1).iload(2).iload(3)
                    .invokestatic(menu, "render", MethodTypeDesc.of(voidDesc, object, intDesc, intDesc))
                    .return_());
            cb.withMethodBody("mouseClicked", MethodTypeDesc.of(booleanDesc, click, booleanDesc), ClassFile.ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(menu, "click", MethodTypeDesc.of(booleanDesc, object))
                    .ireturn());
            // When keyInScreen returns false, Screen's own keyPressed runs, so Esc and other
            // vanilla keys still work whenever the menu leaves a key alone.
            cb.withMethodBody("keyPressed", MethodTypeDesc.of(booleanDesc, key), ClassFile.ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(menu, "keyInScreen", MethodTypeDesc.of(booleanDesc, object))
                    .ifThenElse(
                        t -> t.iconst_1().ireturn(),
                        e -> e.aload(0).aload(1)
                              .invokespecial(screen, "keyPressed", MethodTypeDesc.of(booleanDesc, key))
                              .ireturn()));
            // Typed characters feed the picker's search line.
            ClassDesc charEvent = ClassDesc.of("net.minecraft.client.input.CharacterEvent");
            cb.withMethodBody("charTyped", MethodTypeDesc.of(booleanDesc, charEvent), ClassFile.ACC_PUBLIC, code -> code
                    .aload(1)
                    .invokestatic(menu, "charTyped", MethodTypeDesc.of(booleanDesc, object))
                    .ireturn());
            // The vertical wheel amount (last double argument) scrolls the picker.
            cb.withMethodBody("mouseScrolled",
                    MethodTypeDesc.of(booleanDesc, ConstantDescs.CD_double, ConstantDescs.CD_double,
                            ConstantDescs.CD_double, ConstantDescs.CD_double),
                    ClassFile.ACC_PUBLIC, code -> code
                    .dload(7)
                    .invokestatic(menu, "scroll", MethodTypeDesc.of(booleanDesc, ConstantDescs.CD_double))
                    .ireturn());
            // A menu in singleplayer must not freeze the world behind it.
            cb.withMethodBody("isPauseScreen", MethodTypeDesc.of(booleanDesc), ClassFile.ACC_PUBLIC, code -> code
                    .iconst_0().ireturn());
            // Screen.removed runs first and closed() second. This path runs on every way the
            // screen goes away, including close(), so closed() is the one place menu state is
            // reset.
            cb.withMethodBody("removed", MethodTypeDesc.of(voidDesc), ClassFile.ACC_PUBLIC, code -> code
                    .aload(0).invokespecial(screen, "removed", MethodTypeDesc.of(voidDesc))
                    .invokestatic(menu, "closed", MethodTypeDesc.of(voidDesc))
                    .return_());
        });
        // This runs at most once per session, because open() keeps the result in screenClass.
        return Game.define(bytes, "net.minecraft.client.gui.screens.Screen");
    }
}
