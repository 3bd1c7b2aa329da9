package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EmotesTest {

    /** Keys at 0, 1 and 2 s; each value column differs so a shifted column shows. */
    private static final Emotes.Track TRACK = new Emotes.Track(new float[][]{
            {0, 0, 0, 0, 0, 0, 0}, {1, 1, 2, 3, 4, 5, 6}, {2, 3, 6, 9, 12, 15, 18}});

    @Test
    void trackEasesBetweenKeysAndLoopsBackToTheFirst() {
        assertArrayEquals(new float[]{0.5f, 1, 1.5f, 2, 2.5f, 3}, TRACK.at(0.5, 4), 1e-6f);
        // Smoothstep: a quarter of the way in time is 0.15625 of the way in value.
        assertEquals(0.15625f, TRACK.at(0.25, 4)[0], 1e-6f);
        assertArrayEquals(TRACK.at(1.25, 4), TRACK.at(9.25, 4), 1e-6f);
        // After the last key the track heads back to key 0, reached at the duration.
        assertEquals(1.5f, TRACK.at(3, 4)[0], 1e-6f);
    }

    @Test
    void trackHoldsItsEnds() {
        // A duration of 0 does not wrap, and past the last key its values hold.
        assertArrayEquals(new float[]{3, 6, 9, 12, 15, 18}, TRACK.at(7, 0), 1e-6f);
        Emotes.Track late = new Emotes.Track(new float[][]{{1, 2, 0, 0, 0, 0, 0}, {2, 4, 0, 0, 0, 0, 0}});
        assertEquals(2, late.at(0.5, 4)[0]);
    }
}
