package webquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syvifen.builder.data.Selection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LibraryLoaderTest {

	static Set<Selection> at(String... xpaths) {
		Set<Selection> examples = new LinkedHashSet<Selection>();
		for (String xpath : xpaths)
			examples.add(CompilationResultTest.sel(null, xpath, "x", "x"));
		return examples;
	}

	@Test
	void commonXPathOpensTheStepsTheExamplesDifferIn() {
		assertEquals("/html[1]/body[1]/div[2]/p", LibraryLoader.commonXPath(at("/html[1]/body[1]/div[2]/p[1]", "/html[1]/body[1]/div[2]/p[4]")));
		assertEquals("/html[1]/body[1]/*/span[1]", LibraryLoader.commonXPath(at("/html[1]/body[1]/div[1]/span[1]", "/html[1]/body[1]/ul[1]/span[1]")));
		assertEquals("/td[2] | /td[3]/b[1]", LibraryLoader.commonXPath(at("/td[2]", "/td[3]/b[1]")));
		assertEquals("/td[2]", LibraryLoader.commonXPath(at("/td[2]")));
		assertNull(LibraryLoader.commonXPath(Collections.<Selection>emptySet()));
	}

	@Test
	void fieldXPathsAreMadeRelativeToTheResult() {
		assertEquals("./td[2]", LibraryLoader.adjustXPath(true, "/td[2]"));
		assertEquals("/html[1]/body[1]/p[1]", LibraryLoader.adjustXPath(true, "/html[1]/body[1]/p[1]"));
		assertEquals("/html[1]/body[1]/p[1]", LibraryLoader.adjustXPath(false, "/html[1]/body[1]/p[1]"));
		assertEquals("./td[2]", LibraryLoader.adjustXPath(true, "./td[2]"));
	}
}
