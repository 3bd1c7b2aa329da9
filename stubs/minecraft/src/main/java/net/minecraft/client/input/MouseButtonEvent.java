// Stand-in for Minecraft's MouseButtonEvent: only what the cosmetics module and the game loop use.
package net.minecraft.client.input;

/** A click at (x, y) in GUI units. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public int button() {
        return buttonInfo.button();
    }
}
