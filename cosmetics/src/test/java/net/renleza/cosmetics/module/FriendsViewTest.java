package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FriendsViewTest {

    @Test
    void wrapsGreedilyAndEllipsisesTheLastLine() {
        // With no font loaded, Mc.textWidth counts 6 px a character: 30 px hold 5.
        assertEquals(List.of("aa bb", "cc"), FriendsView.wrapLines("aa bb cc", 30, 3));
        // A word wider than the line still gets a line of its own.
        assertEquals(List.of("toolongword", "aa bb"), FriendsView.wrapLines("toolongword aa bb", 30, 3));
        assertEquals(List.of("aa bb", "cc dd…"), FriendsView.wrapLines("aa bb cc dd ee", 30, 2));
    }
}
