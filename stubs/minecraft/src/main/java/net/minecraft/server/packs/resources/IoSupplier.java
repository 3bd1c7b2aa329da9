// Stand-in for Minecraft's IoSupplier: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens a resource when asked. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
