package net.renleza.cosmetics.core;

/**
 * Lectura del {@code KeyEvent} de Minecraft per reflexió: {@code key()} dona el codi GLFW i
 * {@code modifiers()} els bits de modificadors.
 */
public final class Keys {

	// Codis GLFW.
	private static final int A = 65, Z = 90;
	private static final int ESCAPE = 256, ENTER = 257, BACKSPACE = 259, DOWN = 264, UP = 265, F3 = 292;
	/** GLFW_MOD_CONTROL | GLFW_MOD_ALT | GLFW_MOD_SUPER (Shift, 1, no compta). */
	private static final int COMMAND_MODS = 2 | 4 | 8;

	/** La tecla és aquesta lletra ("B"). */
	public static boolean is(Object event, String letter) throws ReflectiveOperationException {
		char c = letter(event);
		return c != 0 && String.valueOf(c).equalsIgnoreCase(letter);
	}

	public static boolean isEscape(Object event) throws ReflectiveOperationException {
		return key(event) == ESCAPE;
	}

	public static boolean isF3(Object event) throws ReflectiveOperationException {
		return key(event) == F3;
	}

	/** "BACKSPACE", "ENTER", "UP", "DOWN", o null per a qualsevol altra tecla. */
	public static String special(Object event) throws ReflectiveOperationException {
		return switch (key(event)) {
			case BACKSPACE -> "BACKSPACE";
			case ENTER -> "ENTER";
			case UP -> "UP";
			case DOWN -> "DOWN";
			default -> null;
		};
	}

	/** La lletra A–Z en majúscula, o 0 per a qualsevol altra tecla. */
	public static char letter(Object event) throws ReflectiveOperationException {
		int key = key(event);
		return key >= A && key <= Z ? (char) key : 0;
	}

	/** Ctrl, Alt o Super premuts. */
	public static boolean hasCommandModifier(Object event) throws ReflectiveOperationException {
		return ((int) event.getClass().getMethod("modifiers").invoke(event) & COMMAND_MODS) != 0;
	}

	private static int key(Object event) throws ReflectiveOperationException {
		return (int) event.getClass().getMethod("key").invoke(event);
	}

	private Keys() {
	}
}
