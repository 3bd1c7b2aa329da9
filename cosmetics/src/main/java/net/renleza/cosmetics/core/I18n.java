package net.renleza.cosmetics.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Traducció de les cadenes de text de la interfície del mòdul (tres idiomes:
 * anglès, català i espanyol). Segueix l'idioma de Minecraft
 * (Mc.languageCode()), el torna a consultar en calent sense reiniciar, i si
 * el de Minecraft no el tenim fallem a l'anglès.
 *
 * Les claus són l'anglès literal: en anglès tr(clau) retorna directament la
 * clau. Les taules són JSON a /lang/*.json.
 */
public final class I18n {

	/** Codis suportats pel mòdul (els de Minecraft que no sigui un d'aquests → anglès). */
	public static final String[] LANGUAGES = { "en", "ca", "es" };

	/** Cada quant es consulta l'idioma de Minecraft (nanosegons). */
	private static final long RECHECK_NANOS = 1_000_000_000L;

	/**
	 * Only table() reads or writes this map, and table() is synchronized. A language file is
	 * parsed at most once per process.
	 */
	private static final Map<String, Map<String, String>> TABLES = new HashMap<>();
	private static volatile String current = "en";
	/**
	 * Zero means "never checked", so the first call to language() always asks Minecraft.
	 */
	private static long checkedAt;

	/** "ca_ES" / "CA-ES" / "ca" → "ca"; si no el tenim → "en". */
	public static String resolve(String lang) {
		if (lang == null) return "en";
		// Locale.ROOT keeps lower-casing the same whatever the JVM locale is. For example "CA-ES"
		// becomes "ca_es", whose base is "ca".
		lang = lang.toLowerCase(Locale.ROOT).replace('-', '_');
		int us = lang.indexOf('_');
		String base = us < 0 ? lang : lang.substring(0, us);
		return base.equals("ca") ? "ca" : base.equals("es") ? "es" : "en";
	}

	/** Idioma vigent, tornant a consultar el de Minecraft cada segon (en calent). */
	public static String language() {
		long now = System.nanoTime();
		if (checkedAt == 0L || now - checkedAt >= RECHECK_NANOS) {
			// The time is stamped before the query, so a call that throws is not retried until a
			// second has passed.
			checkedAt = now;
			try {
				String real = Mc.languageCode();
				// A null code keeps the current language.
				if (real != null) current = resolve(real);
			} catch (Throwable ignored) {
				// si no es pot consultar, es manté l'idioma vigent.
			}
		}
		return current;
	}

	/** Tradueix amb substitució de placeholders {0}, {1}, ... */
	public static String tr(String key, Object... args) {
		return format(lookup(language(), key), args);
	}

	/** Tradueix en un idioma concret. */
	public static String trIn(String lang, String key, Object... args) {
		return format(lookup(lang, key), args);
	}

	private static String lookup(String lang, String key) {
		String s = table(lang).get(key);
		// A missing key falls back to the English table, and then to the key itself.
		if (s == null && !lang.equals("en")) s = table("en").get(key); // fallback a anglès
		return s != null ? s : key; // l'anglès és la clau mateixa
	}

	private static String format(String s, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			// A placeholder with no matching argument is left as literal text.
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}

	private static synchronized Map<String, String> table(String lang) {
		Map<String, String> cached = TABLES.get(lang);
		if (cached != null) return cached;
		Map<String, String> t = new HashMap<>();
		try (InputStream in = I18n.class.getResourceAsStream("/lang/" + lang + ".json")) {
			if (in != null) {
				Object parsed = MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				for (Map.Entry<String, Object> e : MiniJson.obj(parsed).entrySet()) {
					if (e.getValue() instanceof String s) t.put(e.getKey(), s);
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.log("I18N: no s'ha pogut carregar " + lang + ": " + e);
		}
		// A missing or unreadable file is cached as an empty map, so it is not reloaded and every
		// lookup falls through to English.
		TABLES.put(lang, t);
		return t;
	}

	private I18n() {
	}
}
