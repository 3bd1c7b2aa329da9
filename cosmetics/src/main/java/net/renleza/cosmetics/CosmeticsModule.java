/*
 * Plugs the cosmetics code into the module runtime under the id "cosmetics": install wires logging
 * and the relay from the context, logs the client and game versions, then installs the
 * transformer.
 */
package net.renleza.cosmetics;

import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.module.RelayModule;
import net.renleza.runtime.RenlezaModule;
import net.renleza.runtime.ModuleContext;

/** Entrada del mòdul. */
public final class CosmeticsModule implements RenlezaModule {

	@Override
	public String id() {
		return "cosmetics";
	}

	@Override
	public void install(ModuleContext context) {
		// Initialized first so that the Log.log call further down already has the context's log to
		// write to.
		Log.init(context.log());
		RelayModule.install(context.relay());
		Log.log("cosmetics: instal·lant (client " + context.clientVersion()
				+ ", Minecraft " + context.minecraftVersion() + ")");
		Transformer.install(context.instrumentation());
	}
}
