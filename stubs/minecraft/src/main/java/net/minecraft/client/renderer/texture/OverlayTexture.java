// Stand-in for Minecraft's OverlayTexture: only NO_OVERLAY.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** No hurt or white flash, packed as Minecraft packs it. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
