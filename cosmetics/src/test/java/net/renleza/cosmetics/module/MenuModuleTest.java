package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class MenuModuleTest {

    /** What charTyped reflects on in Minecraft's CharacterEvent. */
    record Typed(int codepoint) {}

    /** The picker's visible positions (MenuModule.matches on the open picker); 0 is "none". */
    private static Object matches() throws Exception {
        Field picker = MenuModule.class.getDeclaredField("picker");
        picker.setAccessible(true);
        Method matches = MenuModule.class.getDeclaredMethod("matches", picker.getType());
        matches.setAccessible(true);
        return matches.invoke(null, picker.get(null));
    }

    private static void open(boolean emote) throws Exception {
        Method open = MenuModule.class.getDeclaredMethod("openPicker", boolean.class, int.class, String.class);
        open.setAccessible(true);
        open.invoke(null, emote, 0, "");
    }

    @Test
    void pickerListsTheRowsKindAndSlotAndSearchesNames() throws Exception {
        Field catalog = MenuModule.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        catalog.set(null, List.of(
                new Wardrobe.Item("c1", "cosmetic", "Top Hat", "head", null),
                new Wardrobe.Item("c2", "cosmetic", "Red cap", "head", null),
                new Wardrobe.Item("c3", "cosmetic", "Hat wings", "back", null),
                new Wardrobe.Item("e1", "emote", "Hat wave", null, null)));
        open(false);
        assertEquals(List.of(0, 1, 2), matches());
        // Case does not matter, a control character is not added, and "none" hides while searching.
        "h\u0007AT".codePoints().forEach(c -> MenuModule.charTyped(new Typed(c)));
        assertEquals(List.of(1), matches());
        MenuModule.charTyped(new Typed('z'));
        assertEquals(List.of(), matches());
        open(true);
        assertEquals(List.of(0, 1), matches());
    }
}
