/*
 * State handed to pipeline stages: Lombok's constructor sets the six final fields and records
 * their parameter names for bean-aware tools, while result and the flag are set later.
 */
package com.syvifen.scraper.data;

import java.beans.ConstructorProperties;
import java.net.URL;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Data
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"scraper", "currentNode", "document", "queryType", "baseUrl", "pipelineStageDataList"})}))
public class ScraperPipelineData {
    // Not set by the constructor, so it is null until setResult is called.
    private Map<String, Object> result;
    private final CompiledScraper scraper;
    private final Node currentNode;
    private final Document document;
    private final Scraper.QueryType queryType;
    private final URL baseUrl;
    private final List<PipelineStageData> pipelineStageDataList;
    private boolean nonDefaultValueFound;
}
