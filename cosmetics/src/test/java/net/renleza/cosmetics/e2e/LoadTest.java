package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The runtime finds the module, which installs and patches every stand-in class that Patches names. */
class LoadTest {

    @Test
    void everyPatchApplies() {
        Game.start().frames(2);
        String log = Game.log();
        // The relay that the runtime handed over is the one the module publishes to.
        assertEquals("localhost", Game.relay().server());
        // Patches names 14 methods of 11 classes (createWindow and onFocus in one of their variants each).
        assertEquals(16, log.lines().filter(l -> l.contains("] PATCH ")).count(), log);
        assertFalse(log.contains("TRANSFORM FAILED"), log);
        assertFalse(log.contains("PATCH SENSE EFECTE"), log);
    }
}
