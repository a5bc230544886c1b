/*
 * Sorts query examples into four lists by case: multi, single, zero and error.
 */
package com.syvifen.builder.data;

import lombok.Data;

import java.util.List;

@Data
public class QueryExamples {
	private List<QueryExample> multi;
	private List<QueryExample> single;
	private List<QueryExample> zero;
	private List<QueryExample> error;
}
