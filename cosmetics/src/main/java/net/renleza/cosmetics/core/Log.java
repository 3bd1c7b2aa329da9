package net.renleza.cosmetics.core;

import java.util.function.Consumer;

/**
 * Registre del mòdul. Abans d'init (o sense sortida del runtime) les línies van a la sortida
 * estàndard, així no se'n perd cap.
 */
public final class Log {

	private static volatile Consumer<String> sink;

	/** Pren la sortida que dona {@code ModuleContext.log()}. */
	public static void init(Consumer<String> out) {
		sink = out;
	}

	/** Synchronized: the wheel textures also log from their background thread. */
	public static synchronized void log(String line) {
		Consumer<String> out = sink;
		if (out != null) out.accept(line);
		else System.out.println(line);
	}

	private Log() {
	}
}
