// Stand-in for Minecraft's GameRenderer: makes the avatar renderers and draws the world (a plain front view of
// every player), the tab list and the inventory's player preview.
package net.minecraft.client.renderer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerModelType;

public class GameRenderer {

    private final Minecraft mc;
    private final AvatarRenderer wide;
    private final AvatarRenderer slim;
    private final PlayerTabOverlay tabList;

    public GameRenderer(Minecraft mc) {
        this.mc = mc;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        wide = new AvatarRenderer(context, false);
        slim = new AvatarRenderer(context, true);
        tabList = new PlayerTabOverlay(mc);
    }

    /** Sky and ground, then each player (the local one first) standing in its slot across the frame. */
    public void renderLevel(GuiGraphicsExtractor g, float partialTick) {
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        float ground = h * 0.8f;
        g.fill(0, 0, w, (int) ground, 0xFF8EC3EA);
        g.fill(0, (int) ground, w, h, 0xFF5D8A3A);
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        List<AbstractClientPlayer> players = connection.players();
        SubmitNodeStorage frame = new SubmitNodeStorage(mc);
        for (int i = 0; i < players.size(); i++) {
            submitPlayer(players.get(i), w * (i + 1f) / (players.size() + 1), ground, h * 0.25f, partialTick, frame);
        }
        frame.draw(g);
    }

    public void renderTabList(GuiGraphicsExtractor g) {
        tabList.extractRenderState(g, mc.getWindow().getGuiScaledWidth());
    }

    /** The player with its feet at (x, feetY) of the box, {@code scale} GUI units to a block, clipped to the box. */
    public void renderInBox(GuiGraphicsExtractor g, AbstractClientPlayer player, int x0, int y0, int x1, int y1,
                            float x, float feetY, float scale) {
        SubmitNodeStorage box = new SubmitNodeStorage(mc);
        submitPlayer(player, x, feetY, scale, 1, box);
        Graphics2D g2 = g.graphics();
        Shape clip = g2.getClip();
        g2.clipRect(x0, y0, x1 - x0, y1 - y0);
        box.draw(g);
        g2.setClip(clip);
    }

    /** The skin picks the renderer; a fresh state is extracted and the renderer submits model, layers and name tag. */
    private void submitPlayer(AbstractClientPlayer player, float x, float feetY, float scale, float partialTick,
                              SubmitNodeStorage out) {
        AvatarRenderer renderer = player.getSkin().model() == PlayerModelType.SLIM ? slim : wide;
        AvatarRenderState state = renderer.createRenderState();
        renderer.extractRenderState(player, state, partialTick);
        PoseStack poseStack = new PoseStack();
        // Orthographic front view: x right, y up, +z towards the viewer (GUI y runs down, depth away).
        poseStack.translate(x, feetY, 0);
        poseStack.scale(scale, -scale, -scale);
        renderer.submit(state, poseStack, out);
    }
}
