/*
 * Holds URL pattern settings: two insertion-ordered string maps and a list of string maps, with
 * Lombok-generated accessors.
 */
package com.syvifen.urlpattern.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class URLPatternConfig {
	private LinkedHashMap<String, String> subs;
	private LinkedHashMap<String, String> consts;
	private List<Map<String, String>> folds;
}
