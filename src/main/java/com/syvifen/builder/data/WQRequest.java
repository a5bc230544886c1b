/*
 * Records one HTTP request, its response status and headers, and a linked browser action; headers
 * are lists of pairs, so repeated names keep their order.
 */
package com.syvifen.builder.data;

import lombok.Data;

import java.util.List;

@Data
public class WQRequest {
    private UncompiledWebQueryBrowserAction action;
    private Boolean xhr;
    private String method;
    private String url;
    private String originalURL;
    private List<WQHeaderPair> requestHeaders;
    private String postData;
    private Integer responseStatus;
    private List<WQHeaderPair> responseHeaders;
}
