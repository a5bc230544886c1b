/*
 * Fetches the script named by the browser.js.url setting on a background thread, retrying every
 * 100 ms until a fetch succeeds, and keeps it in a volatile field; getScript throws until then.
 */
package app.browser;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptLoader {

	private static final Logger log = LoggerFactory.getLogger(ScriptLoader.class);
	private static volatile String scriptSource;

	/**
	 * BrowserWindow must already be constructed, since fetchScript reads the setting through its
	 * instance.
	 */
	public static void loadScriptAsync() {
		new Thread(new Runnable() {
			@Override
			@SneakyThrows
			public void run() {
				while (scriptSource == null) {
					scriptSource = fetchScript();
					Thread.sleep(100);
				}

			}
		}).start();
	}

	private static String fetchScript() {
		String js = null;
		try {
			URL url = new URL(BrowserWindow.getInstance().getSetting("browser.js.url", null));
			js = Resources.toString(url, Charsets.UTF_8);
		} catch (IOException e) {
			log.error("ERROR", e);
		}
		return js;
	}

	public static String getScript() {
		if (scriptSource == null)
			throw new RuntimeException("Not loaded");
		return scriptSource;
	}

}
