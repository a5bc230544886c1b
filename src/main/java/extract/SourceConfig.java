package extract;

import app.util.TimeoutGuard;
import app.util.XPathUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceConfig {

	private static final Logger log = LoggerFactory.getLogger(SourceConfig.class);
	public  final String sourceName;
	public  String html; // the source markup, parsed when the config is created
	public TimeoutGuard progress = TimeoutGuard.NOOP;
	
	public SourceConfig(String sourceName, String html) {
		this.sourceName = sourceName;
		this.html = html;
		// Parsing up front makes markup that cannot be parsed fail at construction, wrapped as
		// IllegalArgumentException, instead of at first use.
		try {
			XPathUtil.parse(html);
		} catch (Exception e) {
	    throw new IllegalArgumentException(e);
    }
	}

}
