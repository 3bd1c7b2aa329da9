// Stand-in for Minecraft's PackResources: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

/** A resource pack. */
public interface PackResources {

    PackLocationInfo location();

    /** The file at {@code path} under the pack's root (e.g. {@code assets/ns/font/x.json}), or null. */
    IoSupplier<InputStream> getRootResource(String path);

    default String packId() {
        return location().id();
    }
}
