// Stand-in for Minecraft's Component: only what the cosmetics module and the game loop use.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of text with a style and children drawn after it. */
public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** This part's own text, without the children. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The own text followed by every child's. */
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }
}
