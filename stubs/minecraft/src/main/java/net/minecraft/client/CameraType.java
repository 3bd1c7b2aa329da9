// Stand-in for Minecraft's CameraType: only what the cosmetics module and the game loop use.
package net.minecraft.client;

/** Where the camera sits; F5 steps through them in this order. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }
}
