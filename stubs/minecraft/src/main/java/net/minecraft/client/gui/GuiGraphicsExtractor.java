// Stand-in for Minecraft's GuiGraphicsExtractor: only what the cosmetics module and the game loop use.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/** Draws the GUI with Java2D into the frame image, in GUI units (the GUI scale already applied). */
public class GuiGraphicsExtractor {

    private final Graphics2D g;
    private final TextureManager textures;

    public GuiGraphicsExtractor(BufferedImage target, int guiScale, TextureManager textures) {
        this.textures = textures;
        g = target.createGraphics();
        g.scale(guiScale, guiScale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setFont(Font.AWT);
    }

    /** The Java2D graphics in GUI units; restore any transform or state you change. */
    public Graphics2D graphics() {
        return g;
    }

    /** Fills the rectangle between the two corners (right and bottom edges excluded). */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Text with its drop shadow; (x, y) is the top left of the 9-unit line. */
    public void text(Font font, String text, int x, int y, int argb) {
        if (text == null || text.isEmpty()) return;
        g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
        g.drawString(text, x + 1, y + 8);
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 7);
    }

    /** Each part in its colour; a glyph of a font other than the default (e.g. renleza:icons) is an orange box. */
    public void text(Font font, Component text, int x, int y, int argb) {
        text(font, text, x, y, argb, FontDescription.DEFAULT);
    }

    private int text(Font font, Component part, int x, int y, int argb, FontDescription inherited) {
        Integer rgb = part.getStyle().color();
        int color = rgb == null ? argb : argb & 0xFF000000 | rgb;
        FontDescription face = part.getStyle().font() != null ? part.getStyle().font() : inherited;
        if (FontDescription.DEFAULT.equals(face)) {
            text(font, part.text(), x, y, color);
            x += font.width(part.text());
        } else {
            for (int i = part.text().codePointCount(0, part.text().length()); i > 0; i--) {
                fill(x, y, x + Font.GLYPH_WIDTH - 1, y + 8, 0xFFFF8A00);
                x += Font.GLYPH_WIDTH;
            }
        }
        for (Component sibling : part.getSiblings()) x = text(font, sibling, x, y, color, face);
        return x;
    }

    /**
     * Draws the texture's (u0..u1, v0..v1) part, in 0..1 of its size, into the rectangle from (x0, y0) to the
     * right and bottom edges (x1, y1). An unknown texture draws magenta.
     */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        BufferedImage image = textures.image(texture);
        if (image == null) {
            fill(x0, y0, x1, y1, 0xFFF800F8);
            return;
        }
        int w = image.getWidth(), h = image.getHeight();
        g.drawImage(image, x0, y0, x1, y1, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w),
                Math.round(v1 * h), null);
    }

    /** Ends drawing. */
    public void close() {
        g.dispose();
    }
}
