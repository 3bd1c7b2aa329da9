/*
 * Each tick drains every pending friend event from the relay, turns it into a translated line and
 * queues it with a five-second deadline, keeping at most three by dropping the oldest. draw later
 * discards expired toasts and stacks the rest down the top-right corner, oldest on top. Any
 * failure in tick disables the module and clears the queue, which also stops draw.
 */
package net.renleza.cosmetics.module;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.renleza.cosmetics.core.I18n;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Switches;
import net.renleza.runtime.relay.Relay;

/**
 * Avisos d'amics: per cada esdeveniment d'amic que arriba pel relay,
 * un toast a la cantonada superior dreta.
 */
public final class SocialModule {

    // cues acotades: un canal saturat no fa créixer la cua sense límit
    private record Toast(String text, long untilNs) {}

    private static final ArrayDeque<Toast> TOASTS = new ArrayDeque<>();
    /**
     * Five seconds in nanoseconds, measured against System.nanoTime, so changes to the wall clock
     * do not shorten or extend a toast.
     */
    private static final long TOAST_NANOS = 5_000_000_000L;
    private static final int MAX_TOASTS = 3;
    private static boolean off;

    public static void tick() {
        if (off || Switches.off("social")) return;
        try {
            Relay relay = Mc.relay();
            Relay.FriendEvent event = relay.pollFriendEvent();
            while (event != null) {
                String text = I18n.tr("friends.toast." + event.kind, event.name);
                // With three queued, a burst of ten events leaves only the last three.
                if (TOASTS.size() >= MAX_TOASTS) TOASTS.pollFirst(); // el més antic es perd
                TOASTS.addLast(new Toast(text, System.nanoTime() + TOAST_NANOS));
                event = relay.pollFriendEvent();
            }
        } catch (Throwable e) {
            off = true;
            TOASTS.clear();
            Log.log("AVISOS D'AMICS DESACTIVATS: " + e);
        }
    }

    /** A dalt, ancorat a la dreta. */
    public static void draw(Object graphics) throws Exception {
        if (off || TOASTS.isEmpty()) return;
        long now = System.nanoTime();
        Iterator<Toast> it = TOASTS.iterator();
        while (it.hasNext()) {
            // Expired toasts are removed before layout so the remaining ones close up without
            // gaps.
            if (it.next().untilNs() < now) it.remove();
        }
        int right = Mc.scaledWidth();
        int top = 6;
        for (Toast t : TOASTS) {
            int width = Mc.textWidth(t.text());
            // The box starts 18 px left of the text and ends 6 px from the edge; the next line
            // paints a 2 px accent stripe on its left side.
            Mc.fill(graphics, right - width - 18, top, right - 6, top + 16, 0xCC161B22);
            Mc.fill(graphics, right - width - 18, top, right - width - 16, top + 16, 0xFFC0392B);
            Mc.text(graphics, t.text(), right - width - 12, top + 4, 0xFFFFFFFF);
            // Boxes are 16 px tall, so a 19 px step leaves 3 px between toasts.
            top += 19;
        }
    }

    private SocialModule() {}
}
