/*
 * Builds the control script for uncompiled mode at call time. It joins every .js file in
 * SCRIPT_DIR, sorted by path, inside the same run-once guard and try/catch as the main bundle. The
 * result passes through the session injector's API-name rewriting and is then wrapped in
 * control.js by loadControlScript.
 */
package app.browser;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import jsbridge.BrowserInjector;

final class UncompiledControlScript implements Callable {
	private final BrowserInjector injector;
	private BuilderBrowser owner;

    UncompiledControlScript(BuilderBrowser builder, BrowserInjector injector) {
		this.owner = builder;
		this.injector = injector;
	}

	@Override
    public final Object call() throws IOException {
        // The files are read on every call, so edits in SCRIPT_DIR appear in the next script
        // built.
        final File[] files = BuilderBrowser.SCRIPT_DIR.listFiles(new FilenameFilter() {
            @Override
            public final boolean accept(File file, String name) {
                return name.endsWith(".js");
            }
        });
        Arrays.sort(files);
        final StringBuilder b = new StringBuilder();
        b.append("try{(function(){ if (window['__syvifen_loaded']) {return;} window['__syvifen_loaded'] = true;");
        for (final File file : files) {
            b.append(Files.toString(file, Charsets.UTF_8));
        }
        b.append("})()}catch(e){if(console) console.error('injection fail',e);}");
        String script = injector.obfuscateApiNames(b.toString());
        return owner.loadControlScript(script);
    }
}
