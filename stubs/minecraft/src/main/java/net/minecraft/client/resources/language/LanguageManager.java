// Stand-in for Minecraft's LanguageManager: only what the cosmetics module and the game loop use.
package net.minecraft.client.resources.language;

import net.minecraft.client.Options;

/** The selected language, kept in the options ({@code languageCode}, e.g. {@code ca_es}). */
public class LanguageManager {

    private final Options options;

    public LanguageManager(Options options) {
        this.options = options;
    }

    public String getSelected() {
        return options.languageCode;
    }

    public void setSelected(String code) {
        options.languageCode = code;
    }
}
