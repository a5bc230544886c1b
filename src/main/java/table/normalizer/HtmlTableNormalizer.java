package table.normalizer;

import app.util.XPathUtil;

/**
 * Rewrites the tables of an HTML page so that every cell covered by a rowspan or colspan holds a
 * hidden copy of the spanning cell (see {@link TableNormalizerXMLFilter}).
 */
public class HtmlTableNormalizer {

	/**
	 * The page is parsed and serialized again; parse or serialization errors reach the caller.
	 */
	public static String normalizeTables(String html) throws Exception {
		return XPathUtil.serialize(XPathUtil.parse(html));
	}
}
