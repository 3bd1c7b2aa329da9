// Stand-in for Minecraft's ClientAsset: only what the cosmetics module and the game use.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client loads by id. */
public interface ClientAsset {

    Identifier id();

    /** An asset drawn from the texture registered under {@link #texturePath()}. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
