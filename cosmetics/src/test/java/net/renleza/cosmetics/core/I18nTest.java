package net.renleza.cosmetics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class I18nTest {

	@Test
	void resolvesMinecraftLanguageCodes() {
		assertEquals("ca", I18n.resolve("ca_ES"));
		assertEquals("es", I18n.resolve("ES-es"));
		assertEquals("ca", I18n.resolve("ca"));
		assertEquals("en", I18n.resolve("fr_fr"));
		assertEquals("en", I18n.resolve(null));
	}

	@Test
	void fallsBackToEnglishThenToTheKey() {
		assertEquals("Ajustos", I18n.trIn("ca", "menu.tab.settings"));
		// No table for "fr": the English one answers.
		assertEquals("Settings", I18n.trIn("fr", "menu.tab.settings"));
		// Nor in English: the key itself, still formatted.
		assertEquals("no.such.key 5", I18n.trIn("ca", "no.such.key {0}", 5));
	}
}
