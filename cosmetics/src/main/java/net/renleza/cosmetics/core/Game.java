package net.renleza.cosmetics.core;

import java.lang.invoke.MethodHandles;

/** El class loader de Minecraft, i la definició de classes generades al costat de les seves. */
public final class Game {

	/** The last loader seen by the transformer for a net/minecraft/ class. */
	private static volatile ClassLoader loader;

	/** Cridat pel transformer per a cada classe de Minecraft. Null (bootstrap) no compta. */
	public static void note(ClassLoader seen) {
		if (seen != null) loader = seen;
	}

	/** El loader de Minecraft; abans que se n'hagi vist cap, el del fil o el del sistema. */
	public static ClassLoader loader() {
		ClassLoader l = loader;
		if (l == null) l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : ClassLoader.getSystemClassLoader();
	}

	/**
	 * Defineix la classe generada al loader i al paquet de la seva superclasse (els bytes han de
	 * dir aquest mateix paquet) i la retorna.
	 */
	public static Class<?> define(byte[] bytes, String superclassName) throws ReflectiveOperationException {
		Class<?> superclass = Class.forName(superclassName, false, loader());
		return MethodHandles.privateLookupIn(superclass, MethodHandles.lookup()).defineClass(bytes);
	}

	private Game() {
	}
}
