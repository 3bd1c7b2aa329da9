// Stand-in for Minecraft's Options: only what the cosmetics module and the game loop use.
package net.minecraft.client;

/** The player's settings: the language (system property {@code mc.lang}) and the camera type. */
public class Options {

    public String languageCode = System.getProperty("mc.lang", "en_us");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
