/*
 * Failure cause when the page data query answers 401 or 403.
 */
package com.syvifen.builder.api.crawler;

public class RemotePageAuthException extends Exception
{
}
