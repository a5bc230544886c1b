/*
 * Three kinds of result an XPath expression can be asked for.
 */
package com.syvifen.scraper.data;

public enum XPathType {
    NODESET,
    TEXTSET,
    TEXT
}
