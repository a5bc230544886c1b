/*
 * Extends the crawler config with command-line settings; Lombok equality also compares the
 * parent's fields because callSuper is true.
 */
package com.syvifen.builder.commandline.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvifen.sandcrawler.data.CrawlerConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.File;
import java.net.URL;

@Data
@EqualsAndHashCode(callSuper=true)
public class CliCrawlerConfig extends CrawlerConfig {
	/**
	 * Jackson skips this field, so it must be set in code.
	 */
	@JsonIgnore
	private File dbDirFile;
	
	/**
	 * Kept as a string so it goes through JSON; the URL field below is ignored by Jackson.
	 */
	private String target;
	@JsonIgnore
	private URL targetUrl;
}
