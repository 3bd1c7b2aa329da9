// Stand-in for Minecraft's Window: only what the cosmetics module and the game loop use.
package com.mojang.blaze3d.platform;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuBackend;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * The game window: size in pixels, GUI scale 2, title, icons and focus. Under a display it is an AWT frame whose
 * key, mouse and focus events go to the handlers on the game thread; headless there is no frame.
 */
public class Window {

    private final int width;
    private final int height;
    private final long handle;
    private String title;
    private boolean focused = true;
    private boolean closeRequested;
    private List<BufferedImage> icons = List.of();
    private Frame frame;
    private Canvas view;
    private volatile RenderTarget shown;

    public Window(GpuBackend backend, int width, int height, String title) {
        this.width = width;
        this.height = height;
        this.handle = createWindow(backend, width, height, title, 0L);
    }

    private long createWindow(GpuBackend backend, int width, int height, String title, long share) {
        this.title = title;
        if (backend.windowed()) {
            frame = new Frame(title);
            view = new Canvas() {
                @Override
                public void update(Graphics g) {
                    paint(g);
                }

                @Override
                public void paint(Graphics g) {
                    RenderTarget target = shown;
                    if (target != null) synchronized (target.shown()) {
                        g.drawImage(target.shown(), 0, 0, null);
                    }
                }
            };
            view.setPreferredSize(new Dimension(width, height));
            view.setFocusTraversalKeysEnabled(false);
            frame.add(view);
            // The size is fixed in this stub, unlike Minecraft's window, which can be resized and
            // reports its new width and height.
            frame.setResizable(false);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeRequested = true;
                }
            });
            frame.setVisible(true);
            view.requestFocus();
        }
        // Always 1 in this stub; in Minecraft the handle is the GLFW window pointer.
        return 1L;
    }

    public long handle() {
        return handle;
    }

    public void setTitle(String title) {
        this.title = title;
        if (frame != null) EventQueue.invokeLater(() -> frame.setTitle(title));
    }

    public String getTitle() {
        return title;
    }

    public void onFocus(long window, boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /** Sets the icons from PNG suppliers; one that cannot be read is skipped. */
    public void setIcon(List<IoSupplier<InputStream>> icons) {
        List<BufferedImage> images = new ArrayList<>();
        for (IoSupplier<InputStream> icon : icons) {
            try (InputStream in = icon.get()) {
                BufferedImage image = ImageIO.read(in);
                if (image != null) images.add(image);
            } catch (IOException e) {
                System.out.println("[minecraft] icon not read: " + e);
            }
        }
        this.icons = images;
        System.out.println("[minecraft] window icons: " + images.stream().map(i -> i.getWidth() + "px").toList());
        if (frame != null) EventQueue.invokeLater(() -> frame.setIconImages(images));
    }

    /** The icons as last set (for tests). */
    public List<BufferedImage> icons() {
        return icons;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        // Fixed at 2 in this stub, whereas Minecraft works the GUI scale out from the option and
        // the window size.
        return 2;
    }

    public int getGuiScaledWidth() {
        return width / getGuiScale();
    }

    public int getGuiScaledHeight() {
        return height / getGuiScale();
    }

    public boolean shouldClose() {
        return closeRequested;
    }

    /** Shows the last finished frame of the target. */
    public void present(RenderTarget target) {
        shown = target;
        if (view != null) view.repaint();
    }

    /** Sends the frame's key, mouse and focus events to the handlers, each run by {@code gameThread}. */
    public void listen(KeyboardHandler keyboard, MouseHandler mouse, Consumer<Runnable> gameThread) {
        if (frame == null) return;
        Set<Integer> held = new HashSet<>();
        view.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                int key = InputConstants.fromAwt(e);
                if (key < 0) return;
                int action = held.add(key) ? InputConstants.PRESS : InputConstants.REPEAT;
                // The scancode is always 0 here, while GLFW passes the platform's scancode with
                // each key.
                KeyEvent event = new KeyEvent(key, 0, InputConstants.modifiers(e));
                gameThread.accept(() -> keyboard.keyPress(handle, action, event));
            }

            @Override
            public void keyReleased(java.awt.event.KeyEvent e) {
                int key = InputConstants.fromAwt(e);
                if (key < 0) return;
                held.remove(key);
                KeyEvent event = new KeyEvent(key, 0, InputConstants.modifiers(e));
                gameThread.accept(() -> keyboard.keyPress(handle, InputConstants.RELEASE, event));
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent e) {
                // As GLFW's character callback: no control characters.
                char c = e.getKeyChar();
                if (c < 32 || c == 127 || c == java.awt.event.KeyEvent.CHAR_UNDEFINED) return;
                CharacterEvent event = new CharacterEvent(c, InputConstants.modifiers(e));
                gameThread.accept(() -> keyboard.charTyped(handle, event));
            }
        });
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                double x = e.getX(), y = e.getY();
                gameThread.accept(() -> mouse.onMove(handle, x, y));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                button(e, InputConstants.PRESS);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                button(e, InputConstants.RELEASE);
            }

            private void button(MouseEvent e, int action) {
                // AWT counts 1 left, 2 middle, 3 right; GLFW 0 left, 1 right, 2 middle.
                int button = switch (e.getButton()) {
                    case MouseEvent.BUTTON1 -> 0;
                    case MouseEvent.BUTTON2 -> 2;
                    case MouseEvent.BUTTON3 -> 1;
                    default -> e.getButton() - 1;
                };
                MouseButtonInfo info = new MouseButtonInfo(button, InputConstants.modifiers(e));
                gameThread.accept(() -> mouse.onButton(handle, info, action));
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // AWT counts towards the user as positive, GLFW away from the user.
                double amount = -e.getPreciseWheelRotation();
                // The x offset is always 0 here, so horizontal scrolling never reaches the
                // handler, while GLFW reports it.
                gameThread.accept(() -> mouse.onScroll(handle, 0, amount));
            }
        };
        view.addMouseListener(mouseAdapter);
        view.addMouseMotionListener(mouseAdapter);
        view.addMouseWheelListener(mouseAdapter);
        frame.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                view.requestFocus();
                gameThread.accept(() -> onFocus(handle, true));
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                held.clear();
                gameThread.accept(() -> onFocus(handle, false));
            }
        });
    }
}
