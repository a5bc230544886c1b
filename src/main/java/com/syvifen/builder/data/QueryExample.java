/*
 * Groups a named query with its sample pages, its requests, and one request list per pagination
 * step.
 */
package com.syvifen.builder.data;

import com.syvifen.data.Page;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class QueryExample {
	private String name;
	private Map<String, Object> query;
	private List<Page> pages;
	private List<WQRequest> requests;
	private List<List<WQRequest>> paginationRequests;
}
