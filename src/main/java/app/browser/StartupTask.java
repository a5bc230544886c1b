/*
 * Creates the hidden control browser, builds it only once, and then waits for it to load. Under
 * the window's lock it registers a script defining the history blacklist as a before-script and
 * history.js as an after-script. It then arms a ten-second timeout and points the browser at the
 * console page that NavigationListener waits for. user.home points at the storage folder only
 * while the browser is built.
 */
package app.browser;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Callables;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import jsbridge.BrowserInjector;
import lombok.RequiredArgsConstructor;
import regex.RegexEscaper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

@RequiredArgsConstructor
public final class StartupTask implements Runnable {
	final BrowserWindow window;

	public final void run() {

		final String userHome = System.getProperty("user.home");
		try {
			// The finally below restores the previous user.home even if creating the browser
			// throws.
			System.setProperty("user.home", FileUtils.getUserStorageDirectory().getAbsolutePath());

			synchronized (window.lock) {
				// A later run reuses the existing browser but still arms another timer and adds
				// another listener.
				if (window.controlBrowser == null) {

					final Shell shell = new Shell();
					shell.setLayout(SWTUtils.makeDefaultLayout());
					window.controlBrowser = new Browser(shell, SWT.MOZILLA);
					window.controlBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
					final BrowserInjector injector = new BrowserInjector("controlBrowser", window.controlBrowser);
					final boolean show = "true".equalsIgnoreCase(System.getProperty("show-controlBrowser"));
					final Function<String, String> escaper = new Function<String, String>() {
						public final String apply(final String url) {
							return RegexEscaper.escape(url);
						}
					};
					// The escaped entries are joined with | inside ^( ), anchoring each at the
					// start. replaceAll turns every http: into https?:, so an http entry also
					// matches its https form, and the 'i' flag ignores case.
					final String blacklistAsRegex = "^("
							+ Joiner.on("|").join(Lists
									.transform(window.getBlacklistedUrls(), escaper)) + ")";
					final String almostRegex = blacklistAsRegex.replaceAll("http:", "https?:");
					final String historyBlacklist = "window.historyBlacklist=new RegExp("
							+ BrowserWindow.getSerializer().serialize(almostRegex) + ",'i');";
					injector.addBeforeScript(Callables.returning(historyBlacklist
							+ "window.historyBlacklistPages="
							+ BrowserWindow.getSerializer().serialize(window.getBlacklistedUrls()) + ";"));

					injector.addAfterScript(new Callable<String>() {
						public final String call() throws IOException {
							return Resources.toString(
									BrowserTab.class.getClassLoader().getResource("history.js"),
									Charsets.UTF_8);
						}
					});
					if (show)
						shell.open();
				}
			}

		} finally {
			System.setProperty("user.home", userHome);
		}

		// if the control page has not loaded within ten seconds, warn and exit
		window.display.timerExec(10000, new Runnable() {

			public final void run() {
				synchronized (window) {
					// The contactFailed check keeps the error box from appearing after
					// NavigationListener has already shown it.
					if (window.tabs != null || window.contactFailed) {
						return;
					}

					window.contactFailed = true;
					final MessageBox mb = new MessageBox(
							new Shell(),
							SWT.APPLICATION_MODAL |
									SWT.ICON_ERROR |
									SWT.OK);
					mb.setMessage("Application could not contact Acme!");
					mb.open();
					window.display.asyncExec(new ShutdownTask(window));
				}
			}
		});

		// wait for a page to load
		this.window.controlBrowser.addLocationListener(new NavigationListener(this));
		this.window.controlBrowser.setUrl("chrome://global/content/console.xul");
	}
}
