// Stand-in for Minecraft's TextureManager: only what the cosmetics module and the game loop use.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The registered textures by id. */
public class TextureManager {

    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The registered texture's pixels, or null. */
    public BufferedImage image(Identifier id) {
        AbstractTexture texture = textures.get(id);
        return texture == null ? null : texture.image();
    }
}
