/*
 * Describes one value to pull from a page: where to find it by XPath, how to rewrite it with a
 * regular expression, its type and format, and whether it is required or falls back to a default.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.XPathType;

import lombok.Data;

import java.util.Map;

@Data
public class DataField {
	private String property;
	/**
	 * Starts as STRING until a setter changes it.
	 */
	private DataType.Type type = DataType.Type.STRING;
	private String format;
	private String regexp;
	private String regexpReplacement;
	private String xpath;
	private XPathType xpathType;
	private Map<String, String> classToImageUrl;
	private String lazyImageXPath;
	private boolean required;
	private boolean custom;
	private Object defaultValue;
}
