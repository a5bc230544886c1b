/*
 * Immutable Lombok value that pairs a source string with a row XPath.
 */
package com.syvifen.builder.api.builder.data;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class Snippet {
	
	private final String source;
	private final String rowXpath;

}
