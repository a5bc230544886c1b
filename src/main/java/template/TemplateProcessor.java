package template;

import encoding.UrlEncoder;

import json.JsonMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

/**
 * Expands URL templates: {page} and {offset} become the page number and the result offset, any
 * other {name} the URL-encoded value of name in the object processed, the input or the values (in
 * this order), else the default value.
 */
@RequiredArgsConstructor
public class TemplateProcessor {
	/**
	 * Only word characters form a name, so "{page-no}" is not a placeholder and stays literal.
	 */
	private static final Pattern placeholder = Pattern.compile("\\{(\\w+)\\}");
	private static final JsonMapper json = new JsonMapper();

	private final String defaultValue;
	private final int page;
	private final int offset;
	private final Object input;
	private final Map<String, ?> values;

	public String process(String urlTemplate, Object item) {
		Matcher m = placeholder.matcher(urlTemplate);
		// appendReplacement and appendTail are called with a StringBuffer here.
		StringBuffer url = new StringBuffer();
		while (m.find())
			m.appendReplacement(url, Matcher.quoteReplacement(valueOf(m.group(1), item)));
		m.appendTail(url);
		return url.toString();
	}

	private String valueOf(String name, Object item) {
		// Page and offset are numbers and are not URL-encoded.
		if (name.equals("page"))
			return String.valueOf(page);
		if (name.equals("offset"))
			return String.valueOf(offset);
		// Sources are searched in this order: the item, then the input, then the values. A null
		// source or a null value falls through to the next source.
		for (Object source : Arrays.asList(item, input, values)) {
			if (source == null)
				continue;
			// A source that is not a Map is turned into one by the JSON mapper.
			Object value = (source instanceof Map ? (Map<?, ?>) source : json.toMap(source)).get(name);
			if (value != null)
				return UrlEncoder.encode(value.toString());
		}
		// The default value is returned as it is, not URL-encoded.
		return defaultValue;
	}
}
