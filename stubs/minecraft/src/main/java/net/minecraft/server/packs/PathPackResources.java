// Stand-in for Minecraft's PathPackResources: only what the cosmetics module and the game loop use.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a directory. */
public class PathPackResources implements PackResources {

    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String path) {
        Path file = root.resolve(path);
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }
}
