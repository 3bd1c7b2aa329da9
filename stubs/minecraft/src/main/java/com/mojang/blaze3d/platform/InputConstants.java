// Stand-in for Minecraft's InputConstants: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/** GLFW key codes, actions and modifier bits, and the mapping from AWT's. */
public final class InputConstants {

    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;
    public static final int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4, MOD_SUPER = 8;
    public static final int KEY_ESCAPE = 256, KEY_ENTER = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_F1 = 290, KEY_F2 = 291,
            KEY_F3 = 292, KEY_F5 = 294, KEY_F7 = 296;

    /** The GLFW code of an AWT key, or -1 (GLFW_KEY_UNKNOWN). */
    public static int fromAwt(KeyEvent e) {
        // Minecraft's InputConstants takes key codes straight from GLFW and has no AWT mapping;
        // this stub translates AWT codes by hand.
        int vk = e.getKeyCode();
        boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        // Letters, digits, space and most punctuation have the same code in both.
        if (vk >= KeyEvent.VK_A && vk <= KeyEvent.VK_Z || vk >= KeyEvent.VK_0 && vk <= KeyEvent.VK_9) return vk;
        if (vk >= KeyEvent.VK_F1 && vk <= KeyEvent.VK_F12) return KEY_F1 + vk - KeyEvent.VK_F1;
        return switch (vk) {
            case KeyEvent.VK_SPACE, KeyEvent.VK_COMMA, KeyEvent.VK_MINUS, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH,
                 KeyEvent.VK_SEMICOLON, KeyEvent.VK_EQUALS, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_BACK_SLASH,
                 KeyEvent.VK_CLOSE_BRACKET -> vk;
            case KeyEvent.VK_QUOTE -> 39;
            case KeyEvent.VK_BACK_QUOTE -> 96;
            case KeyEvent.VK_ESCAPE -> KEY_ESCAPE;
            case KeyEvent.VK_ENTER -> KEY_ENTER;
            case KeyEvent.VK_TAB -> KEY_TAB;
            case KeyEvent.VK_BACK_SPACE -> KEY_BACKSPACE;
            case KeyEvent.VK_INSERT -> 260;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> KEY_RIGHT;
            case KeyEvent.VK_LEFT -> KEY_LEFT;
            case KeyEvent.VK_DOWN -> KEY_DOWN;
            case KeyEvent.VK_UP -> KEY_UP;
            case KeyEvent.VK_PAGE_UP -> 266;
            case KeyEvent.VK_PAGE_DOWN -> 267;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> right ? 344 : 340;
            case KeyEvent.VK_CONTROL -> right ? 345 : 341;
            case KeyEvent.VK_ALT -> right ? 346 : 342;
            case KeyEvent.VK_ALT_GRAPH -> 346;
            case KeyEvent.VK_WINDOWS, KeyEvent.VK_META -> right ? 347 : 343;
            // Keys not listed, such as the keypad, Caps Lock, Print Screen and F13 and above, give
            // -1 here, whereas GLFW gives each its own code.
            default -> -1;
        };
    }

    /** The GLFW modifier bits of an AWT event. */
    public static int modifiers(InputEvent e) {
        int m = e.getModifiersEx();
        return ((m & InputEvent.SHIFT_DOWN_MASK) != 0 ? MOD_SHIFT : 0)
                | ((m & InputEvent.CTRL_DOWN_MASK) != 0 ? MOD_CONTROL : 0)
                | ((m & (InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK)) != 0 ? MOD_ALT : 0)
                | ((m & InputEvent.META_DOWN_MASK) != 0 ? MOD_SUPER : 0);
    }

    private InputConstants() {
    }
}
