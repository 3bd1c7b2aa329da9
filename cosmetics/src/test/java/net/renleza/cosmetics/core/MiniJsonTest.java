package net.renleza.cosmetics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MiniJsonTest {

	@Test
	void malformedTextThrowsIllegalArgument() {
		// One per error the parser names: end, extra text, key, ':', ']', value, number, string, escapes, control char.
		for (String bad : new String[] { "", "1 2", "{a\":1}", "{\"a\" 1}", "[1", "[1,]", "01", "tru", "\"abc",
				"\"a\\x\"", "\"\\u12zz\"", "\"a\nb\"" })
			assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
	}

	@Test
	void numbersAreDoublesAndWrittenTextReadsBackTheSame() {
		Map<String, Object> in = new LinkedHashMap<>();
		in.put("z", "q\"\\/\n\t\u0001é");
		in.put("a", Arrays.asList(40.0, -2.5e-7, true, false, null));
		in.put("m", Map.of());
		in.put("l", List.of());
		String text = MiniJson.write(in);
		Object back = MiniJson.parse(text);
		assertEquals(in, back);
		// Key order survives too, and whole numbers lose their ".0".
		assertEquals(text, MiniJson.write(back));
		assertEquals("40\n", MiniJson.write(40.0));
		assertEquals("null\n", MiniJson.write(Double.NaN));
		assertEquals(List.of(1.0, -25.0), MiniJson.parse("[1, -2.5E1]"));
	}
}
