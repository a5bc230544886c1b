/*
 * Mutable Lombok data bean carrying XPath expressions, a regular expression and dynamic XPath
 * mappings; the deprecated string map sits beside an immutable map of DynamicXPath entries.
 */
package com.syvifen.builder.api.builder.data;

import com.google.common.collect.ImmutableMap;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SimpleHighlightingConfig {
	
	private List<String> xPaths;
	private String regexp;
	@Deprecated
	private Map<String, String> dynamicXPaths;
	private ImmutableMap<String, DynamicScraperPipelineStageConfig.DynamicXPath> checkedDynamicXPaths;
	
}
