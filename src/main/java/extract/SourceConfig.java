package extract;

import app.util.TimeoutGuard;
import app.util.XPathUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceConfig {

	private static final Logger log = LoggerFactory.getLogger(SourceConfig.class);
	public  final String sourceName;
	public  String path; // XPath expression, checked when the config is created
	public TimeoutGuard policy = TimeoutGuard.NOOP;
	
	public SourceConfig(String sourceName, String path) {
		this.sourceName = sourceName;
		this.path = path;
		// Parsing up front makes a bad XPath fail at construction, wrapped as
		// IllegalArgumentException, instead of at first use.
		try {
			XPathUtil.parse(path);
		} catch (Exception e) {
	    throw new IllegalArgumentException(e);
    }
	}

}
