/*
 * Lombok data holder for one scraper stage: the target property, its value type, the xpaths and
 * how they are read, regex rewriting, image mapping, time zone, locale and a default value.
 */
package com.syvifen.scraper.stage.config.data;

import com.syvifen.scraper.data.DataType.Type;
import com.syvifen.scraper.data.XPathType;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SimpleScraperPipelineStageConfig {

	private String property;
	private String format;
	/**
	 * Values are treated as strings unless a type is set.
	 */
	private Type type = Type.STRING;
	private boolean required;
	/**
	 * Protected so subclasses such as the dynamic config can read the list directly.
	 */
	protected List<String> xpaths;
	private boolean canOverwrite;
	private String regexp;
	private String regexpReplacement;
	private XPathType xpathType = XPathType.TEXTSET;
	@Deprecated
	private String urlTemplate;
	@Deprecated
	private String urlPreProcess;
	private boolean returnXML;
	private Map<String, String> classToImageMap;
	private List<String> lazyImageXPaths;
	private String timeZone;
	private String locale;
	/**
	 * Boxed, so null means unset, as distinct from false.
	 */
	private Boolean compilationDeferred;
	private Object defaultValue;

	/**
	 * Lets subclasses refuse equality with this parent type.
	 */
	public boolean canEqual(Object o) {
		return o instanceof SimpleScraperPipelineStageConfig;
	}

}
