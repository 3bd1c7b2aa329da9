// Stand-in for Minecraft's Identifier: only what the cosmetics module and the game loop use.
package net.minecraft.resources;

/** A namespaced path, {@code namespace:path}. */
public record Identifier(String namespace, String path) {

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
