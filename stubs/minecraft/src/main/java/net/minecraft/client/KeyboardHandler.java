// Stand-in for Minecraft's KeyboardHandler: only what the cosmetics module and the game loop use.
package net.minecraft.client;

import static com.mojang.blaze3d.platform.InputConstants.KEY_F2;
import static com.mojang.blaze3d.platform.InputConstants.KEY_F5;
import static com.mojang.blaze3d.platform.InputConstants.KEY_F7;
import static com.mojang.blaze3d.platform.InputConstants.KEY_TAB;
import static com.mojang.blaze3d.platform.InputConstants.PRESS;
import static com.mojang.blaze3d.platform.InputConstants.RELEASE;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Keys (action 1 press, 2 repeat, 0 release): F2 screenshot and F7 next language always; with a screen open the
 * rest goes to it, otherwise Tab (held) shows the player list and F5 cycles the camera.
 */
public class KeyboardHandler {

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        int key = event.key();
        if (action == PRESS && key == KEY_F2) {
            Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(), message -> { });
            return;
        }
        if (action == PRESS && key == KEY_F7) {
            minecraft.cycleLanguage();
            return;
        }
        if (key == KEY_TAB && action == RELEASE) minecraft.showTabList = false;
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action != RELEASE) screen.keyPressed(event);
            return;
        }
        if (key == KEY_TAB && action == PRESS) minecraft.showTabList = true;
        if (key == KEY_F5 && action == PRESS) {
            minecraft.options.setCameraType(minecraft.options.getCameraType().cycle());
            System.out.println("[minecraft] camera: " + minecraft.options.getCameraType());
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.screen;
        if (screen != null) screen.charTyped(event);
    }
}
