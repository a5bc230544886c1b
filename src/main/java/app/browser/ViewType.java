/*
 * Kinds of view; BrowserPage opens its recording session as WIZARD.
 */
package app.browser;

public enum ViewType {
    CONTROL,
    
    STATUS,
    
    BROWSER,
    
    WIZARD,
    
    EXTRACTOR
    
}
