// Stand-in for Minecraft's Minecraft: only what the cosmetics module and the game loop use.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.IconSet;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuBackend;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The game: window (854x480, GUI scale 2), user, options, packs, renderers and the server joined at start. Each
 * {@link #runFrame()} runs the queued window events, then draws the world, the player list while Tab is held, the
 * open screen and the toasts into the frame image.
 */
public class Minecraft {

    private static final List<String> LANGUAGES = List.of("en_us", "ca_es", "es_es");
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final File gameDirectory = new File(System.getProperty("mc.gameDir", "."));
    public Screen screen;
    public LocalPlayer player;
    boolean showTabList;
    private final User user = new User(System.getProperty("mc.user", "Player"),
            UUID.fromString(System.getProperty("mc.uuid", "11111111-1111-1111-1111-111111111111")),
            System.getProperty("mc.token", "token"));
    private final LanguageManager languageManager = new LanguageManager(options);
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final Window window;
    private final RenderTarget mainRenderTarget;
    public final GameRenderer gameRenderer;
    private final ClientPacketListener connection;
    private final long started = System.nanoTime();

    /** Starts the game; {@link net.minecraft.client.main.Main#boot()} calls this. */
    public Minecraft() {
        instance = this;
        window = new Window(GpuBackend.forEnvironment(), 854, 480, createTitle());
        mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        PackRepository packs = new PackRepository();
        List<PackResources> resourcePacks = packs.openAllSelected();
        System.out.println("[minecraft] resource packs: " + resourcePacks.stream().map(PackResources::packId).toList());
        try {
            window.setIcon(IconSet.RELEASE.getStandardIcons(packs.getVanillaPack()));
        } catch (IOException e) {
            System.out.println("[minecraft] no window icons: " + e);
        }
        window.listen(keyboardHandler, mouseHandler, events::add);
        gameRenderer = new GameRenderer(this);
        connection = ClientPacketListener.join(this);
        window.setTitle(createTitle() + " - Multiplayer (3rd-party Server)");
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private static String createTitle() {
        return "Minecraft* " + System.getProperty("mc.version", "1.21.11");
    }

    /** Runs the window's queued events, then draws one frame into the main render target. */
    public void runFrame() {
        for (Runnable event; (event = events.poll()) != null; ) event.run();
        float partialTick = (System.nanoTime() - started) % 50_000_000L / 50_000_000f;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mainRenderTarget.drawing(), window.getGuiScale(),
                textureManager);
        try {
            gameRenderer.renderLevel(graphics, partialTick);
            if (showTabList && screen == null) gameRenderer.renderTabList(graphics);
            if (screen != null) screen.extractRenderState(graphics, (int) mouseHandler.guiX(),
                    (int) mouseHandler.guiY(), partialTick);
            toastManager.extractRenderState(graphics);
        } finally {
            graphics.close();
        }
        mainRenderTarget.swap();
        window.present(mainRenderTarget);
    }

    /** A copy of the last finished frame (854x480). */
    public java.awt.image.BufferedImage frameImage() {
        return mainRenderTarget.image();
    }

    /** Opens a screen, or with null closes the open one; the screen closed or replaced gets {@code removed()}. */
    public void setScreenAndShow(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** F7, standing in for the language screen: en_us, ca_es, es_es in turn. */
    void cycleLanguage() {
        languageManager.setSelected(LANGUAGES.get((LANGUAGES.indexOf(options.languageCode) + 1) % LANGUAGES.size()));
        System.out.println("[minecraft] language: " + languageManager.getSelected());
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return connection == null ? null : connection.serverData();
    }
}
