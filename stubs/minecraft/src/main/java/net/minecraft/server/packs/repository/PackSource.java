// Stand-in for Minecraft's PackSource: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public enum PackSource {
    DEFAULT, BUILT_IN
}
