package app.scraper;

import regex.RegexEscaper;

import com.syvifen.data.Page;

import java.beans.ConstructorProperties;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultUrlRewriter {			
	/**
	 * Field names that had URLs in them---these have to be rewritten to rectify __POSTBACK parameters.
	 * Field types that can be rewritten are {@link String} and {@link List} (ie. multiple).
	 * 
	 * @param urlFields
	 *            Set of field names that had links in them, can be null if none or not available.
	 * @param pageUrl
	 *            Page {@link URL} object, the source, to rewrite the URLs from.
	 * @param fallbackUrl
	 *            Value used for fields that hold no usable URL and no postback call
	 * @param page
	 *            {@link Page} object to perform rewrites against
	 */
	public void rewriteResults(Collection<String> urlFields, URL pageUrl, String fallbackUrl, Page page) {
		// A null field set means no fields can hold URLs, so nothing is rewritten.
		if (urlFields == null)
			return;
		
		if (page.getResults() == null)
			return;
		
		// Rows are modified in place. Fields missing or null in a row are left as they are.
		for (Map<String, Object> r : page.getResults()) {
			for (String p : urlFields) {
				Object val = r.get(p);
				if (val == null)
					continue;
				
				if (val instanceof String) {
					r.put(p, rewriteUrl(pageUrl, fallbackUrl, (String) val));
				} else if (val instanceof List<?>) {
					// Unchecked cast. A list element that is not a String fails with a
					// ClassCastException when it is passed to rewriteUrl.
					List<String> vals = (List<String>) val;
					// set() does not change the size, so reading it once is enough.
					int sz = vals.size();
					for (int i = 0; i < sz; i++)
						vals.set(i, rewriteUrl(pageUrl, fallbackUrl, vals.get(i)));
				}
			}
		}
	}
	
	/**
	 * Matches a literal question mark.
	 */
	private static final RegexEscaper questionMark = new RegexEscaper("\\?");
	
	// matches something like: __doPostBack('_ctl0:_ctl0:Main:Main:Retailers:ResultsListCtrl','0')
	final private static Pattern postBackPattern = Pattern.compile("(?:WebForm_PostBackOptions|__doPostBack) *\\( *(?:'|\")(.*?)(?:'|\") *, *(?:'|\")(.*?)(?:'|\")");

	/**
	 * Do the actual URL rewrite. A usable URL only gets every question mark after the first one escaped. For an empty
	 * or javascript: value, a postback call is turned into a URL built on the page {@link URL}; otherwise
	 * {@code fallbackUrl} is returned.
	 * 
	 * @param pageUrl
	 *            Page {@link URL}
	 * @param fallbackUrl
	 *            Value returned when there is no usable URL and no postback call.
	 * @param value
	 *            Current URL found in the rows/fields.
	 * @return Returns a modified URL for rewriting.
	 */
	private String rewriteUrl(URL pageUrl, String fallbackUrl, String value) {
		// Null, empty, or a value starting with "javascript:" (in any case) has no usable URL and
		// goes down the postback path.
		if (value == null || value.length() == 0 || javascriptPattern.matcher(value).find()) {
			// for a javascript postback target, build the URL from the page url
			if (value != null) {
				Matcher m = postBackPattern.matcher(value);
				// Only the first postback call in the value is used. Group 1 is the event target
				// and group 2 the event argument, both appended without URL encoding.
				if (m.find()) {
					postBackFound = true;
					String eventTarget = m.group(1);
					String eventArgument = m.group(2);
					String modifiedUrl = pageUrl.toString();

					// We may have to add a query `?` at the end, else an `&` after the query there.
					if (modifiedUrl.indexOf('?') < 0)
						modifiedUrl += '?';
					else
						modifiedUrl += '&';

					modifiedUrl += "__EVENTTARGET=" + eventTarget + "&__EVENTARGUMENT=" + eventArgument;
					
					return modifiedUrl;
				} else
					return fallbackUrl;
			} else
				return fallbackUrl;
		} else {
			// see if there's a double question mark in the value
			int i = value.indexOf('?');
			// When value has no '?', i is -1 and this test is false. Example: "a?b?c" becomes
			// "a?b%3Fc", and "a?b" is returned unchanged.
			if (i + 1 < value.length() && value.indexOf('?', i + 1) > 0) {
				// escape every question mark after the first one
				value = value.substring(0, i + 1) + questionMark.replaceAll(value.substring(i + 1), "%3F");
			}
			return value;
		}
	}

	public boolean postBackFound = false;
	public static final Logger log = LoggerFactory.getLogger(ResultUrlRewriter.class);

	/**
	 * Match typical "javascript:" at beginning of URL to determine if we should discard it.
	 */
	final private static Pattern javascriptPattern = Pattern.compile("(?i)^javascript:");

	/**
	 * Parameter object passed to the page factory when a page is made from a scraper.
	 */
	public static final class MakePageParameter {
		public Collection<String> urlProperties;
		public URL pageUrl;
		public String request;
		public List<String> cookies;
		public String aspFormData;
		public Page page;
		private boolean ajax;
		public String source;
		public boolean privileged;

		/**
		 * Compares all nine fields, including the private ajax flag.
		 */
		@Override
		public final boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof MakePageParameter))
				return false;
			MakePageParameter other = (MakePageParameter) o;
			if (urlProperties == null ? other.urlProperties != null : !urlProperties.equals(other.urlProperties))
				return false;
			if (pageUrl == null ? other.pageUrl != null : !pageUrl.equals(other.pageUrl))
				return false;
			if (request == null ? other.request != null : !request.equals(other.request))
				return false;
			if (cookies == null ? other.cookies != null : !cookies.equals(other.cookies))
				return false;
			if (aspFormData == null ? other.aspFormData != null : !aspFormData.equals(other.aspFormData))
				return false;
			if (page == null ? other.page != null : !page.equals(other.page))
				return false;
			if (ajax != other.ajax)
				return false;
			if (source == null ? other.source != null : !source.equals(other.source))
				return false;
			if (privileged != other.privileged)
				return false;
			return true;
		}

		/**
		 * Must stay consistent with equals, so it combines the same nine fields. 1231 and 1237 are
		 * the values Boolean.hashCode gives for true and false.
		 */
		@Override
		public final int hashCode() {
			int result = 1;
			result = result * 31 + (urlProperties == null ? 0 : urlProperties.hashCode());
			result = result * 31 + (pageUrl == null ? 0 : pageUrl.hashCode());
			result = result * 31 + (request == null ? 0 : request.hashCode());
			result = result * 31 + (cookies == null ? 0 : cookies.hashCode());
			result = result * 31 + (aspFormData == null ? 0 : aspFormData.hashCode());
			result = result * 31 + (page == null ? 0 : page.hashCode());
			result = result * 31 + (ajax ? 1231 : 1237);
			result = result * 31 + (source == null ? 0 : source.hashCode());
			result = result * 31 + (privileged ? 1231 : 1237);
			return result;
		}

		@Override
		public final String toString() {
			return "PageFactory.MakePageParameter(urlProperties=" + urlProperties + ", pageUrl=" + pageUrl
					+ ", request=" + request + ", cookies=" + cookies + ", aspFormData=" + aspFormData
					+ ", page=" + page + ", ajax=" + ajax + ", source=" + source + ", privileged=" + privileged + ")";
		}

		public MakePageParameter() {
		}

		/**
		 * Maps constructor arguments to property names so bean tools can build this object by
		 * name.
		 */
		@ConstructorProperties({"urlProperties", "pageUrl", "request", "cookies", "aspFormData", "page", "ajax",
				"source", "privileged"})
		public MakePageParameter(Collection<String> urlProperties, URL pageUrl, String request, List<String> cookies, String aspFormData,
				Page page, boolean ajax, String source, boolean privileged) {
			this.urlProperties = urlProperties;
			this.pageUrl = pageUrl;		
			this.request = request;
			this.cookies = cookies;
			this.aspFormData = aspFormData;
			this.page = page;
			this.ajax = ajax;
			this.source = source;
			this.privileged = privileged;
		}
	}
}
