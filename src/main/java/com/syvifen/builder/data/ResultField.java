/*
 * Carries a field's extraction settings, with its type as a plain string, plus example selections
 * taken from multi-result and single-result pages.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.XPathType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-arguments constructor takes parameters in field order, so reordering fields breaks
 * positional calls.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResultField {
	private String property;
	private String type;
	private String format;
	private String regexpReplacement;
	private String xpath;
	private boolean custom;
	private List<Selection> examples;
	private List<Selection> singleResultExamples;
	private boolean required;
	private Object defaultValue;
	private XPathType xpathType;
}
