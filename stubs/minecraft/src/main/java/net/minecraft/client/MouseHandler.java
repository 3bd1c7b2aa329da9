// Stand-in for Minecraft's MouseHandler: only what the cosmetics module and the game loop use.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Pointer in window pixels ({@code xpos}, {@code ypos}); presses and scrolls go to the open screen in GUI units. */
public class MouseHandler {

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Action 1 press, 0 release. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        Screen screen = minecraft.screen;
        if (screen != null && action == 1) screen.mouseClicked(new MouseButtonEvent(guiX(), guiY(), button), false);
    }

    /** Positive {@code yoffset} is the wheel turned away from the user. */
    public void onScroll(long window, double xoffset, double yoffset) {
        Screen screen = minecraft.screen;
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), xoffset, yoffset);
    }

    double guiX() {
        return xpos / minecraft.getWindow().getGuiScale();
    }

    double guiY() {
        return ypos / minecraft.getWindow().getGuiScale();
    }
}
