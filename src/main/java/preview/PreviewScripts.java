package preview;

/**
 * Scripts evaluated in the preview page once it has loaded (PreviewLoader); each gives the string
 * "true" when the page has finished loading, else "false". The uncompiled (development) variant
 * also logs the state to the page console.
 */
public class PreviewScripts {

    /**
     * Shared by both scripts, so they always report the same condition.
     */
    private static final String READY = "document.readyState == 'complete'";

    public static String compiledScript() {
        // String() makes the result the text "true" or "false" rather than a boolean.
        return "(function() { return String(" + READY + "); })();";
    }

    public static String uncompiledScript() {
        return "(function() { var ready = " + READY + "; if (window.console) console.log('preview loaded: ' + ready); return String(ready); })();";
    }
}
