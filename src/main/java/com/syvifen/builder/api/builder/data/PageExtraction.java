/*
 * Immutable bundle of a page, a connector version schema and a second page for regression checks.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import lombok.Data;

@Data
public class PageExtraction {

    private final Page page;

    private final ConnectorVersion.Schema schema;

    private final Page regressionCheckPage;

}
