package net.renleza.cosmetics.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Interruptors llegits una vegada: {@code -Drenleza.off=badge,emote} desconnecta mòduls sense tocar codi.
 *  Cada mòdul tria quin nom consulta. */
public final class Switches {

    /**
     * Read once when the class loads, so changing the property later has no effect. Names are
     * matched exactly and are not trimmed.
     */
    private static final Set<String> OFF =
            new HashSet<>(Arrays.asList(System.getProperty("renleza.off", "").split(",")));

    public static boolean off(String name) {
        return OFF.contains(name);
    }

    private Switches() {}
}
