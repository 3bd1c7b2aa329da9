package net.renleza.cosmetics.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.CameraType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The unattended hooks fire at their fixed frames (OverlayModule): warm 60, camera 300, menu 1200-1800. */
class HooksTest {

    private static final int BANNER = 0xC0392B;

    @TempDir
    static Path dir;

    @Test
    void hooksFireAtTheirFrames() throws Exception {
        Path wardrobe = dir.resolve("wardrobe");
        for (String id : new String[] {"tophat", "wave"}) {
            Path item = Files.createDirectories(wardrobe.resolve("cache").resolve(id));
            for (String ext : new String[] {".bbmodel", ".hmc.json"}) {
                Files.copy(Path.of("../stubs/wardrobe/cache", id, id + ext), item.resolve(id + ext));
            }
        }
        Path equipped = Files.writeString(wardrobe.resolve("equipped.json"),
                "{\"11111111111111111111111111111111\":{\"cosmetics\":{\"head\":\"tophat\"},\"emotes\":[null,\"wave\"]}}");
        // The picker's "none" card (GUI 178,112) is clicked at frame 1250; "owners" off keeps the local player from
        // wearing, so baking the top hat is warm's doing alone.
        Game g = Game.start("renleza.wardrobe=" + wardrobe, "renleza.shot=100,1300", "renleza.shot.dir=" + dir,
                "renleza.click=1250:356:224", "renleza.camera=THIRD_PERSON_BACK", "renleza.menu.auto=true",
                "renleza.menu.picker=true", "renleza.cosmetic.warm=true", "renleza.debug.banner=true",
                "renleza.mc.version=1.21.11", "renleza.off=owners");

        assertEquals(BANNER, rgb(g.frames(60).mc.frameImage()), "banner");
        assertFalse(Game.log().contains("model construït («tophat»"));
        g.frames(1);
        assertTrue(Game.log().contains("model construït («tophat»"), "warm at 60");

        assertEquals(0, shots().length);
        g.frames(40);
        assertEquals(1, shots().length, "shot at 100");
        assertEquals(BANNER, rgb(ImageIO.read(shots()[0])), "the shot holds the frame");

        g.frames(199);
        assertEquals(CameraType.FIRST_PERSON, g.mc.options.getCameraType());
        g.frames(1);
        assertEquals(CameraType.THIRD_PERSON_BACK, g.mc.options.getCameraType());

        assertNull(g.frames(899).mc.screen);
        assertNotNull(g.frames(1).mc.screen, "menu at 1200");
        assertTrue(Files.readString(equipped).contains("tophat"));
        g.frames(50);
        assertFalse(Files.readString(equipped).contains("tophat"), "the click chose none in the head picker");
        g.frames(50);
        assertEquals(2, shots().length, "shot at 1300");

        g.frames(199);
        assertNull(Game.relay().lastEmote());
        g.frames(1);
        assertEquals("wave", Game.relay().lastEmote(), "emote at 1500");
        assertNotNull(g.frames(299).mc.screen);
        assertNull(g.frames(1).mc.screen, "closed at 1800");
    }

    private static File[] shots() {
        File[] files = dir.resolve("screenshots").toFile().listFiles();
        return files == null ? new File[0] : files;
    }

    private static int rgb(java.awt.image.BufferedImage image) {
        return image.getRGB(20, 20) & 0xFFFFFF;
    }
}
