package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WheelModuleTest {

    @Test
    void sectorsRunClockwiseFromTheTop() {
        // +Y is down on screen: up, up-right, right, … up-left.
        double[][] dirs = {{0, -40}, {40, -40}, {40, 0}, {40, 40}, {0, 40}, {-40, 40}, {-40, 0}, {-40, -40}};
        for (int s = 0; s < 8; s++) assertEquals(s, WheelModule.sectorOf(dirs[s][0], dirs[s][1]), "sector " + s);
        // Sectors are centred on their direction: 10° short of straight down is still down.
        assertEquals(4, WheelModule.sectorOf(7, 40));
    }
}
