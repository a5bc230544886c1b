/*
 * Immutable Lombok value that pairs a connector schema, a page, a table name and an uncompiled web
 * query configuration; @NonFinal allows subclassing.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class Results {

	ConnectorVersion.Schema schema;
	Page page;
	String table;
	WebQueryUncompiledConfiguration config;
}
