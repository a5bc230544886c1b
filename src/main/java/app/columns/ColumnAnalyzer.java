package app.columns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.XPathUtil;
import extract.RowResults;

/**
 * Reads the values of a column: each value is the serialized markup of one cell (plain text for a
 * text cell). The tests look at the visible text of a value or at its tags.
 */
public class ColumnAnalyzer {
	/**
	 * A currency sign, or one of these codes as a whole word; a code inside a longer word such as
	 * "USDX" does not count.
	 */
	private static final String CURRENCY = "(?:[$\u00a2\u00a3\u00a5\u20ac\u20a4\u20b9]|\\b(?:USD|EUR|GBP|JPY|CHF|CAD|AUD)\\b)";
	// the number form of the discarded pattern in DataSuggester
	private static final String NUMBER = "-? ?(?:\\d{4,}|(?:0|[0-9]\\d{0,3}(?:[,.]\\d{2,4})*))(?:[,.]\\d+)?";
	/**
	 * An optional minus, then four or more plain digits or groups split by ',' or '.', then an
	 * optional decimal part. "1,299.00", "- 5" and "12345" match; "1.2.3" does not.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER);
	/**
	 * The sign may come before or after the number, with at most one space between them, as in "$
	 * 5" or "12,50 EUR".
	 */
	private static final Pattern PRICE = Pattern.compile(CURRENCY + " ?" + NUMBER + "|" + NUMBER + " ?" + CURRENCY);
	private static final Pattern CURRENCY_PATTERN = Pattern.compile(CURRENCY);
	private static final String MONTH = "(?:jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\\.?";
	/**
	 * Case-insensitive, so month names match in any case. Digits are not range-checked, so a month
	 * number of 13 still matches.
	 */
	private static final Pattern DATE = Pattern.compile("(?i)\\d{4}-\\d{1,2}-\\d{1,2}(?:[ T]\\d{1,2}:\\d{2}(?::\\d{2})?)?"
			+ "|\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}"
			+ "|\\d{1,2}\\.? " + MONTH + ",? \\d{4}"
			+ "|" + MONTH + " \\d{1,2}(?:st|nd|rd|th)?,? \\d{4}");
	/**
	 * Group 1 is '/' for a closing tag, group 2 is the tag name and group 3 is the attribute text.
	 * A '>' inside a quoted attribute ends the match early.
	 */
	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][\\w:-]*)([^>]*)>");
	/**
	 * Only a quoted href is found: group 1 holds a double-quoted value, group 2 a single-quoted
	 * one.
	 */
	private static final Pattern HREF = Pattern.compile("\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	/**
	 * One row's cells as value strings; blank cells give no value. The data type does not change
	 * the values.
	 */
	public static ArrayList<String> analyze(String dataType, Node[] rowCells) {
		ArrayList<String> values = new ArrayList<String>();
		for (Node cell : rowCells) {
			String value = XPathUtil.serialize(cell).trim();
			if (value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * A column is a list when any one row has more than one value; null rows are skipped.
	 */
	public static boolean isListColumn(RowResults column) {
		for (ArrayList<String> values : column.valuesByRow.values()) {
			if (values != null && values.size() > 1) {
				return true;
			}
		}
		return false;
	}

	/** All values of all rows, in row order. */
	public static List<String> getListValues(RowResults column) {
		List<String> result = new ArrayList<String>();
		// Row order is the iteration order of valuesByRow.
		for (ArrayList<String> values : column.valuesByRow.values()) {
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}

	/** The first value of each row that has one. */
	public static List<String> getValues(RowResults column) {
		List<String> result = new ArrayList<String>();
		for (ArrayList<String> values : column.valuesByRow.values()) {
			if (values != null && values.size() > 0) {
				result.add(values.get(0));
			}
		}
		return result;
	}

	public static boolean arePrices(List<String> values) {
		return all(values, PRICE);
	}

	public static boolean areDates(List<String> values) {
		return all(values, DATE);
	}

	public static boolean areNumbers(List<String> values) {
		return all(values, NUMBER_PATTERN);
	}

	/**
	 * Uses find, not matches, so a price anywhere in the text counts, as in "from $5".
	 */
	public static boolean hasPrices(List<String> values) {
		for (String value : values) {
			if (PRICE.matcher(text(value)).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A currency sign or code anywhere in the text counts, with or without a number.
	 */
	public static boolean hasCurrency(List<String> values) {
		for (String value : values) {
			if (CURRENCY_PATTERN.matcher(text(value)).find()) {
				return true;
			}
		}
		return false;
	}

	/** The text all values share, or null. */
	public static String constantValue(List<String> values) {
		// Texts are compared, not markup, so "<b>x</b>" and "x" are equal. An empty list gives
		// null.
		String constant = null;
		for (String value : values) {
			String text = text(value);
			if (constant == null) {
				constant = text;
			} else if (!constant.equals(text)) {
				return null;
			}
		}
		return constant;
	}

	/** True if a value holds an element inside its outer element, other than an image. */
	public static boolean containsHtml(List<String> values) {
		for (String value : values) {
			List<String> tags = openTags(value);
			// When the value is itself an element, its own outer tag is tags[0] and is skipped.
			// Images alone never count.
			for (int i = isElement(value) ? 1 : 0; i < tags.size(); i++) {
				if (!tags.get(i).equals("img")) {
					return true;
				}
			}
		}
		return false;
	}

	/** True if no value holds an element inside it, so each is text or a text-only element. */
	public static boolean arePlainText(List<String> values) {
		for (String value : values) {
			// One opening tag is allowed only when it is the value's outer element: "<b>x</b>"
			// passes, "x <b>y</b>" fails.
			if (openTags(value).size() > (isElement(value) ? 1 : 0)) {
				return false;
			}
		}
		return true;
	}

	/** True if every value is a link element with an href. */
	public static boolean areLinks(List<String> values) {
		for (String value : values) {
			if (href(value) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The visible text of the values, with tags dropped; the same as constantValue.
	 */
	public static String constantLinkText(List<String> values) {
		return constantValue(values);
	}

	/**
	 * Null on an empty list or when two hrefs differ.
	 */
	public static String constantLinkHref(List<String> values) {
		String constant = null;
		for (String value : values) {
			String href = href(value);
			if (constant == null) {
				constant = href;
			} else if (!constant.equals(href)) {
				return null;
			}
		}
		return constant;
	}

	public static boolean hasJavascriptLinks(List<String> values) {
		for (String value : values) {
			String href = href(value);
			// Case and surrounding spaces are ignored, so " JavaScript:void(0)" counts.
			if (href != null && href.trim().toLowerCase().startsWith("javascript:")) {
				return true;
			}
		}
		return false;
	}

	/** True if every value is one image element. */
	public static boolean areImages(List<String> values) {
		for (String value : values) {
			List<String> tags = openTags(value);
			// Exactly one opening tag, an img, which must start the value; text after it is
			// allowed.
			if (tags.size() != 1 || !tags.get(0).equals("img") || !isElement(value)) {
				return false;
			}
		}
		return true;
	}

	/** True if every value holds images and no text. */
	public static boolean areImageLists(List<String> values) {
		for (String value : values) {
			// Only visible text counts, so white space or &nbsp; alone counts as no text.
			if (!openTags(value).contains("img") || text(value).length() > 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasAnyImage(List<String> values) {
		for (String value : values) {
			if (openTags(value).contains("img")) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasAnyLink(List<String> values) {
		for (String value : values) {
			Matcher m = TAG.matcher(value);
			while (m.find()) {
				// Unlike areLinks, this looks at every tag in the value, not only the outer one,
				// and needs a quoted href.
				if (m.group(1).isEmpty() && m.group(2).equalsIgnoreCase("a") && HREF.matcher(m.group(3)).find()) {
					return true;
				}
			}
		}
		return false;
	}

	/** True if every link holds an image. */
	public static boolean linksHaveImages(List<String> values) {
		for (String value : values) {
			if (!openTags(value).contains("img")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first image in the column's cells whose src differs from the src of the first image, so
	 * the images change from row to row; null if there is none.
	 */
	public static Object findDynamicImage(RowResults column) {
		// Cells that are not elements, such as text nodes, give no images.
		String firstSrc = null;
		if (column.cells == null) {
			return null;
		}
		for (Node[] row : column.cells) {
			if (row == null) {
				continue;
			}
			for (Node cell : row) {
				List<Element> images = new ArrayList<Element>();
				if (cell instanceof Element) {
					Element e = (Element) cell;
					if ("img".equalsIgnoreCase(e.getLocalName())) {
						images.add(e);
					}
					// getElementsByTagName returns only descendants, so an outer img is not added
					// twice.
					NodeList nl = e.getElementsByTagName("img");
					for (int i = 0; i < nl.getLength(); i++) {
						images.add((Element) nl.item(i));
					}
				}
				for (Element img : images) {
					String src = img.getAttribute("src");
					if (firstSrc == null) {
						firstSrc = src;
					} else if (!firstSrc.equals(src)) {
						return img;
					}
				}
			}
		}
		return null;
	}

	/** A text as a label identifier: its words in upper case joined by '_'; "Price:" gives "PRICE". */
	public static String toLabel(String text) {
		// "Unit price (USD)" gives "UNIT_PRICE_USD"; a text of only punctuation gives an empty
		// label.
		return text.trim().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replace(' ', '_').toUpperCase();
	}

	/**
	 * A class name or label as lower-case words separated by single spaces: "productTitle",
	 * "product-title" and "PRODUCT_TITLE" all give "product title".
	 */
	public static String toWords(String name) {
		// Only a lower-case letter followed by an upper-case one splits a word, so "HTMLTitle"
		// gives "htmltitle".
		return name.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2").replaceAll("[\\s_\\-.]+", " ").trim().toLowerCase();
	}

	/**
	 * The whole visible text of every value must match; an empty list gives true.
	 */
	private static boolean all(List<String> values, Pattern pattern) {
		for (String value : values) {
			if (!pattern.matcher(text(value)).matches()) {
				return false;
			}
		}
		return true;
	}

	/** The visible text of a value: tags dropped, entities decoded, white space collapsed. */
	private static String text(String value) {
		// Tags become spaces, so "<b>a</b><b>b</b>" reads "a b", not "ab". Tags are dropped before
		// decoding, so "&lt;b&gt;" stays as text.
		return decode(value.replaceAll("<[^>]*>", " ")).replaceAll("[\\s\u00a0]+", " ").trim();
	}

	private static String decode(String markup) {
		Matcher m = NUMERIC_ENTITY.matcher(markup);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int c = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
			// quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(c))));
		}
		markup = m.appendTail(sb).toString();
		// Numeric entities are decoded first. "&amp;" comes last in the LinkedHashMap, so
		// "&amp;lt;" gives "&lt;", not "<".
		for (Map.Entry<String, String> e : ENTITIES.entrySet()) {
			markup = markup.replace(e.getKey(), e.getValue());
		}
		return markup;
	}

	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(?:(\\d{1,7})|[xX]([0-9a-fA-F]{1,6}));");

	private static final Map<String, String> ENTITIES = new java.util.LinkedHashMap<String, String>();
	static {
		ENTITIES.put("&nbsp;", " ");
		ENTITIES.put("&lt;", "<");
		ENTITIES.put("&gt;", ">");
		ENTITIES.put("&quot;", "\"");
		ENTITIES.put("&apos;", "'");
		ENTITIES.put("&amp;", "&");
	}

	private static boolean isElement(String value) {
		return value.startsWith("<") && TAG.matcher(value).lookingAt();
	}

	/** Names of the opening tags in a value, in lower case and document order. */
	private static List<String> openTags(String value) {
		List<String> tags = new ArrayList<String>();
		Matcher m = TAG.matcher(value);
		while (m.find()) {
			if (m.group(1).isEmpty()) {
				tags.add(m.group(2).toLowerCase());
			}
		}
		return tags;
	}

	/** The href of a value that is a link element, else null. */
	private static String href(String value) {
		Matcher m = TAG.matcher(value);
		// Only the first tag decides: a value that starts with another element has no href, even
		// when it holds a link.
		if (!isElement(value) || !m.lookingAt() || !m.group(2).equalsIgnoreCase("a")) {
			return null;
		}
		Matcher h = HREF.matcher(m.group(3));
		if (!h.find()) {
			return null;
		}
		// Entities are decoded, so "&amp;" in the markup gives '&' in the href.
		return decode(h.group(1) != null ? h.group(1) : h.group(2));
	}
}
