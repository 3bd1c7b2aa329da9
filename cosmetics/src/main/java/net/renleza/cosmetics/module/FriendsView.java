/*
 * Paints the Friends page each frame from the relay's social snapshot and reacts to clicks and
 * keys that the menu routes in. draw first drains pending friend results into the menu status. It
 * then picks one row list: a single info row when the relay is disconnected, the consent rows
 * while social features are disabled, and otherwise the friend list or the settings pane chosen by
 * pane. It shows only the rows that fit, and drawRow paints each one and registers its click
 * handler through the Btn callback. All page state sits in static fields shared by the drawing
 * code, the click lambdas and the key handlers. Rows are rebuilt on every draw, so each lambda
 * captures that frame's values.
 */
package net.renleza.cosmetics.module;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.renleza.cosmetics.core.I18n;
import net.renleza.cosmetics.core.Keys;
import net.renleza.cosmetics.core.Mc;
import net.renleza.runtime.relay.Relay;

/**
 * Friends page of the {@link MenuModule} menu: the add-by-name field, the friend list, the consent screen and the
 * social settings, drawn row by row and fed keystrokes by the menu.
 */
final class FriendsView {

    /**
     * ROW is the height of a clickable line and LINE is the step between rows, which leaves LINE -
     * ROW pixels between rows; GAP is the horizontal spacing between buttons and the inset of the
     * scrollbar track.
     */
    private static final int ROW = 13;
    private static final int GAP = 3;
    private static final int LINE = 16;
    private static final String SITE = "https://cosmetics-client.example";
    /**
     * Matches 1 to 16 ASCII letters, digits or underscores; charTyped checks it against one
     * character and submit against the whole name.
     */
    private static final Pattern QUERY = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** Draws a button and registers its click handler. */
    interface Btn { void button(int x, int y, int w, int h, String label, boolean active, Runnable onClick) throws Exception; }

    /**
     * One laid-out line. Kinds: 0 header, 1 incoming request, 2 friend, 3 info, 4 sent request, 5 blocked player,
     * 6 checkbox, 7 button, 8 label with a value button, 9 plain text.
     */
    private record Row(int kind, String text, String status, String where, String value, String uuid, Runnable action) {}

    /**
     * scroll is the index of the first visible row, clamped by draw each frame; pane is 0 for the
     * friend list and 1 for settings.
     */
    private static int scroll;
    private static int pane;
    /**
     * reset does not clear the typed name, so a half-typed name survives leaving the tab.
     */
    private static String addText = "";
    private static boolean addFocus;
    /**
     * reset does not clear the consent tick either; only a successful accept clears it.
     */
    private static boolean consentChecked;
    /**
     * Holds the armed two-press action as "rm:" or "bl:" plus a uuid, or "del"; null means nothing
     * is armed, and arming a new action replaces the old one, so at most one confirmation shows.
     */
    private static String confirm;

    /** Clears the page state when the menu leaves the Friends tab. */
    static void reset() {
        // addText and consentChecked are deliberately left as they are here.
        scroll = 0;
        pane = 0;
        addFocus = false;
        confirm = null;
    }

    /**
     * Lets the caller know the add field has focus, so keys should go to key and charTyped.
     */
    static boolean typing() {
        return addFocus;
    }

    static void unfocus() {
        addFocus = false;
    }

    /** Captures keyboard text only after the user focuses the field to add a friend. */
    static boolean key(Object input) throws Exception {
        // Returning false hands the key back to the menu; once focused, every key returns true and
        // is consumed, even keys that do nothing.
        if (!addFocus) {
            return false;
        }
        if (Keys.isEscape(input)) {
            addFocus = false;
            return true;
        }
        // Only BACKSPACE and ENTER have an effect; any other special key is swallowed.
        String key = Keys.special(input);
        if ("BACKSPACE".equals(key)) {
            if (!addText.isEmpty()) {
                addText = addText.substring(0, addText.length() - 1);
            }
        } else if ("ENTER".equals(key)) {
            // Focus stays on after submitting, so the user can type another name straight away.
            submit();
        }
        return true;
    }

    /** Appends only username characters, up to 16 of them. */
    static boolean charTyped(int character) {
        if (!addFocus) {
            return false;
        }
        // The check below 128 runs before the narrowing cast, so only ASCII code points reach the
        // pattern; for example 'a' (97) is appended while the text is shorter than 16, while 'é'
        // (233) is ignored but still consumed.
        if (character < 128 && QUERY.matcher(String.valueOf((char) character)).matches() && addText.length() < 16) {
            addText += (char) character;
        }
        return true;
    }

    /** Scrolls the list one row per wheel step. */
    static boolean scroll(double amount) {
        // signum turns any wheel delta into one row, and a positive (upward) amount lowers the
        // index; only the floor is applied here, and draw clamps the ceiling.
        scroll = Math.max(0, scroll - (int) Math.signum(amount));
        return true;
    }

    /** Validates the typed name and sends a friend request. */
    private static void submit() {
        // An empty field fails the pattern and shows the invalid-name status instead of sending a
        // request.
        String query = addText.trim();
        if (!QUERY.matcher(query).matches()) {
            MenuModule.setStatus(I18n.tr("friends.invalidQuery"));
            return;
        }
        // The relay's answer is not returned here; it arrives later through pollFriendResult,
        // which draw drains.
        Mc.relay().addFriend(query);
        addText = "";
    }

    /** Paints and hit-tests the Friends page inside the MenuModule's content rectangle. */
    static void draw(Object ctx, int x, int y, int w, int h, int mx, int my, Btn btn) throws Exception {
        Relay relay = Mc.relay();
        Relay.FriendResult result;
        // Every queued result is drained, so the last one decides the status; a translation that
        // still starts with the key prefix is treated as having no text and clears the status.
        while ((result = relay.pollFriendResult()) != null) {
            String message = I18n.tr("friends.result." + result.result);
            MenuModule.setStatus(message.startsWith("friends.result.") ? "" : message);
        }
        Relay.Social social = relay.social();
        List<Row> rows;
        int top = y;
        // With no connection, no top bar is drawn and the info row starts at y.
        if (!relay.connected()) {
            rows = new ArrayList<>();
            rows.add(new Row(3, I18n.tr("friends.noRelay"), null, null, null, null, null));
        } else if (!social.enabled) {
            // The consent screen fully replaces the page: no tabs until it has been accepted.
            pane = 0;
            // Forcing the list pane means that once consent is given, the list appears rather than
            // the settings.
            rows = consentRows(w);
        } else {
            if (pane == 0) {
                // Add-by-name field, its "+" button and the settings button.
                int prefsW = 52;
                int plusW = 16;
                // The field takes what the two buttons and their gaps leave; with w = 200 that is
                // 200 - 52 - 16 - 6 = 126 pixels.
                int fieldW = w - prefsW - plusW - 2 * GAP;
                // The cursor blinks, showing and hiding every 500 ms while the field has focus.
                boolean cursor = addFocus && System.currentTimeMillis() / 500 % 2 == 0;
                // The field's click area goes first, so its button fill does not cover the text.
                btn.button(x, y, fieldW, ROW, "", false, () -> addFocus = true);
                Mc.fill(ctx, x, y, x + fieldW, y + ROW, addFocus ? 0xFF1B2330 : 0xFF0D1117);
                // An empty, unfocused field shows the placeholder; an empty, focused field shows
                // only the cursor; otherwise the typed text plus cursor is drawn, grey while empty
                // and white once it has text.
                Mc.text(ctx, clip(addText.isEmpty() ? (addFocus ? "" : I18n.tr("friends.addPlaceholder")) + (cursor ? "_" : "") : addText + (cursor ? "_" : ""), fieldW - 8), x + 4, y + 3, addText.isEmpty() ? 0xFF6E7681 : 0xFFFFFFFF);
                btn.button(x + fieldW + GAP, y, plusW, ROW, "+", false, FriendsView::submit);
                // Opening settings also drops focus and any armed confirmation, so a pending
                // remove or block cannot carry over.
                btn.button(x + w - prefsW, y, prefsW, ROW, I18n.tr("friends.prefs"), false, () -> { pane = 1; scroll = 0; confirm = null; addFocus = false; });
            } else {
                btn.button(x, y, 52, ROW, I18n.tr("friends.back"), false, () -> { pane = 0; scroll = 0; confirm = null; });
            }
            // Below the top bar, rows start one LINE lower.
            top = y + LINE;
            rows = pane == 0 ? listRows(social) : prefRows(social);
        }
        // At least one row is always shown; for example h = 100 with a 16-pixel top bar gives 84 /
        // 16 = 5 rows.
        int visible = Math.max(1, (h - (top - y)) / LINE);
        // Clamps scroll so the last page is full; with 12 rows and 5 visible, the largest index is
        // 7.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            // When rows overflow, 6 pixels on the right are kept free for the scrollbar.
            drawRow(ctx, rows.get(scroll + i), x, top + i * LINE, w - (rows.size() > visible ? 6 : 0), mx, my, btn);
        }
        // Scrollbar when the rows overflow.
        if (rows.size() > visible) {
            int barH = visible * LINE - GAP;
            // The thumb is proportional to the visible fraction, with a minimum of 8 pixels; with
            // 5 of 12 rows, barH = 77 and thumbH = 32, and at scroll 7 the thumb ends exactly at
            // top + 77.
            int thumbH = Math.max(8, barH * visible / rows.size());
            int thumbY = top + (barH - thumbH) * scroll / Math.max(1, rows.size() - visible);
            Mc.fill(ctx, x + w - 4, top, x + w, top + barH, 0xFF161B22);
            Mc.fill(ctx, x + w - 4, thumbY, x + w, thumbY + thumbH, 0xFF8B949E);
        }
    }

    private static void drawRow(Object ctx, Row row, int x, int y, int w, int mx, int my, Btn btn) throws Exception {
        Relay relay = Mc.relay();
        switch (row.kind()) {
            case 0 -> Mc.text(ctx, row.text(), x, y + 3, 0xFFFFD27F);
            case 1 -> {
                // Incoming request: accept or decline.
                Avatars.drawFace(ctx, row.uuid(), x, y + 1, 11);
                // The name gets the width left after the 15-pixel face and the two 16-pixel
                // buttons.
                Mc.text(ctx, clip(row.text(), w - 40 - 15), x + 15, y + 3, 0xFFFFFFFF);
                btn.button(x + w - 34, y, 16, ROW, "+", false, () -> relay.respondFriend(row.uuid(), true));
                btn.button(x + w - 16, y, 16, ROW, "x", false, () -> relay.respondFriend(row.uuid(), false));
            }
            case 2 -> {
                // Player head with a status dot, the name, and where the friend is.
                int dot = switch (row.status()) { case "online" -> 0xFF3FB950; case "busy" -> 0xFFD29922; default -> 0xFF6E7681; };
                Avatars.drawFace(ctx, row.uuid(), x, y + 1, 11);
                Mc.fill(ctx, x + 7, y + 7, x + 12, y + 12, 0xFF161B22);
                Mc.fill(ctx, x + 8, y + 8, x + 11, y + 11, dot);
                boolean online = !"offline".equals(row.status());
                // Each row compares confirm against its own uuid, so only the armed row shows the
                // wide confirm button.
                boolean rmArm = ("rm:" + row.uuid()).equals(confirm), blArm = ("bl:" + row.uuid()).equals(confirm);
                // A pending remove/block widens its button to the confirmation; the detail shares the free space
                // with the name instead of starting after it.
                int rmW = rmArm ? 34 : 16, blW = blArm ? 34 : 16, right = x + w;
                btn.button(right - rmW, y, rmW, ROW, rmArm ? I18n.tr("friends.confirm") : "x", rmArm, () -> {
                    // The first click arms the action and a second click on the same row performs
                    // it and disarms; clicking another row's button moves the arming there
                    // instead.
                    if (("rm:" + row.uuid()).equals(confirm)) { relay.removeFriend(row.uuid()); confirm = null; } else confirm = "rm:" + row.uuid();
                });
                btn.button(right - rmW - 3 - blW, y, blW, ROW, blArm ? I18n.tr("friends.confirm") : "B", blArm, () -> {
                    if (("bl:" + row.uuid()).equals(confirm)) { relay.blockFriend(row.uuid()); confirm = null; } else confirm = "bl:" + row.uuid();
                });
                // The name gets two fifths of the free space between the face and the buttons, but
                // never less than 20 pixels; with x = 0, w = 200 and nothing armed, that is (161 -
                // 15) * 2 / 5 = 58.
                int nameMax = Math.max(20, ((right - rmW - 3 - blW - 4) - (x + 15)) * 2 / 5);
                String name = clip(row.text(), nameMax);
                Mc.text(ctx, name, x + 15, y + 3, online ? 0xFFFFFFFF : 0xFF8B949E);
                // The detail starts 6 pixels after the name's drawn width and is clipped to
                // whatever is left before the buttons.
                int detailX = x + 15 + Mc.textWidth(name) + 6;
                Mc.text(ctx, clip(row.where(), Math.max(0, (right - rmW - 3 - blW - 4) - detailX)), detailX, y + 3, 0xFF8B949E);
            }
            case 3 -> Mc.text(ctx, row.text(), x, y + 3, 0xFF8B949E);
            // A sent request's x button withdraws it through removeFriend.
            case 4 -> { Avatars.drawFace(ctx, row.uuid(), x, y + 1, 11); Mc.text(ctx, clip(row.text(), w - 22 - 15), x + 15, y + 3, 0xFFD0D8E0); btn.button(x + w - 16, y, 16, ROW, "x", false, () -> relay.removeFriend(row.uuid())); }
            case 5 -> { Mc.text(ctx, clip(row.text(), w - 70), x, y + 3, 0xFFD0D8E0); btn.button(x + w - 64, y, 64, ROW, I18n.tr("friends.unblock"), false, () -> relay.unblockFriend(row.uuid())); }
            case 6 -> {
                // Checkbox: a box and a tick, the whole row clickable.
                btn.button(x, y, w, ROW, "", false, row.action());
                Mc.fill(ctx, x, y + 1, x + 11, y + 12, 0xFF0D1117);
                // A value of "1" draws the tick.
                if ("1".equals(row.value())) Mc.fill(ctx, x + 2, y + 3, x + 9, y + 10, 0xFF3FB950);
                Mc.text(ctx, clip(row.text(), w - 16), x + 16, y + 3, 0xFFFFFFFF);
            }
            // A value of "1" is passed as the active flag, which highlights the button.
            case 7 -> btn.button(x, y, w, ROW, row.text(), "1".equals(row.value()), row.action());
            case 8 -> { Mc.text(ctx, clip(row.text(), w - 70), x, y + 3, 0xFFD0D8E0); btn.button(x + w - 64, y, 64, ROW, row.value(), false, row.action()); }
            case 9 -> Mc.text(ctx, row.text(), x, y + 3, 0xFFFFFFFF);
            default -> {}
        }
    }

    // ===== Consent screen =====
    private static List<Row> consentRows(int w) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(0, I18n.tr("friends.consentTitle"), null, null, null, null, null));
        // Each paragraph is wrapped to the page width and capped at 4 lines.
        wrap(I18n.tr("friends.consentIntro"), w, 4, rows);
        wrap("- " + I18n.tr("friends.consentPoint1"), w, 4, rows);
        wrap("- " + I18n.tr("friends.consentPoint2"), w, 4, rows);
        wrap("- " + I18n.tr("friends.consentPoint3"), w, 4, rows);
        wrap("- " + I18n.tr("friends.consentPoint4"), w, 4, rows);
        String privacyUrl = policyUrl();
        // The URL is computed once per build, so the button and the info row below it always show
        // the same address.
        rows.add(new Row(7, I18n.tr("friends.openPolicy"), null, null, "0", null, () -> Mc.openUrl(privacyUrl)));
        // The scheme prefix is cut off for display; this relies on policyUrl always building an
        // https address.
        rows.add(new Row(3, privacyUrl.substring("https://".length()), null, null, null, null, null));
        rows.add(new Row(6, I18n.tr("friends.consentCheck"), null, null, consentChecked ? "1" : "0", null, () -> consentChecked = !consentChecked));
        rows.add(new Row(7, I18n.tr("friends.consentAccept"), null, null, consentChecked ? "1" : "0", null, () -> {
            // Accepting only works when the box is ticked; the tick is then cleared, so a later
            // consent screen starts unticked.
            if (consentChecked) { Mc.relay().setSocialEnabled(true); consentChecked = false; }
            else MenuModule.setStatus(I18n.tr("friends.consentNeedCheck"));
        }));
        return rows;
    }

    /** Incoming requests, friends (online first), sent requests and blocked players. */
    private static List<Row> listRows(Relay.Social social) {
        List<Row> rows = new ArrayList<>();
        if (!social.incoming.isEmpty()) {
            rows.add(new Row(0, I18n.tr("friends.requests") + " (" + social.incoming.size() + ")", null, null, null, null, null));
            for (Relay.Request request : social.incoming) rows.add(new Row(1, request.name, null, null, null, request.uuid, null));
        }
        rows.add(new Row(0, I18n.tr("friends.list") + " (" + social.friends.size() + ")", null, null, null, null, null));
        if (social.friends.isEmpty()) rows.add(new Row(3, I18n.tr("friends.none"), null, null, null, null, null));
        // Two passes over the same list: online friends in pass 0, offline in pass 1, each keeping
        // the relay's order.
        for (int group = 0; group < 2; group++) for (Relay.Friend friend : social.friends) {
            if (friend.online != (group == 0)) continue;
            // The detail text is chosen in this order: the offline label, then the server name,
            // then the private-server label, and finally the busy or online label from the status.
            String where = !friend.online ? I18n.tr("friends.offline")
                : friend.server != null ? friend.server
                    : friend.serverPrivate ? I18n.tr("friends.privateServer")
                        : I18n.tr(friend.status.equals("busy") ? "friends.busy" : "friends.online");
            rows.add(new Row(2, friend.name, friend.status, where, null, friend.uuid, null));
        }
        if (!social.outgoing.isEmpty()) {
            rows.add(new Row(0, I18n.tr("friends.sent"), null, null, null, null, null));
            for (Relay.Request request : social.outgoing) rows.add(new Row(4, request.name, null, null, null, request.uuid, null));
        }
        if (!social.blocked.isEmpty()) {
            rows.add(new Row(0, I18n.tr("friends.blocked"), null, null, null, null, null));
            for (Relay.Request request : social.blocked) rows.add(new Row(5, request.name, null, null, null, request.uuid, null));
        }
        return rows;
    }

    // ===== Settings tab =====
    private static List<Row> prefRows(Relay.Social social) {
        List<Row> rows = new ArrayList<>();
        Relay relay = Mc.relay();
        Relay.Me me = social.me;
        // Without the player's own profile the settings pane has no rows, only the back button.
        if (me == null) return rows;
        rows.add(new Row(9, I18n.tr("friends.yourCode", me.code.isEmpty() ? "…" : me.code), null, null, null, null, null));
        // Status cycles from online to busy to invisible and back to online; any other status goes
        // to online.
        String nextStatus = me.status.equals("online") ? "busy" : me.status.equals("busy") ? "invisible" : "online";
        rows.add(new Row(8, I18n.tr("friends.status"), null, null, I18n.tr("friends.status." + me.status), null, () -> relay.setSocialSettings(nextStatus, null, null)));
        rows.add(new Row(8, I18n.tr("friends.hideServer"), null, null, I18n.tr(me.hideServer ? "menu.yes" : "menu.no"), null, () -> relay.setSocialSettings(null, !me.hideServer, null)));
        // Only "all" counts as yes; any other value shows no, and a click switches it to "all".
        rows.add(new Row(8, I18n.tr("friends.allowRequests"), null, null, I18n.tr(me.allowRequests.equals("all") ? "menu.yes" : "menu.no"), null, () -> relay.setSocialSettings(null, null, me.allowRequests.equals("all") ? "none" : "all")));
        // Pausing also returns to the list pane.
        rows.add(new Row(7, I18n.tr("friends.pause"), null, null, "0", null, () -> { relay.setSocialEnabled(false); pane = 0; }));
        // Deleting the data needs a second press.
        boolean delArm = "del".equals(confirm);
        // Delete is a two-press action: the first press arms it and relabels the button, and the
        // second deletes, disarms and returns to the list.
        rows.add(new Row(7, delArm ? I18n.tr("friends.deleteSure") : I18n.tr("friends.deleteData"), null, null, delArm ? "1" : "0", null, () -> {
            if ("del".equals(confirm)) { relay.deleteSocialData(); confirm = null; pane = 0; } else confirm = "del";
        }));
        return rows;
    }

    // ===== Rendering helpers =====
    /** The privacy policy page for the active language. */
    static String policyUrl() {
        String lang = I18n.language();
        // "ca" maps to no path prefix, "es" to "/es", and every other language to "/en".
        String path = "ca".equals(lang) ? "" : "es".equals(lang) ? "/es" : "/en";
        return SITE + path + "/privacy/";
    }

    static void wrap(String s, int w, int maxLines, List<Row> out) {
        for (String l : wrapLines(s, w, maxLines)) out.add(new Row(3, l, null, null, null, null, null));
    }

    /** Greedy word-wrap into at most {@code maxLines}, ellipsising the last one if the text does not fit. */
    static List<String> wrapLines(String s, int w, int maxLines) {
        // Greedy wrap: a word that would push the line past w starts a new line; a single word
        // wider than w stays unbroken on its own line, and an empty string yields no lines.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The non-empty line check ensures the first word of each line is always placed, even
            // when it is too wide.
            if (line.length() > 0 && Mc.textWidth(candidate) > w) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(candidate);
        }
        if (line.length() > 0) lines.add(line.toString());
        if (lines.size() > maxLines) {
            // With six lines and maxLines = 4, the first four are kept and the ellipsis is added
            // to the fourth, even if that makes it slightly wider than w.
            lines = new ArrayList<>(lines.subList(0, maxLines));
            lines.set(maxLines - 1, lines.get(maxLines - 1) + "…");
        }
        return lines;
    }

    /** Cuts the text to the given pixel width, ending it with an ellipsis when shortened. */
    private static String clip(String s, int w) {
        // Removes one character at a time until the text plus ellipsis fits, but always keeps at
        // least one character, so a very narrow width can still return something wider than w.
        if (Mc.textWidth(s) <= w) return s;
        String cut = s;
        while (cut.length() > 1 && Mc.textWidth(cut + "…") > w) cut = cut.substring(0, cut.length() - 1);
        return cut + "…";
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private FriendsView() {}
}
