// Stand-in for Minecraft's PackRepository: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/** The selected resource packs: only the built-in vanilla one, which holds no files here. */
public class PackRepository {

    private final PackResources vanilla;

    public PackRepository() {
        PackLocationInfo info = new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN,
                Optional.empty());
        vanilla = new PackResources() {
            @Override
            public PackLocationInfo location() {
                return info;
            }

            @Override
            public IoSupplier<InputStream> getRootResource(String path) {
                return null;
            }
        };
    }

    public PackResources getVanillaPack() {
        return vanilla;
    }

    /** Opens the selected packs, in order (the game reads resources from all of them). */
    public List<PackResources> openAllSelected() {
        List<PackResources> open = new ArrayList<>();
        open.add(vanilla);
        return open;
    }
}
