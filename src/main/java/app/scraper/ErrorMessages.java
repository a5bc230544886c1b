/*
 * Holds fixed message texts as public static strings: missing credentials, unsupported paging to
 * an offset, and two URL transformation failures.
 */
package app.scraper;

public final class ErrorMessages {
	public static String credentialsMissingMessage = "Credentials not supplied";
	public static String pagingUnsupportedMessage = "This does not support directly paging to an offset.";
	public static String previousPageUrlMissingMessage = "Failed to apply transformations to url, need a previous page URL.";
	public static String emptyUrlMessage = "Failed to apply transformations to url, the URL is empty.";
}
