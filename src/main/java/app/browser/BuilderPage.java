/*
 * Builds a tab page as a vertical sash: a top pane with the content browser, which sits beside a
 * help browser when the current URL carries a helpUrl parameter, and a bottom wizard pane with the
 * builder browser beside an extractor browser. init must run first, because it calls prepare and
 * createContainer before adding children and sets the fields the other methods read. The static
 * URL helpers recognise builder links coming from other tabs or pop-ups and map them back to the
 * current builder URL. Turning recording off maximizes the wizard pane.
 */
package app.browser;

import encoding.UrlEncoder;
import com.google.common.base.Suppliers;
import com.syvifen.builder.api.browser.IOApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.net.MalformedURLException;
import java.net.URL;

import jsbridge.BrowserInjector;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

public final class BuilderPage extends BuilderBrowser {

	/**
	 * The version segment such as "/v3/" is removed from the builder URL, so a link to any version
	 * of the builder page matches by prefix. The application's own syvifen:// addresses also open
	 * the builder.
	 */
	public static boolean isBuilderUrl(String url) {
		String base = builderUrl().replaceFirst("/v\\d+/", "/");
		return url != null && (url.startsWith(base) || url.startsWith("syvifen://"));
	}

	/**
	 * This undoes isBuilderUrl's stripping and puts back the current version segment. For
	 * example, ".../builder.html" becomes ".../v3/builder.html" when builderUrl holds "/v3/". A
	 * syvifen:// address gives the builder URL with the address's query or fragment.
	 */
	public static String extractBuilderUrl(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith("syvifen://")) {
			// The part before the first ? or # is measured, so the substring keeps only the query
			// or fragment. An address ending in ?id=5 yields builderUrl() + "?id=5", and one with
			// neither character adds nothing.
			int rest = url.replaceFirst("[?#].*", "").length();
			return builderUrl() + url.substring(rest);
		}
		String base = builderUrl();
		// The stripped base is used as a regular expression, so its dots match any character, and
		// only the first match is rewritten. A URL that does not contain the stripped base comes
		// back unchanged.
		return url.replaceFirst(base.replaceFirst("/v\\d+/", "/"), base);
	}

	/**
	 * Read once at class load. It is true only when the property equals "true" in any case, and it
	 * sets the left/right order of the paired browsers in both the wizard row and the help row.
	 */
	private static final boolean wizardOnLeft = System
			.getProperty("wizardOnLeft") != null
			&& "true".equalsIgnoreCase(System.getProperty("wizardOnLeft"));

	private SashForm sashForm;

	private Canvas wizardHolder;
	private Browser wizardBrowser;
	private BrowserInjector wizardController;
	private Browser extractorBrowser;

	@Override
	public void init() {

		prepare();
		createContainer();

		// Vertical orientation stacks the panes top to bottom, so the pane created first by
		// createHelpPane sits above the wizard holder.
		sashForm = new SashForm(container, SWT.VERTICAL);

		sashForm.SASH_WIDTH = 10;

		GridData sashFormData = new GridData(GridData.FILL_BOTH);
		sashFormData.verticalAlignment = SWT.FILL;
		sashFormData.horizontalAlignment = SWT.FILL;
		sashFormData.grabExcessHorizontalSpace = true;
		sashFormData.grabExcessVerticalSpace = true;

		sashForm.setLayoutData(sashFormData);

		// Must run before the wizard holder is created: SashForm orders panes by creation, and
		// setWeights applies its values in that order.
		createHelpPane();

		wizardHolder = new Canvas(sashForm, SWT.NONE);
		GridData wizardHolderData = new GridData(GridData.FILL_BOTH);
		wizardHolder.setLayoutData(wizardHolderData);
		// Two columns put the two browsers side by side.
		wizardHolder.setLayout(SWTUtils.makeDefaultLayout(2));

		if (wizardOnLeft) {
			createWizardBrowser(wizardHolder);
			createExtractorBrowser(wizardHolder);
		} else {
			createExtractorBrowser(wizardHolder);
			createWizardBrowser(wizardHolder);
		}

		// 360 and 290 share out the height, giving about 55% to the top pane and 45% to the wizard
		// pane.
		sashForm.setWeights(new int[] { 360, 290 });

		// SashForm puts Sash controls between its panes, and each one gets a listener that keeps
		// it away from the edges.
		for (Control sub : sashForm.getChildren()) {
			if (sub instanceof Sash) {
				((Sash) sub).addSelectionListener(new SelectionAdapter() {

					final Sash sash = (Sash) sub;

					@Override
					public void widgetSelected(SelectionEvent event) {

						Rectangle sashBounds = sash.getParent()
								.getClientArea();

						// keep the sash at least this many pixels away from either edge
						int limit = 70;

						// Clamps y into [70, height - 70]. With a 600-pixel client area, a drop at
						// y=20 becomes 70 and one at 580 becomes 530.
						event.y = Math.min(Math.max(event.y, limit),
								sashBounds.height - limit);

						// While dragging, only the event's y is adjusted. On the final selection
						// the sash is moved and the form is laid out again, so the panes follow
						// the clamped position.
						if (event.detail != SWT.DRAG) {
							sash.setBounds(event.x, event.y, event.width,
									event.height);
							sashForm.layout();
						}

					}

				});
			}
		}

		// These run only after every browser of the page has been created.
		Startup.init();

		installListeners();

		installHandlers();

		startFocusWatch();

	}

	private void createWizardBrowser(Canvas wizardHolder) {
		wizardBrowser = new CustomBrowser(wizardHolder, SWT.MOZILLA);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 410;
		wizardBrowser.setLayoutData(gridData);
		// Reuses the tab's current URL when one is set. In debug mode #debug is appended even if
		// the URL already has a fragment.
		String url = currentUrl != null ? currentUrl : builderUrl();
		if (isDebug()) {
			url += "#debug";
		}

		// The session is created and the URL set before attach, and both receive the same URL.
		wizardController = createRecordingSession("builder", wizardBrowser,
				ViewType.WIZARD, url);
		this.wizardBrowser.setUrl(url);
		wizardController.attach(false);

		wizardBrowser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				// Title changes of the wizard browser go through BuilderBrowser's own title
				// handling.
				BuilderPage.super.onTitleChanged(event);
			}
		});
	}

	// adds a help browser next to the content browser when the URL carries a helpUrl parameter
	private void createHelpPane() {
		String browserUrl = null;
		String url = currentUrl;
		if (url != null) {
			// param > 0 rejects a match at position 0. The value starts after the eight characters
			// of "helpUrl=", runs to the next & or the end of the URL, and is decoded before
			// parsing.
			int param = url.indexOf("helpUrl=");
			if (param > 0) {
				try {
					int end = url.indexOf('&', param);
					if (end < 0) {
						end = url.length();
					}
					browserUrl = new URL(UrlEncoder.decode(url.substring(param + 8,
							end))).toString();
				} catch (MalformedURLException e) {
					browserUrl = null;
				}
			}
		}

		if (browserUrl == null) {
			createContentBrowser(sashForm);
			return;
		}

		Canvas leftHolder = new Canvas(sashForm, SWT.NONE);
		GridData leftData = new GridData(GridData.FILL_BOTH);
		leftHolder.setLayoutData(leftData);
		leftHolder.setLayout(SWTUtils.makeDefaultLayout(2));

		if (wizardOnLeft) {
			createHelpBrowser(leftHolder, browserUrl);
			createContentBrowser(leftHolder);
		} else {
			createContentBrowser(leftHolder);
			createHelpBrowser(leftHolder, browserUrl);
		}
	}

	@SneakyThrows
	private void createHelpBrowser(Canvas leftHolder, String browserUrl) {
		CustomBrowser helpBrowser = new CustomBrowser(leftHolder, SWT.MOZILLA);
		GridData browserGridData = new GridData(GridData.FILL_VERTICAL);
		browserGridData.widthHint = 410;
		helpBrowser.setLayoutData(browserGridData);
		BrowserInjector controller = new BrowserInjector(
				"BrowserHelpWindow_"
						+ windowCounter.incrementAndGet(),
				helpBrowser);

		String origin = BrowserWindow.getInstance().origin;

		controller.urlPrefix = new URL(origin).getHost();

		controller.registerApi("io", Suppliers.ofInstance(new IOApi(this)), origin);

		helpBrowser.setUrl(browserUrl);

	}

	private void createExtractorBrowser(Canvas wizardHolder) {
		// Fills the rest of the wizard row. Its session is created and attached before the URL is
		// loaded.
		extractorBrowser = new CustomBrowser(wizardHolder, 8421376);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		createRecordingSession("ex", extractorBrowser, ViewType.EXTRACTOR,
				extractorUrl()).attach(false);
		extractorBrowser.setLayoutData(gridData);
		extractorBrowser.setUrl(extractorUrl());
	}

	/**
	 * Both page URLs are built on each call from the shared window's current workflowUrl.
	 */
	public static String extractorUrl() {
		return BrowserWindow.getInstance().workflowUrl + "/" + "extractor.html";
	}

	public static String builderUrl() {
		return BrowserWindow.getInstance().workflowUrl + "/" + "builder.html";

	}

	@Override
	public void setRecordingEnabled(boolean state) {
		// Recording on shows both panes and the panel. Recording off maximizes the wizard holder,
		// which hides the top pane.
		sashForm.setMaximizedControl(state ? null : wizardHolder);
		setControlVisible(panel, state);
		refresh();
	}

	@Override
	public void setMode(int mode) {
	}

	/**
	 * The extractor is the secondary browser, while the wizard browser and its session serve as
	 * the page's main browser and session.
	 */
	@Override
	public Browser getSecondaryBrowser() {
		return extractorBrowser;
	}

	@Override
	public Browser getMainBrowser() {
		return wizardBrowser;
	}

	@Override
	public BrowserInjector getSession() {
		return wizardController;
	}

}
