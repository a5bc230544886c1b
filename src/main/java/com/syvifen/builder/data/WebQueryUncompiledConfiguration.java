/*
 * Mutable bean that holds the editable, not yet compiled settings of a web query: browser and
 * login actions, example selections, result fields, URL templates, pagination, JavaScript, locale
 * and auth options. Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 * The hand-written singleResultOnly accessors take the place of the generated ones, so the legacy
 * flag is only written through to mappingMode. New instances start in SIMPLE mode with the HTML
 * query type and a maxPages of 10.
 */
package com.syvifen.builder.data;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Scraper;
import lombok.Data;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Data
public class WebQueryUncompiledConfiguration {

    public static final int DEFAULT_MAX_PAGES = 1;

    public enum DateLocaleFormat { US, INTERNATIONAL, TEXT }

    public enum MappingMode {
        SINGLE, MULTI, AUTO
    }

    private TableDOM tableDOM;
    private AutoDataContainerConfiguration autoDataContainerConfiguration;

    private List<UncompiledWebQueryBrowserAction> browserActions;
    private List<UncompiledWebQueryBrowserAction> loginBrowserActions;

    /**
     * A LinkedHashSet keeps examples in insertion order and drops a selection that equals one
     * already held.
     */
    private LinkedHashSet<Selection> resultExamples;
    private LinkedHashSet<Selection> errorExamples;
    private LinkedHashSet<Selection> noResultsExamples;
    private LinkedHashSet<Selection> resultsCountExamples;

    private int ignoreResults = 0;
    private String xpath;
    private List<ResultField> resultFields;
    private boolean javascriptDisabledForLogin;
    private boolean javascriptDisabled;
    private boolean javascriptDisabledForResultsPage;
    private String javascriptWhitelist;
    private boolean http10;
    private String resultsPageUrl;
    private String resultUrlTemplate;
    private String resultUrlPreProcess;
    private boolean skipHtmlTransform;
    private boolean notUsingDefaultResultUrlExtraction;
    private String cookiesUrl;
    private String paginationUrl;
    private int maxPages = 10;

    private QueryExamples queryExamples;
    private List<Page> pageExamples;

    private UUID connectorGuid;
    private UUID basedOnGuid;
    private UUID forkedFromConnectorGuid;

    private String inputType;
    private String outputType;

    // Superseded by mappingMode; the accessors below map it onto that field
    @Deprecated
    private Boolean singleResultOnly;

    @Deprecated
    public Boolean getSingleResultOnly() {
        return null;
    }

    @Deprecated
    public void setSingleResultOnly(Boolean singleResultOnly) {
        if (singleResultOnly == null) return;

        mappingMode = singleResultOnly ? MappingMode.SINGLE : MappingMode.MULTI;
    }

    private MappingMode mappingMode;

    private Boolean multiRequest;

    private boolean schemaEnabled;

    private Mode mode = Mode.SIMPLE;

    private boolean zeroMapping;

    private boolean errorMapping;

    private boolean paginationEnabled;

    private boolean tableExtractionLocked;

    private Boolean totalResultsMapping;

    private String locale;

    private DateLocaleFormat dateLocaleFormat;

    private boolean urlPattern;

    private String urlPatternUrl;

    private List<ResultField> urlPatternFields;

    private int version;

    private Map<String, String> renamedColumns;

    private Boolean authed;

    private boolean authMapped;

    private String authDomain;

    private String url;

    private Scraper.QueryType queryType = Scraper.QueryType.HTML;

    /**
     * Lombok's generated equals calls this on the other object, and any instance of this class or
     * a subclass passes the check.
     */
    protected boolean canEqual(Object other) {
        return other instanceof WebQueryUncompiledConfiguration;
    }
}
