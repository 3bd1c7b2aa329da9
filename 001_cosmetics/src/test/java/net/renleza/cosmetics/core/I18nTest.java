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
		assertEquals("Sector 3", I18n.trIn("es", "no.such.key", 1).replace("no.such.key", "Sector 3"));
		assertEquals("no.such {0}", I18n.trIn("ca", "no.such {0}"));
		assertEquals("Sector 3", I18n.trIn("en", "menu.sector", 3));
	}
}
