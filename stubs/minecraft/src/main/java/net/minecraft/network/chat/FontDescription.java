// Stand-in for Minecraft's FontDescription: only what the cosmetics module and the game loop use.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a component is drawn in. */
public interface FontDescription {

    FontDescription DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    /** A font from the resource packs, {@code assets/<namespace>/font/<path>.json}. */
    record Resource(Identifier id) implements FontDescription {}
}
