// Stand-in for Minecraft's Style: only what the cosmetics module and the game loop use.
package net.minecraft.network.chat;

/** Colour (RGB, or null for the caller's) and font of a component. */
public record Style(Integer color, FontDescription font) {

    public static final Style EMPTY = new Style(null, FontDescription.DEFAULT);

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, font);
    }
}
