// Stand-in for Minecraft's Screenshot: only what the cosmetics module and the game loop use.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

/** Saves the last finished frame as {@code <dir>/screenshots/<date>_<time>[_n].png}. */
public class Screenshot {

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, stamp + ".png");
        for (int n = 2; file.exists(); n++) file = new File(dir, stamp + "_" + n + ".png");
        Component message;
        try {
            dir.mkdirs();
            // Written on the calling thread in this stub; Minecraft saves screenshots on a
            // background I/O thread.
            ImageIO.write(target.image(), "png", file);
            message = Component.literal("Saved screenshot as " + file.getPath());
        } catch (IOException e) {
            message = Component.literal("Couldn't save screenshot: " + e);
        }
        System.out.println("[minecraft] " + message.getString());
        messages.accept(message);
    }

    private Screenshot() {
    }
}
