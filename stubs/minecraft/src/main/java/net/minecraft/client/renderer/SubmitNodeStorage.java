// Stand-in for Minecraft's SubmitNodeStorage: keeps one frame's submits as flat quads and name tags and draws
// them with Java2D, the farthest quad first.
package net.minecraft.client.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import org.joml.Vector3f;

/** The poses map to GUI units: x right, y down, z away from the viewer. */
public class SubmitNodeStorage implements SubmitNodeCollector {

    private record Quad(Path2D.Float shape, float depth, Color color) {}

    private record Tag(float x, float y, Component text) {}

    private final Minecraft mc;
    private final List<Quad> quads = new ArrayList<>();
    private final List<Tag> tags = new ArrayList<>();

    public SubmitNodeStorage(Minecraft mc) {
        this.mc = mc;
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType) {
        part.render(poseStack, new Recorder(renderType));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), new Recorder(renderType));
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Component text) {
        Vector3f at = poseStack.last().pose().transformPosition(new Vector3f());
        tags.add(new Tag(at.x, at.y, text));
    }

    public void draw(GuiGraphicsExtractor g) {
        Graphics2D g2 = g.graphics();
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(0.4f));
        // Sorting whole quads by their mean depth takes the place of the per-pixel depth test
        // Minecraft does.
        quads.sort(Comparator.comparingDouble(q -> -q.depth()));
        for (Quad q : quads) {
            g2.setColor(q.color());
            g2.fill(q.shape());
            g2.setColor(q.color().darker());
            g2.draw(q.shape());
        }
        g2.setStroke(stroke);
        for (Tag t : tags) {
            int w = mc.font.width(t.text());
            int x = Math.round(t.x()) - w / 2, y = Math.round(t.y()) - Font.LINE_HEIGHT;
            g.fill(x - 1, y - 1, x + w + 1, y + Font.LINE_HEIGHT, 0x40000000);
            g.text(mc.font, t.text(), x, y, 0xFFFFFFFF);
        }
    }

    /** Takes the vertices of one submit four to a quad; a quad ends with its fourth uv. */
    private final class Recorder implements VertexConsumer {

        private final BufferedImage texture;
        private final float[] xyz = new float[12], uv = new float[8];
        private int n;

        Recorder(RenderType type) {
            texture = mc.getTextureManager().image(type.texture());
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
            n %= 4;
            xyz[n * 3] = p.x;
            xyz[n * 3 + 1] = p.y;
            xyz[n * 3 + 2] = p.z;
            n++;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            uv[n * 2 - 2] = u;
            uv[n * 2 - 1] = v;
            if (n == 4) quad();
            return this;
        }

        /** Coloured from the texture at the mean uv (grey without one), shaded by how it faces the viewer. */
        private void quad() {
            // Each quad gets one flat colour from the texel at its mean uv, unlike Minecraft,
            // which textures every pixel; a texel under half alpha drops the whole quad rather
            // than only its see-through pixels.
            Vector3f a = new Vector3f(xyz[3] - xyz[0], xyz[4] - xyz[1], xyz[5] - xyz[2]);
            Vector3f normal = a.cross(xyz[9] - xyz[0], xyz[10] - xyz[1], xyz[11] - xyz[2]);
            float facing = Math.abs(normal.z) / normal.length();
            if (!(facing > 0.01f)) return;
            int argb = 0xFF9E9E9E;
            if (texture != null) {
                float u = (uv[0] + uv[2] + uv[4] + uv[6]) / 4, v = (uv[1] + uv[3] + uv[5] + uv[7]) / 4;
                argb = texture.getRGB(Math.clamp((int) (u * texture.getWidth()), 0, texture.getWidth() - 1),
                        Math.clamp((int) (v * texture.getHeight()), 0, texture.getHeight() - 1));
                if (argb >>> 24 < 0x80) return;
            }
            float shade = 0.55f + 0.45f * facing;
            Color color = new Color((int) ((argb >> 16 & 255) * shade), (int) ((argb >> 8 & 255) * shade),
                    (int) ((argb & 255) * shade));
            Path2D.Float shape = new Path2D.Float();
            shape.moveTo(xyz[0], xyz[1]);
            for (int i = 1; i < 4; i++) shape.lineTo(xyz[i * 3], xyz[i * 3 + 1]);
            shape.closePath();
            quads.add(new Quad(shape, (xyz[2] + xyz[5] + xyz[8] + xyz[11]) / 4, color));
        }

        /**
         * Colour, overlay, light and normal are ignored in this stub, whereas Minecraft's vertex
         * consumers store them with each vertex.
         */
        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
