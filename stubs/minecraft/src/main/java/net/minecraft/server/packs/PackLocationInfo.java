// Stand-in for Minecraft's PackLocationInfo: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** Who a pack is: id, title, where it comes from and its known-pack info. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {}
