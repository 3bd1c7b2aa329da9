// Stand-in for Minecraft's Font: only what the cosmetics module and the game loop use.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;

/** The default font: a monospaced face about 6 GUI units per letter, 9 per line. */
public class Font {

    public static final int LINE_HEIGHT = 9;
    /** Width of a glyph from another font (drawn as a box). */
    static final int GLYPH_WIDTH = 9;
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    /** The drawn width in GUI units. */
    public int width(String text) {
        return text == null || text.isEmpty() ? 0 : (int) Math.ceil(AWT.getStringBounds(text, CONTEXT).getWidth());
    }

    /** The drawn width of every part of the component. */
    public int width(Component text) {
        return width(text, FontDescription.DEFAULT);
    }

    private int width(Component text, FontDescription inherited) {
        FontDescription font = text.getStyle().font() != null ? text.getStyle().font() : inherited;
        int width = FontDescription.DEFAULT.equals(font) ? width(text.text())
                : text.text().codePointCount(0, text.text().length()) * GLYPH_WIDTH;
        for (Component sibling : text.getSiblings()) width += width(sibling, font);
        return width;
    }
}
