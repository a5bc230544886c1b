/*
 * Checks how ExampleXPaths merges the XPaths of several example selections (commonXPath) and how
 * it makes field paths relative (adjustXPath).
 */
package webquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syvifen.builder.data.Selection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExampleXPathsTest {

	/**
	 * Wraps each XPath in a selection built by the ConfigurationCompilerTest helper; the
	 * LinkedHashSet keeps the given order.
	 */
	static Set<Selection> at(String... xpaths) {
		Set<Selection> examples = new LinkedHashSet<Selection>();
		for (String xpath : xpaths)
			examples.add(ConfigurationCompilerTest.sel(null, xpath, "x", "x"));
		return examples;
	}

	@Test
	void commonXPathOpensTheStepsTheExamplesDifferIn() {
		// Per the expectations below: an index-only difference drops the index, differing tags
		// become *, unequal lengths are joined with |, and an empty set gives null.
		assertEquals("/html[1]/body[1]/div[2]/p", ExampleXPaths.commonXPath(at("/html[1]/body[1]/div[2]/p[1]", "/html[1]/body[1]/div[2]/p[4]")));
		assertEquals("/html[1]/body[1]/*/span[1]", ExampleXPaths.commonXPath(at("/html[1]/body[1]/div[1]/span[1]", "/html[1]/body[1]/ul[1]/span[1]")));
		assertEquals("/td[2] | /td[3]/b[1]", ExampleXPaths.commonXPath(at("/td[2]", "/td[3]/b[1]")));
		assertEquals("/td[2]", ExampleXPaths.commonXPath(at("/td[2]")));
		assertNull(ExampleXPaths.commonXPath(Collections.<Selection>emptySet()));
	}

	@Test
	void fieldXPathsAreMadeRelativeToTheResult() {
		// With true, a path not under /html gets a leading dot; /html paths and already relative
		// ones stay as they are.
		assertEquals("./td[2]", ExampleXPaths.adjustXPath(true, "/td[2]"));
		assertEquals("/html[1]/body[1]/p[1]", ExampleXPaths.adjustXPath(true, "/html[1]/body[1]/p[1]"));
		assertEquals("/html[1]/body[1]/p[1]", ExampleXPaths.adjustXPath(false, "/html[1]/body[1]/p[1]"));
		assertEquals("./td[2]", ExampleXPaths.adjustXPath(true, "./td[2]"));
	}
}
