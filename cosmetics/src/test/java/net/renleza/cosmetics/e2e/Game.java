package net.renleza.cosmetics.e2e;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Main;
import net.renleza.runtime.relay.LocalRelay;

/**
 * Drives the Minecraft stand-in as a user would, in this JVM: the module was loaded by the runtime stand-in's agent
 * (Surefire's argLine) and patches the game's classes as they load. Each test class runs in its own JVM.
 */
final class Game {
    static final int PRESS = 1, RELEASE = 0;
    static final int ESC = 256, ENTER = 257, TAB = 258, BACKSPACE = 259, DOWN = 264, UP = 265, F3 = 292, F5 = 294,
            F7 = 296, LEFT_CONTROL = 341;

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    final Minecraft mc;

    private Game(Minecraft mc) {
        this.mc = mc;
    }

    /** Sets "key=value" system properties, then starts the game; everything printed from here on is kept. */
    static Game start(String... properties) {
        for (String p : properties) {
            int eq = p.indexOf('=');
            System.setProperty(p.substring(0, eq), p.substring(eq + 1));
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                OUT.write(b);
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        return new Game(Main.boot());
    }

    static String log() {
        synchronized (System.out) {
            return OUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** A copy of the README's example wardrobe (stubs/wardrobe: head tophat, emote wave) in the folder, which it returns. */
    static Path exampleWardrobe(Path into) throws IOException {
        Path example = Path.of("../stubs/wardrobe");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path f : files.toList())
                Files.copy(f, into.resolve(example.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return into;
    }

    static LocalRelay relay() {
        return LocalRelay.get();
    }

    Game frames(int n) {
        for (int i = 0; i < n; i++) mc.runFrame();
        return this;
    }

    /** Runs frames until the log holds the text, for at most the given wall-clock milliseconds. */
    Game until(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!log().contains(text) && System.currentTimeMillis() < end) {
            mc.runFrame();
            Thread.sleep(5);
        }
        return this;
    }

    Game key(int key, int action, int modifiers) {
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new KeyEvent(key, 0, modifiers));
        return frames(1);
    }

    Game press(int key) {
        return key(key, PRESS, 0);
    }

    Game release(int key) {
        return key(key, RELEASE, 0);
    }

    Game tap(int key) {
        return press(key).release(key);
    }

    Game type(String text) {
        for (char c : text.toCharArray()) mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(c, 0));
        return frames(1);
    }

    /** Window pixels (the GUI scale is 2). */
    Game move(double x, double y) {
        mc.mouseHandler.onMove(mc.getWindow().handle(), x, y);
        return frames(1);
    }

    Game click(double x, double y, int button) {
        move(x, y);
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, 0), PRESS);
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, 0), RELEASE);
        return frames(1);
    }

    Game scroll(double dy) {
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, dy);
        return frames(1);
    }

    /** Pixels of the frame between x0 and x1, y0 and y1 (ends left out) whose RGB has the colour. */
    static int count(BufferedImage frame, int x0, int x1, int y0, int y1, IntPredicate colour) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (colour.test(frame.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }

    /**
     * Whether the last frame shows the text as the GUI draws it at (x, y) in GUI units in that colour: every pixel
     * that the text alone fully covers has the colour.
     */
    boolean shows(String text, int x, int y, int argb) {
        BufferedImage frame = mc.frameImage(), alone = new BufferedImage(frame.getWidth(), frame.getHeight(), frame.getType());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(alone, mc.getWindow().getGuiScale(), null);
        graphics.text(mc.font, text, x, y, argb);
        graphics.close();
        int covered = 0;
        for (int py = 0; py < frame.getHeight(); py++)
            for (int px = 0; px < frame.getWidth(); px++) {
                if (alone.getRGB(px, py) != (argb | 0xFF000000)) continue;
                if (frame.getRGB(px, py) != alone.getRGB(px, py)) return false;
                covered++;
            }
        return covered > 0;
    }
}
