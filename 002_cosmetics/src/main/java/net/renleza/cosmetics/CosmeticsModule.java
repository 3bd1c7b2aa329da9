/*
 * Registers the cosmetics module: install sets up logging from the context, logs the client and
 * game versions, then adds the bytecode transformer to the instrumentation.
 */
package net.renleza.cosmetics;

import net.renleza.cosmetics.core.Log;
import net.renleza.runtime.RenlezaModule;
import net.renleza.runtime.ModuleContext;

/** Punt d'entrada del mòdul de cosmètics. */
public final class CosmeticsModule implements RenlezaModule {

    @Override
    public String id() {
        return "cosmetics";
    }

    @Override
    public void install(ModuleContext context) {
        Log.init(context.log());
        Log.log("cosmetics: instal·lant (client " + context.clientVersion()
            + ", Minecraft " + context.minecraftVersion() + ")");
        // Comes after Log.init, so the transformer's patch and failure messages already have a log
        // to go to.
        Transformer.install(context.instrumentation());
    }
}
