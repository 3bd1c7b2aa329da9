package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A wardrobe emote chosen on the wheel poses the local player's six parts until it ends, with the camera. */
class EmoteTest {

    private static final String[] BONES = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    @TempDir
    static Path wardrobe;

    @Test
    void wardrobeEmotePosesTheLocalPlayer() throws Exception {
        // A one-second emote, "pose", that turns bone i by 10·(i+1) degrees, in wheel sector 4 (lit when the wheel opens).
        StringBuilder animators = new StringBuilder();
        for (int i = 0; i < BONES.length; i++) {
            animators.append(i == 0 ? "" : ",").append("\"").append(i).append("\":{\"name\":\"").append(BONES[i])
                    .append("\",\"keyframes\":[{\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":")
                    .append(10 * (i + 1)).append(",\"y\":0,\"z\":0}]}]}");
        }
        Path pose = Files.createDirectories(wardrobe.resolve("cache/pose"));
        Files.writeString(pose.resolve("pose.bbmodel"),
                "{\"animations\":[{\"name\":\"pose\",\"length\":1,\"animators\":{" + animators + "}}]}");
        Files.writeString(pose.resolve("pose.hmc.json"), "{\"kind\":\"emote\",\"name\":\"Pose\"}");
        Files.writeString(wardrobe.resolve("equipped.json"),
                "{\"11111111111111111111111111111111\":{\"emotes\":[null,null,null,null,\"pose\"]}}");
        Game g = Game.start("renleza.wardrobe=" + wardrobe).frames(2);
        // With no world file the local player is the only one drawn, so the wide renderer's model is its model.
        Field wide = GameRenderer.class.getDeclaredField("wide");
        wide.setAccessible(true);
        PlayerModel model = ((AvatarRenderer) wide.get(g.mc.gameRenderer)).getModel();
        List<ModelPart> parts = List.of(model.head, model.body, model.rightArm, model.leftArm, model.rightLeg,
                model.leftLeg);

        long start = System.nanoTime();
        g.press(66).click(427, 240, 0).release(66);
        assertEquals(CameraType.THIRD_PERSON_FRONT, g.mc.options.getCameraType());
        assertEquals(List.of("pose"), Game.relay().emotes());
        int posed = 0;
        while (!Game.log().contains("emote acabat: pose") && System.nanoTime() - start < 10_000_000_000L) {
            for (int i = 0; i < parts.size(); i++) {
                assertEquals(Math.toRadians(10 * (i + 1)), Math.abs(parts.get(i).xRot), 1e-4, BONES[i]);
            }
            posed++;
            g.frames(1);
        }
        assertTrue(System.nanoTime() - start >= 1_000_000_000L && posed > 1, "posed for its second: " + posed);
        g.frames(1);
        for (ModelPart part : parts) assertTrue(Math.abs(part.xRot) <= 0.1, "back at rest");
        assertEquals(CameraType.FIRST_PERSON, g.mc.options.getCameraType());
    }
}
