/*
 * Bridges the builder's JavaScript panes and the SWT browser tab: scripts call these public
 * methods, which either evaluate injected functions in the capturing browser and adapt their JSON
 * replies through Guava futures, or move work onto the display thread with asyncExecOnBrowser,
 * syncExec and BrowserWindow.callOnDisplay. Recompiling stores the compiler's result in
 * lastCompilationOutput, which is null until the first recompile and is read by the mode checks,
 * extraction, export, preview and publishing methods. The capturing and recording flags decide
 * which capture calls are allowed and which user actions are forwarded. setCapturingState,
 * recompileAndInject and checkForRegression serialise on a private lock, and the helper objects
 * built in the constructor each receive this instance.
 */
package com.syvifen.builder.api.builder;

import app.browser.BrowserWindow;
import app.browser.BuilderBrowser;
import app.browser.GifViewPage;
import app.browser.ViewType;

import compiler.CompilerContext;

import csv.CsvWriter;

import dates.DateFormatter;

import encoding.UrlEncoder;

import jsbridge.BrowserInjector;

import regex.RegexPatterns;

import publish.PublishHelper;
import publish.PublishRequestFactory;

import table.normalizer.HtmlTableNormalizer;

import template.TemplateProcessor;

import webquery.ConfigurationCompiler;
import webquery.ConfigurationCompiler.CompilationOutput;

import dom.NodeSerializer;

import xpath.XPathEvaluator;
import xpath.XPathException;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.syvifen.builder.api.browser.CookieApi;
import com.syvifen.builder.api.builder.data.AuthWebQueryUncompiledConfiguration;
import com.syvifen.builder.api.builder.data.ConvertedMatches;
import com.syvifen.builder.api.builder.data.GuessedData;
import com.syvifen.builder.api.builder.data.HighlightsDefinition;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.PageExtraction;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RawPage;
import com.syvifen.builder.api.builder.data.RecompileResult;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.tidy.Tidy;

// Javascript api to access the builder. Must be thread-safe.
@SuppressWarnings("unused")
public class BuilderApi {
	/**
	 * Monitor held by setCapturingState, recompileAndInject and checkForRegression, so a capture
	 * toggle, a recompile and a regression check never overlap each other.
	 */
	private final Object lock = new Object[0];

    private static final Logger log = LoggerFactory.getLogger(BuilderApi.class);
    /**
     * the builder tab hosting the browsers used by this api
     */
    final BuilderBrowser builderTab;
    private final HighlightingHelper highlightingHelper;
    private final ResultsTableHelper tableHelper;
    private final BrowserHelper browserHelper;
    private final CapturingHelper capturingHelper;
    private final PlaybackHelper playbackHelper;
    /**
     * Page stored by setRegressionCheck; selectPage returns it as the comparison page whenever the
     * configuration is not in a simple mode, and it stays null until set.
     */
    private Page regressionCheckPage;
    private final OnLoad scraperLoadCallback;
    /**
     * true if the capturing Browser is loaded
     */
    private boolean loaded;
    /**
     *  Extracts the data from the last web page returned by the web server
     */
    private final Parser parser;
    private final DataSuggester dataSuggester;
    /**
     * Written only by RecompileTask; while it is null the mode checks return false, and
     * getCompiledConfiguration and getUncompiledConfiguration return null.
     */
    CompilationOutput lastCompilationOutput;
    /**
     * if true, the capturing browser is in capturing mode
     */
    private boolean capturing;
    /**
     * if true, the browser is in recording mode, ie loads webpages and records user actions
     */
    private boolean recording;
    /**
     * if true, a recording is in progress to get login steps
     */
    private boolean recordingLoginSteps;
    /**
     * Replaced by refreshExtraction; renderTable and exportCSV read its schema directly, so an
     * extraction must have been built before they are used.
     */
    PageExtraction currentExtraction;
    /**
     * the {@link WebQueryUncompiledConfiguration} saved by {@link #recompileAndInject(WebQueryUncompiledConfiguration, boolean)}, used to detect whether the configuration changed
     */
    private WebQueryUncompiledConfiguration savedConfiguration;
    /**
     * used by {@link #onAction(UncompiledWebQueryBrowserAction)} to detect duplicate actions
     */
    private UncompiledWebQueryBrowserAction lastAction;

    public BuilderApi(BuilderBrowser builderTab) {
        BrowserWindow.getInstance().getSetting("guessSimpleData", "true");
        this.highlightingHelper = new HighlightingHelper(this);
        this.tableHelper = new ResultsTableHelper(this);
        this.browserHelper = new BrowserHelper(this);
        this.capturingHelper = new CapturingHelper(this);
        this.playbackHelper = new PlaybackHelper(this);
        this.scraperLoadCallback = new OnLoad(this);
        this.parser = new Parser();
        this.dataSuggester = new DataSuggester(this, false, .8, 10);
        // builderTab is assigned last, so the helpers constructed above would see it as null if
        // they read it through this instance during their own construction.
        this.builderTab = builderTab;
    }

    /**
     * @param shown true if the browser is shown<br>
     *     false otherwise
     */
    @SuppressWarnings("WeakerAccess")
	public void setBrowserShown(boolean shown) {
    	// Runs later on the UI thread and is dropped if the tab browser is already disposed; see
    	// asyncExecOnBrowser.
    	asyncExecOnBrowser(new Runnable()  { public final void run() {
            builderTab.setRecordingEnabled(shown);
         }
      });
    }

    public Page getCurrentExtraction() {
        // Null until refreshExtraction has run at least once.
        return currentExtraction == null ? null : currentExtraction.getPage();
    }

    public void init() {
    	// The listener receives this instance and is registered with the tab's init handling.
    	builderTab.onInit(new LoadStateListener(this));
    }

    public String getVersion() {
    	BrowserWindow host = BrowserWindow.getInstance();
        return host.version;
    }


    public void setCssEnabled(final boolean enabled) {
        // Clears highlights, calls the enable or disable function in the capturing browser, then
        // redraws the highlights; the future from callOnDisplay is discarded, so the caller gets
        // neither a result nor an error.
        BrowserWindow.callOnDisplay(new Callable<Object>() {
			public Object call() {
            	highlightingHelper.clearHighlights();
            	evaluateScript("return " + getBrowserFunction(enabled ? "syvifen_enableCSS" : "syvifen_disableCSS") + "();");
            	highlightingHelper.updateHighlights();
				return null;
			}
        });
    }

    /**
     * generate a compact view for the last compiled web query
     * @param credentials (optional) credentials to be used in the view
     * @return {@link DataView} of the last compiled web query
     */
    public DataView makeView(Credentials credentials) {
        // Requires a prior recompile, because lastCompilationOutput is dereferenced without a
        // check.
        return PublishHelper.makeView(lastCompilationOutput.uncompiledConfiguration, credentials);
    }

    /**
     * turns on the built-in highlight rectangles for the capturing browser
     */
    public void hoverMode(String selector) {
    	// The selector is JSON-serialised so quotes and backslashes in it end up inside a valid
    	// JavaScript string literal.
    	BrowserInjector.evaluateScriptAsync( getBrowser(), getBrowserFunction("return syvifen_hoverMode(" + BrowserWindow.getSerializer().toJson(selector) + ")"));
    }

    /**
     * This creates a Future that resolves after a period of time.<br>
     * Intent is for use in setting timeouts in javascript
     * @param duration duration to wait in milliseconds
     * @return Future that will resolve after the given time period
     */
    public ListenableFuture<Boolean> setTimeout(final int duration) {
    	// Completes with true on the shared scheduler after duration milliseconds; for example,
    	// setTimeout(500) resolves about half a second later, and the future is only ever set to
    	// true.
    	final SettableFuture<Boolean> future = SettableFuture.create();
    	BrowserWindow.getScheduler().schedule(new Runnable() {
    		public void run() {
    			future.set(true);
    		}
    	}, duration, TimeUnit.MILLISECONDS);

    	return future;
    }

    /**
     * send a {@link Message} to one of the builder panes
     * @param target the pane to send this to, {@link ViewType#CONTROL} and {@link ViewType#STATUS} are deprecated
     * @param data the message object, this is normally a {@link Message}
     */
    public void message(ViewType target, Object data) {
        Browser targetBrowser;
        switch (target) {
            // CONTROL and STATUS messages are logged and dropped, so enableExtractorToggleButton,
            // which targets CONTROL, reaches no pane.
            case CONTROL:
            case STATUS:
                log.warn("Trying to send a message to a deprecated pane {}", target);
                return;
            // BROWSER is the capturing browser from getBrowser, WIZARD is the main browser and
            // EXTRACTOR is the secondary browser.
            case BROWSER:
                targetBrowser = getBrowser();
                break;
            case WIZARD:
                targetBrowser = builderTab.getMainBrowser();
                break;
            case EXTRACTOR:
                targetBrowser = builderTab.getSecondaryBrowser();
                break;
            default:
                throw new RuntimeException("SIGSEG");
        }

        // The data is serialised to JSON and embedded as a literal; the window.onMessage guard
        // makes the call a no-op in pages that define no handler.
        BrowserInjector.runScriptAsync( targetBrowser, "if (window.onMessage) window.onMessage(" + BrowserWindow.getSerializer().toJson(data) + ")");
    }

    public String renderTable(Page page) {
        // The page's results are passed for both row arguments; currentExtraction and
        // lastCompilationOutput must both be set, since they are dereferenced here.
        return new ResultsTableRenderer().renderRows(
            page.getResults(),
            page.getResults(),
            currentExtraction.getSchema().getOutputProperties(),
            lastCompilationOutput.uncompiledConfiguration.getMappingMode());
    }

    public String htmlTidy(String html) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tidy tidy = new Tidy();
        tidy.setInputEncoding("UTF-8");
        tidy.setOutputEncoding("UTF-8");
        // The maximum wrap length keeps Tidy from breaking long lines.
        tidy.setWraplen(Integer.MAX_VALUE);
        tidy.setSmartIndent(true);
        // Forcing output makes malformed HTML still produce a result; the quiet, no-warnings and
        // zero-errors settings keep Tidy from writing its reports.
        tidy.setForceOutput(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        tidy.setShowErrors(0);
        // The string is encoded to UTF-8 bytes for parsing and the output is decoded as UTF-8,
        // matching the encodings set above.
        tidy.parse(new ByteArrayInputStream(html.getBytes(Charsets.UTF_8)), out);
        return out.toString(Charsets.UTF_8);
    }

    /**
     * exports the given pages in CSV format to a file chosen by the user, using {@link CsvWriter}
     * @return a boolean <code>true</code> if the CSV file has been successfully written, <code>false</code> if there
     * is nothing compiled, and <code>null</code> if no file was chosen or writing failed
     */
    public ListenableFuture<Boolean> exportCSV(final Page... pages) {

        // This local shadows the field; null means nothing is compiled yet, and the returned
        // future is already completed with false.
        CompilationOutput lastCompilationOutput = getLastCompilationOutput();

        if (lastCompilationOutput == null) {
            return Futures.immediateFuture(false);
        }

        // The save dialog runs through callOnDisplay; its chosen path, or null on cancel, arrives
        // through filenameFuture.
        Callable<String> callOnDisplay = new Callable<String>() {
            public String call() {

                FileDialog dialog = new FileDialog(getBrowser().getShell(), SWT.SAVE);
                dialog.setOverwrite(true);
                dialog.setFilterExtensions(new String[]{"*.csv"});

                return dialog.open();
            }
        };
        ListenableFuture<String> filenameFuture = BrowserWindow.callOnDisplay(callOnDisplay);

        // The file is written on the scheduler once the path is known: a null path gives null,
        // success gives true, and any exception is logged and gives null.
        return Futures.transform(filenameFuture, new Function<String, Boolean>() {
                @Override public Boolean apply(String filename) {
                    if (filename == null) {
                        return null;
                    }
                    try {
                        // Try-with-resources closes the writer even when writing fails; an
                        // existing file is overwritten, as the dialog allowed.
                        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(filename)), Charsets.UTF_8)) {
                            // Reads currentExtraction's schema, so without an extraction the
                            // NullPointerException is caught below and the result is null.
                            CsvWriter w = new CsvWriter(out, currentExtraction.getSchema());
                            w.writeHeader();
                            w.writePages(pages);
                        }
                        return true;
                    } catch (Exception ex) {
                        log.error("Error", ex);
                        return null;
                    }
                }
        }, BrowserWindow.getScheduler()); 
    }

    /**
     * parses a publish request into an auth config, asking the user for credentials when the request is encrypted
     * @param guid
     * @param publishRequest the publish request
     * @return the {@link AuthWebQueryUncompiledConfiguration} or null
     */
    public Object data(UUID guid, Map<String, Object> publishRequest) {
        // A null request returns an empty map, not null as on the other failure paths.
        if (publishRequest == null) {
            return Collections.emptyMap();
        }

        Credentials userCredential = null;
        PublishRequest request;

        // A payload key marks an encrypted request; otherwise the map is converted directly to a
        // PublishRequest and userCredential stays null.
        if (publishRequest.containsKey("payload")) {
        	EncryptedPublishRequest encryptedRequest = BrowserWindow.getSerializer().convert(publishRequest, EncryptedPublishRequest.class);

            // Loop constantly to retry credentials until user cancels
            while (true) {
                userCredential = promptCredentials(encryptedRequest.getDecryptionSchema());
                // On cancel the builder tab is disposed later on the display thread and null is
                // returned.
                if (userCredential == null) {
                    getBrowser().getDisplay().asyncExec(new Runnable() { public void run() {
                            getBuilderTab().dispose();
                    }});
                    return null;

                } else {
                    try {
                        request = PublishRequestFactory.decrypt(encryptedRequest, buildCredentialsMap(userCredential), guid);
                        break;
                    } catch (Exception e) {
                        // Wrong credentials only produce a debug log entry, and the loop then
                        // prompts again.
                        log.debug("Failed to decrypt publish request: ", e);
                    }
                }
            }

        } else {
            request = BrowserWindow.getSerializer().convert(publishRequest, PublishRequest.class);
        }

        // A config is returned only when the request carries UI data; the entered credentials are
        // attached to it, and they are null for unencrypted requests.
        if (request != null && request.getUiData() != null && request.getUiData().getData() != null) {
        	AuthWebQueryUncompiledConfiguration config = BrowserWindow.getSerializer().convert(request.getUiData().getData().value(), AuthWebQueryUncompiledConfiguration.class);
            config.setAuthCredentials(userCredential);
            return config;
        }
        return null;
    }

    private Credentials promptCredentials(final List<ConnectorVersion.IO> inputs) {
        try {
            // Blocks on get() until the dialog returns; any failure, including the
            // ExecutionException wrapper from get(), is rethrown unchanged through rethrow.
            return (Credentials) BrowserWindow.callOnDisplay(new BuilderApi$15(this, inputs)).get();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * generate a publish request that contains the encrypted credentials and the uncompiled config
     * @param credentials
     * @return
     */
    public String makePublishRequest(Credentials credentials) {
        try {
            // A fresh compiler with fullRecompile set compiles the last uncompiled configuration
            // with no previous output, so the last compile's results are not reused.
            ConfigurationCompiler compiler = new ConfigurationCompiler(new CompilerContext());
            compiler.fullRecompile = true;

            CompilationOutput output = compiler.compile(null, lastCompilationOutput.uncompiledConfiguration);
            WebQueryUncompiledConfiguration config = output.uncompiledConfiguration;
            PublishRequest publishRequest = PublishHelper.createPublishRequest(config, output.compiledConfiguration, credentials);

            // For configurations that need login, the request is encrypted against username and
            // password inputs for the credentials' domain, so credentials must be non-null here.
            if (PublishHelper.requiresLogin(getUncompiledConfiguration())) {
                List<ConnectorVersion.IO> userAuthInputs = ImmutableList.of(new ConnectorVersion.IO("username", DataType.Type.STRING, null, credentials.getDomain()),
                                                           new ConnectorVersion.IO("password", DataType.Type.STRING, null, credentials.getDomain()));
                Map<String, ? extends Map<String, String>> decryptKeyMap = buildCredentialsMap(credentials);
                EncryptedPublishRequest encryptedRequest = PublishRequestFactory.encrypt(publishRequest, userAuthInputs, decryptKeyMap, output.uncompiledConfiguration.getConnectorGuid());

                // The result is two JSON documents joined by a newline: first the domain map
                // holding the plain username and password, then the encrypted request.
                return BrowserWindow.getSerializer().toJson(decryptKeyMap) + '\n' + BrowserWindow.getSerializer().toJson(encryptedRequest);
            }
            // Without login the unencrypted request is returned as a single JSON document.
            return BrowserWindow.getSerializer().toJson(publishRequest);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public boolean validXPath(String xpath) {
    	try {
    		// The expression is only compiled, never evaluated; any RuntimeException or
    		// XPathException counts as invalid.
    		new XPathEvaluator().compile(xpath);
    		return true;
    	}
    	catch (RuntimeException e) {    		
    		return false;
    	} 
    	catch (XPathException e) {    		
    		return false;
    	}
    }

    public boolean validRegExp(String regexp) {
    	try {
			// PatternSyntaxException and the NullPointerException for a null argument are both
			// RuntimeExceptions, so either returns false.
			Pattern.compile(regexp);
    		return true;
    	}
    	catch (RuntimeException e) {
    		return false;
    	}
    }

	/**
	 * returns <code>{domain : {username : $credential.username, password : $credential.password}}</code>
	 * where $credential is a Credentials object.
	 */
	private static Map<String, ? extends Map<String, String>> buildCredentialsMap(Credentials credentials) {
		// ImmutableMap.of rejects null keys and values, so a null domain, username or password
		// throws NullPointerException.
		return ImmutableMap.of(credentials.getDomain(), ImmutableMap.of(
		   "username", credentials.getUsername(),
		   "password", credentials.getPassword()
		));
	}

    /**
     * @return the serialised IO file of the current uncompiled configuration
     */
    public String getIOFile() {
    	// Before the first recompile, null is passed to PublishHelper.toIOFile.
    	return BrowserWindow.getSerializer().toJson(PublishHelper.toIOFile(getUncompiledConfiguration()));
    }

    /**
     * turn capturing mode on or off
     * @param capturing
     * @param credentials
     * @return true when done
     */
    public Boolean setCapturing(boolean capturing, Credentials credentials) {
        // Passing no URL means that turning capture on reloads the tab's current URL, and that a
        // request for the current state returns at once.
        return setCapturingState(capturing, null);
    }
    
    /**
     * navigate the capturing browser to the given url and enter capturing mode
     */
    public Boolean goAndCapture(String url, Credentials credentials) {
    	// Always enables capture; because a URL is given, the page is reloaded even when capture
    	// is already on.
    	return setCapturingState(true, url);
    }

    private Boolean setCapturingState(final boolean capture, String goUrl) {
        try {
            synchronized (lock) {
                // This is a no-op only when the state is unchanged and no URL was given, so
                // goAndCapture while already capturing still reloads.
                if (capturing == capture && goUrl == null) {
                    return true;
                }

                builderTab.refresh();

                log.debug("Capturing {}", capture);
                capturing = capture;

                if (capture) {

                	// A given URL is expanded by a TemplateProcessor; without one, the tab's
                	// current URL is fetched on the display thread while this thread waits and
                	// still holds the lock.
                	String url = goUrl != null
                	        ? new TemplateProcessor("", 1, 0, null, Collections.emptyMap()).process(goUrl, null)
                	        : BrowserWindow.callOnDisplay(new Callable<String>() { public String call() { return getBuilderTab().getCurrentUrl(); }}).get();
                	String loadUrl = url;

                	// For API configurations the page is loaded through the store's HTML endpoint,
                	// and anything after a second '?' becomes POST data; for example, 'p?a=1?b=2'
                	// gives baseUrl 'p?a=1' and postData 'b=2', while a URL with one '?' is kept
                	// whole with no POST data.
                	if (isApi()) {
    	               	int q = url.indexOf('?');

                		String baseUrl = url;
                		String postData = null;
                		if (q >= 0 && (q = url.indexOf('?', q + 1)) >= 0) {
                			postData = url.substring(q + 1);
                			baseUrl = url.substring(0, q);
                		}

                        // Both parts are URL-encoded, so their '?', '&' and '=' stay inside the
                        // parameter values.
                        loadUrl = BrowserWindow.getInstance().apiUrl + "store/data/_html?url=" + UrlEncoder.encode(baseUrl);
    	                if (postData != null) {
    	                    loadUrl += "&postData=" + UrlEncoder.encode(postData);
    	                }
                    }

                    // The loaded URL and the logical url differ only for API configurations.
                    capturingHelper.enable(loadUrl, url);

                } else {
                	capturingHelper.disable();
                }

                log.debug("Capturing {} done", capture);
                return true;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * return the capturing browser to browser mode
     */
    public void dispose() {
        // Only switches back to browser mode; the capturing and recording flags keep their values.
        browserMode();
    }

    public void browserMode() {
        browserHelper.switchToBrowserMode();
    }

    public ListenableFuture<Integer> hide() {
        return BrowserInjector.evaluateScriptAsync( getBrowser(), getBrowserFunction("return syvifen_hide()"));
    }

    public ListenableFuture<Integer> hideUndo() {
        return BrowserInjector.evaluateScriptAsync( getBrowser(), getBrowserFunction("return syvifen_hide_undo()"));
    }

    public void startRecording(final boolean loginSteps, final String startUrl, final Credentials credentials) {
        try {
            // Clearing lastAction lets the new recording's first action past the duplicate check
            // in onAction.
            lastAction = null;
            recordingLoginSteps = loginSteps;

            // The browser stays disabled until onReady has started loading the URL and re-enabled
            // it.
            setBrowserEnabled(false);
            // Without a start URL, the capturing browser's current URL is read on the display
            // thread while this thread blocks.
            final String url = startUrl != null ? startUrl : BrowserWindow.callOnDisplay(new Callable<String>() { public String call() { return getBrowser().getUrl(); }}).get();

            // Each branch below eventually runs onReady through syncExec, which sets the recording
            // flags, loads url and re-enables the browser.
            final Runnable onReady = new Runnable() { public void run() {
                continueRecording();
                browserHelper.loadUrl(url, false);
                setBrowserEnabled(true);
            }};

            // Recording login steps, or a configuration without login, starts in server mode with
            // the tab's cookies cleared before loading.
            if (loginSteps || !PublishHelper.requiresLogin(getUncompiledConfiguration())) {

                browserHelper.switchToServerMode(loginSteps, true);
                getBuilderTab().cookies.clear();
                syncExec(onReady);

            } else {
            	// When login is needed and there is no start URL, playback first runs with no
            	// actions and the given credentials, and onReady runs when it finishes; with a
            	// start URL, server mode is entered without clearing cookies.
            	if (startUrl == null) {
                    getPlaybackHelper().playback(Collections.<UncompiledWebQueryBrowserAction>emptyList(), null, "", credentials, new Runnable() { public void run() {
                    	syncExec(onReady);
                    }});
                } else {
                    browserHelper.switchToServerMode(false, true);
                    syncExec(onReady);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public ListenableFuture<String> getCurrentUrl() {
        return  BrowserWindow.callOnDisplay(new Callable<String>() { public String call() { return getBuilderTab().getCurrentUrl(); }});
    }

    /**
     * enables or disables the capturing browser on the UI thread
     */
    final void setBrowserEnabled(final boolean enable) {
        // Blocks until done; this does nothing once the tab browser is disposed.
        syncExec(new Runnable() { public void run() {
            getBrowser().setEnabled(enable);
        }});
    }

    /**
     * switches from capturing to recording
     */
    @Deprecated
    public void continueRecording() {
        // onAction forwards user actions only while recording is true.
        capturing = false;
        recording = true;
    }

    /**
     * Calling this will stop recording and return the browser to browser mode.
     */
    public void stopRecording() {
    	stopPlayback();
        // Cookies collected during recording are copied back before the switch to browser mode.
        browserHelper.copyCookiesFromCookieApiToXul();
        browserHelper.switchToBrowserMode();

        setBrowserEnabled(true);
        recording = false;
    }

    public void setHighlights(HighlightsDefinition highlights) {
        // The definition is stored and drawn at once, whereas recompileAndHighlight only stores it
        // and leaves redrawing to RecompileTask, which redraws only while capturing.
        highlightingHelper.setDefinition(highlights);
        highlightingHelper.updateHighlights();
    }

    public String normalizeXHtml(String html) {
    	return new NodeSerializer().normalize(html);
    }

    public void showSplash() {
        asyncExecOnBrowser(new Runnable() { public void run() {
            Browser browser = builderTab.getTabBrowser();
            String url = browser.getUrl();
            // The splash page replaces only an empty or about:blank page, never a loaded one.
            if (url.isEmpty() || url.equals("about:blank")) {
                builderTab.displayPage(builderTab.getSplashPage());
            }
         }
      });
    }

    public void browserLocation(final String location) {
        log.debug("browserLocation({})",location);
        // Navigating while capturing first leaves capture mode and updates the main pane's
        // connector model, so both sides agree that capture is off.
        if (capturing) {
            setCapturing(false, null);
            executeScript("page.connectorModel.capturing(false)");
        }
        asyncExecOnBrowser(new Runnable() { public void run() {
            builderTab.navigateWithoutNotify(location);

         }
      });
    }

    /**
     * log the given object
     */
    public void trace(Object message) {
    	// Logged at error level, so it appears under any logger threshold that keeps errors.
    	log.error("Trace {}", message);
    }

    /**
     * @deprecated use {@link #openTab(String)} instead
     * @param url
     */
    @Deprecated
    public void openSystemBrowser(String url) {
        openTab(url);
    }

    /**
     * open url in a tab in the main ui<br>
     *     only allows urls that start with http or https
     * @param url
     */
    public void openTab(final String url) {
        // Only absolute http and https URLs are opened and anything else is ignored; a null url
        // throws NullPointerException.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            asyncExecOnBrowser(new Runnable() { public void run() {
                BrowserWindow.getInstance().openUrl(url);} });
        }
    }

    /**
     * initialise the crawler
     * @return the base config of the crawler
     */
    public CrawlerConfig initializeCrawler() {
    	// Requires a prior recompile, since the uncompiled configuration is dereferenced for its
    	// connector GUID.
    	ConnectorVersion.Schema connectorVersion = PublishHelper.createSchema(getUncompiledConfiguration(), null);

        return builderTab.crawlerApi.setup(getUncompiledConfiguration().getConnectorGuid(),
        		connectorVersion, 
        		getCompiledConfiguration(), 
        		getUncompiledConfiguration());
    }

    /**
     * runs the Runnable given as arg on the swt ui thread,<br>
     *     it will not wait for the runnable to finish before continuing, for the opposite see {@link #syncExec(Runnable)}
     * @param runnable
     */
    final void asyncExecOnBrowser(Runnable runnable) {
        // Work submitted after the tab browser is disposed is dropped, since calling getDisplay on
        // a disposed SWT widget throws.
        if(builderTab.getBrowser().isDisposed()) {
            return;
        } else {
            builderTab.getBrowser().getDisplay().asyncExec(runnable);
        }
    }

    /**
     * runs the Runnable given as arg on the swt ui thread and blocks until it has finished;
     * runs it directly when already on the ui thread
     * @param runnable
     */
    @SuppressWarnings("WeakerAccess")
    public void syncExec(final Runnable runnable) {
        if(builderTab.getBrowser().isDisposed()) {
            return;
        } else {
        	// Running inline on the UI thread avoids a deadlock: waiting on the latch there would
        	// block the very thread that has to run the queued runnable.
        	if (builderTab.getBrowser().getDisplay().getThread() == Thread.currentThread()) {
        		runnable.run();
        	} else {
                // The latch is released in finally, so a failing runnable does not leave the
                // caller waiting; the runnable's exception stays on the UI thread and is not seen
                // here.
                final CountDownLatch notify = new CountDownLatch(1);
                builderTab.getBrowser().getDisplay().asyncExec(new Runnable() { public void run() {
                        try {
                            runnable.run();
                        } finally {
                            notify.countDown();
                        }
                }});

                try {
                    notify.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown unchanged; the queued runnable may
                    // still run afterwards.
                    throw rethrow(e);
                }
        	}
        }
    }

    public Browser getBrowser() {
        return builderTab.getTabBrowser();
    }

    final void executeScript(String script) {
    	// Targets the main (wizard) browser; executeBrowserScript below targets the capturing
    	// browser.
    	BrowserInjector.runScriptAsync(builderTab.getMainBrowser(), script);
    }

    final void executeBrowserScript(String script) {
    	BrowserInjector.runScriptAsync(getBrowser(), script);
    }

    public ListenableFuture<Selection> captureTextSelection() {
        return captureSelection(true, false);
    }

    public ListenableFuture<TableDOM> captureTable() {

        // Unlike the selection captures, this does not require capture mode; a JSON parse failure
        // is logged and yields null rather than a failed future.
        String script = "return " + getBrowserFunction("syvifen_captureTable") + "();";
        ListenableFuture<String> result = evaluateScript(script);

        return Futures.transform(result, new Function<String, TableDOM>() {
            public TableDOM apply(String table) {
                try {
                    return BrowserWindow.getSerializer().fromJson(table, TableDOM.class);
                } catch (Exception e) {
                    log.error("Error", e);
                    return null;
                }
            }
        });
    }

    public String normalizeTable(String html){
        try {
            // On any normalisation error the original HTML is returned unchanged.
            return HtmlTableNormalizer.normalizeTables(html);
        } catch (Exception e) {
            log.warn("could not normalize table on the page");
            return html;
        }
    }

    public ListenableFuture<Selection> captureNumberSelection() {
    	ListenableFuture<Selection> selectionFuture = captureSelection(true, false);
    	return Futures.transform(selectionFuture, new Function<Selection, Selection>() {
			public Selection apply(Selection selection) {
            	// String.matches requires the whole trimmed HTML to match the DOUBLE pattern, so
            	// extra text or markup around a number fails; a failing selection becomes null,
            	// and a null selection passes through.
            	if (selection != null && !selection.getSelectedHTML().trim().matches(RegexPatterns.patternFor(DataType.Type.DOUBLE))) {
            		return null;
            	}
            	return selection;
			}
        });
    }

    public ListenableFuture<Selection> captureResultFieldSelection() {
        return captureSelection(true, true);
    }

    public ListenableFuture<Selection> captureElementSelection() {
        return captureSelection(false, false);
    }

    private ListenableFuture<Selection> captureSelection(boolean allowHelperSelection, final boolean resultFieldSelection) {
    	// When capture is off this throws IllegalArgumentException straight to the caller, not as
    	// a failed future.
    	requireCapturing();
        // Both flags are JSON-serialised into the call; for example, a text selection produces the
        // arguments (true,false).
        String script =
            "return " + getBrowserFunction("syvifen_captureSelection") +
            "(" + BrowserWindow.getSerializer().toJson(allowHelperSelection) +
            "," + BrowserWindow.getSerializer().toJson(resultFieldSelection) +
            ");";

        ListenableFuture<String> result = evaluateScript(script);
        return Futures.transform(result, new BuilderApi$31(this, resultFieldSelection));
    }

    /**
     * calls syvifen_clearSelection in the capturing browser
     */
    public void clearSelection() {
        executeBrowserScript("" + getBrowserFunction("syvifen_clearSelection") + "();");
    }

    /**
     * calls syvifen_guessRows in the capturing browser
     */
    public ListenableFuture<List<Selection>> guessRows() {
        // Like captureSelection, this throws synchronously when capture is off.
        requireCapturing();
        String script =
            "return " + getBrowserFunction("syvifen_guessRows") + "(\"IMG\");";

        ListenableFuture<String> result = evaluateScript(script);
        return Futures.transform(result, new BuilderApi$32(this));
    }

    /**
     * calls syvifen_guessSimpleData in the capturing browser
     */
    public ListenableFuture<List<GuessedData>> guessSimpleData(double threshold) {
        
        // The threshold is appended in Java's double format, for example 0.8 gives '(0.8,{...})';
        // the object literal maps img elements to IMAGE values read from src and a elements to URL
        // values read from href.
        String script = "return " + this.getBrowserFunction("syvifen_guessSimpleData") + "(" + threshold
        + ",{img:{type:'IMAGE',variableAttributeName:'src'},a:{type:'URL',variableAttributeName:'href'}});";
        return Futures.transform(evaluateScript(script), new Function<Object, List<GuessedData>>() {
          public List<GuessedData> apply(Object result) {
              try {
                  @SuppressWarnings("unchecked")
                  List<GuessedData> guessedData = (List<GuessedData>) BrowserWindow.getSerializer().fromJson((String) result, List.class, GuessedData.class);
                  return guessedData;
              } catch (Throwable t) {
                  throw t;
              }
          }
        });
    }

    public ListenableFuture<List<ResultField>> guessData() {
        try {
            // Any synchronous failure, such as no raw page or no compile yet, is returned as a
            // failed future instead of being thrown.
            return dataSuggester.guessData(this.capturingHelper.getRawPage().getDom(), this.capturingHelper.getRawPage().getUrl(), getLastCompilationOutput().compiledScraper);
        } catch(Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private void requireCapturing() {
        if (!capturing) {
            throw new IllegalArgumentException("Capturing off");
        }
    }

    @SuppressWarnings("unchecked")
    final <X> ListenableFuture<X> evaluateScript(String script) {
    	// The unchecked cast lets callers choose the result type; callers in this class treat it
    	// as a JSON string and parse it themselves.
    	return BrowserInjector.evaluateScriptAsync(getBrowser(), script);
    }

    public ListenableFuture<Selection> captureImageSelection() {
        requireCapturing();
        return Futures.transform(
        	evaluateScript("return " + getBrowserFunction("syvifen_captureImageSelection") + "();"),
        	new Function<Object, Selection>() {
        		public Selection apply(Object json) {
        			// The image reply is parsed like a plain selection, with result-field mode
        			// off.
        			return new SelectionFactory(BuilderApi.this).createSelection((String)json, false);
        		}
        	});
    }


    public ListenableFuture<Selection> captureLinkSelection() {
        requireCapturing();
        return Futures.transform(
            	evaluateScript("return " + getBrowserFunction("syvifen_captureLinkSelection") + "();"),
            	new Function<Object, Selection>() {
            		public Selection apply(Object json) {
            			return new SelectionFactory(BuilderApi.this).createSelection((String)json, false);
            		} 
            	});
    }

    /**
     * stops the current playback
     */
    public void stopPlayback() {
    	playbackHelper.stopPlayback();
    }

    /**
     * play back a specific set of actions onto the capturing browser
     * @param actions the list of actions
     * @param path
     * @param pageUrl
     * @param credentials
     */
    public void playback(List<UncompiledWebQueryBrowserAction> actions, Map<String, Object> path, String pageUrl, Credentials credentials) {
    	// When playback stops, the main pane is notified through its onPlaybackStop callback.
    	playbackHelper.playback(actions, path, pageUrl, credentials, new Runnable() { public void run() {
    		executeScript("syvifen.onPlaybackStop()");
    	}});
    }


    public void playbackURLPattern(String urlPattern, List<ResultField> exampleFields, Map<String, Object> path, String pageUrl, Credentials credentials) {
    	// Plays back a URL pattern with example fields instead of an action list, with the same
    	// stop notification.
    	playbackHelper.playback(urlPattern, exampleFields, path, pageUrl, credentials, new Runnable() { public void run() {
    		executeScript("syvifen.onPlaybackStop()");
    	}});
    }

    public void updateActions(final UncompiledWebQueryBrowserAction action, final List<UncompiledWebQueryBrowserAction> actions) {
    	playbackHelper.updateActions(action, actions);
    }

    /**
     * show a message box with the given message
     * @param message message to show
     */
    public void alert(String message) {
        BrowserWindow.callOnDisplay(new BuilderApi$6(this, message));
    }
    
    /**
     * get a string that points to a javascript function that can be executed in the current browser context,
     * see {@link BrowserInjector} implementation for details
     * @param functionName name of the function to be executed
     * @return the path to the function
     */
    final String getBrowserFunction(String functionName) {
        return builderTab.getInjector().obfuscateApiNames(functionName);
    }
    /**
     * Converts the results of {@link RangeFinder} into {@link ConvertedMatches}.
     */
    public ConvertedMatches generateMatches(String content, String pattern, boolean groupsAsColumns, boolean listMatches) {
        RangeFinder.Matches result = new RangeFinder().findMatches(pattern, content, groupsAsColumns, !listMatches);
        // A null result from RangeFinder is passed through as null.
        if (result == null) {
        	return null;
        }
        ConvertedMatches matches = new ConvertedMatches();
        matches.setHtml(result.html);
        matches.setList(new ArrayList<>(result.matches.size()));
        for (RangeFinder.Matches.Match row : result.matches) {
            // Each match becomes a three-element row; for example, match 'ab' with start 3 and
            // stop 5 gives ['ab', 3, 5].
            List values = Arrays.asList(new Object[] {row.match, row.start, row.stop});
            matches.getList().add(values);
        }
        log.debug("Matches found: {}", matches.getList().size());
        return matches;
    }

    public void enableExtractorToggleButton(boolean enabled) {
        message(ViewType.CONTROL, new Message("extractor.enabled", enabled));
    }

    /**
     * see {@link OnLoad#run(String, String)}
     */
    public void onLoad(String url, String description) {
        scraperLoadCallback.run(url, description);
    }

    public WebQueryConfiguration getCompiledConfiguration() {
    	// Returns null until the first recompile.
    	if (lastCompilationOutput == null) {
    		return null;
    	}
    	return lastCompilationOutput.compiledConfiguration;
    }

    public WebQueryUncompiledConfiguration getUncompiledConfiguration() {
    	if (lastCompilationOutput == null) {
    		return null;
    	}
    	return lastCompilationOutput.uncompiledConfiguration;
    }

    /**
     *
     * @param inputUrl the title to set on the page
     * @param delay passed on to the parser
     * @return the page of {@link #buildPageExtraction(int)}
     */
    public Page extractPage(final String inputUrl, int delay) {
        // The given URL overwrites the page title; the page is not stored in currentExtraction.
        Page page = buildPageExtraction(delay).getPage();
        if (inputUrl != null) page.setTitle(inputUrl);
        return page;
    }

    /**
     * parses the current raw page with the last compiled configuration
     * @param delay passed on to the parser
     * @return {@link PageExtraction} or empty
     */
    private PageExtraction buildPageExtraction(int delay) {
        CompilationOutput output = lastCompilationOutput;
        RawPage p = capturingHelper.getRawPage();
        // Before any compile, or before a raw page exists, an empty extraction is returned instead
        // of parsing.
        if (output == null || p == null) {
            return emptyPageExtraction();
        }
        UUID guid = getUncompiledConfiguration().getConnectorGuid();
        // The parse uses the raw page's URL and DOM with the compiled configuration; delay is
        // passed on unchanged, and refreshExtraction passes 1.
        Parser.ParseParameter parseParameter = new Parser.ParseParameter(guid, null, delay, p.getUrl(), p.getDom(), output.compiledConfiguration);
        Page page = parser.getPage(parseParameter, output.compiledScraper, getCompiledConfiguration().getQueryType());
        if (page == null) return emptyPageExtraction();
        ConnectorVersion.Schema schema = PublishHelper.createSchema(output.uncompiledConfiguration, null);
        return new PageExtraction(page, schema, selectPage(page));
    }

    private PageExtraction emptyPageExtraction() {
        // No schema before the first compile.
        return new PageExtraction(new Page(), lastCompilationOutput == null ? null : PublishHelper.createSchema(lastCompilationOutput.uncompiledConfiguration, null), selectPage(new Page()));
    }

    private Page selectPage(Page capturedPage) {
        // In SIMPLE and MULTI_SIMPLE mode the captured page is its own reference; otherwise the
        // page from setRegressionCheck is used, which may be null.
        return isSimpleMode() ? capturedPage : regressionCheckPage;
    }

    /**
     * called when the user performs actions in the capturing window, only sent on when recording
     * @param action the action
     */
    public void onAction(final UncompiledWebQueryBrowserAction action) {
        // Actions are dropped unless recording, and an action equal by equals() to the last
        // forwarded one is dropped; because lastAction holds a single action, only consecutive
        // repeats are filtered.
        if (!recording || Objects.equal(lastAction, action)) return;
        lastAction = action;

        executeScript("syvifen.onAction("+ BrowserWindow.getSerializer().toJson(action) + ");");
    }

    /**
     * see {@link #recompileAndInject(WebQueryUncompiledConfiguration, boolean)}
     * @param uc config to be used in recompilation
     */
    public RecompileResult recompile(WebQueryUncompiledConfiguration uc) {
        // savedConfiguration is left unchanged, so the recompiled flag compares against the last
        // saved copy.
        return recompileAndInject(uc, false);
    }

    /**
     * notification that the current selection changed
     * @param toggle sent to the wizard
     */
    public void selection(boolean toggle) {
        // The main browser takes focus before the wizard is told about the selection change.
        focusBrowser();
        message(ViewType.WIZARD, new Message("selection", toggle));
    }

    final void focusBrowser() {
        BrowserWindow.callOnDisplay(new Callable<Object>() {
            public Object call() {
                // Blurring the active element first makes any focused field in the page lose focus
                // before the widget takes it.
                builderTab.getMainBrowser().execute("document.activeElement.blur();");
                builderTab.getMainBrowser().setFocus();
                return null;
            }
        });
    }

    /**
     * recompile the webquery, refresh the extraction and results table, and optionally save the configuration
     * @param uc the webquery to be recompiled
     * @param saveConfiguration if true, {@link #savedConfiguration} is set to a copy of the configuration
     * @return {@link RecompileResult}
     */
    public RecompileResult recompileAndInject(final WebQueryUncompiledConfiguration uc, boolean saveConfiguration) {
        try {
            synchronized (lock) {

                if (saveConfiguration) {
                    // The copy is taken before the null check and before compiling, so
                    // RecompileTask compares the new compile output against this copy.
                    savedConfiguration = (WebQueryUncompiledConfiguration) BrowserWindow.getSerializer().copy(uc);
                }

                if (uc == null) {
                    return null;
                }

                Boolean recompiled = new RecompileTask(uc).runRecompile();

                // An auto-extraction config is returned only when table extraction is unlocked, a
                // table DOM exists and a compile with an uncompiled configuration is present;
                // otherwise autoConfig is null.
                boolean updateAutoExtraction = !uc.isTableExtractionLocked()
                                                && uc.getTableDOM() != null
                                                && lastCompilationOutput != null
                                                && lastCompilationOutput.uncompiledConfiguration != null;

                AutoDataContainerConfiguration autoConfig = updateAutoExtraction ? lastCompilationOutput.uncompiledConfiguration.getAutoDataContainerConfiguration() : null;

                // Returns the compiled configuration as a map holding only entries that differ
                // from defaults.
                return new RecompileResult(recompiled, autoConfig, toConfigurationMap(lastCompilationOutput.compiledConfiguration));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private Map<String, Object> toConfigurationMap(WebQueryConfiguration configuration) {
        if (configuration == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) BrowserWindow.getSerializer().toMap(configuration);

        // Entries equal to those of freshly built default objects are removed at the top level,
        // under playback and under extraction, so only settings that differ from the defaults
        // remain.
        removeUnchangedEntries(map, new WebQueryConfiguration());
        removeUnchangedEntries((Map<String, Object>)map.get("playback"), new Playback());
        removeUnchangedEntries((Map<String, Object>)map.get("extraction"), new Scraper());

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> result = (List<Map<String, Object>>) ((Map<String, Object>) map.get("extraction")).get("resultPipeline");
        if (result != null) {
            // Defaults for SIMPLE stages come from a default SimpleScraperPipelineStageConfig
            // converted to a map, so both each stage entry and its nested configuration are
            // compared against defaults.
            Scraper.PipelineStageConfig simpleConfig = new Scraper.PipelineStageConfig().setConfiguration(BrowserWindow.getSerializer().convert(new SimpleScraperPipelineStageConfig(), Map.class));
            for (Map<String, Object> stage : result) {
                if (stage.get("type").equals("SIMPLE")) {
                    removeUnchangedEntries(stage, simpleConfig);
                    removeUnchangedEntries((Map<String, Object>) stage.get("configuration"), simpleConfig.getConfiguration());
                }
            }
        }
        return map;
    }

    private void removeUnchangedEntries(Map<String, Object> map, Object object) {
        if (map == null) {
            return;
        }
        // The default object is serialised the same way, and each key whose value equals the
        // default is removed from map in place; for example, default a→0 removes a→0 but keeps
        // a→5, and a key absent from map is removed when its default is null.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) BrowserWindow.getSerializer().toMap(object)).entrySet()) {
            if (Objects.equal(map.get(entry.getKey()), entry.getValue())) {
                map.remove(entry.getKey());
            }
        }
    }

    public void showData() {
        try {
        	BrowserWindow host = BrowserWindow.getInstance();
            // The path is resolved against origin, so an origin ending in '/app/' gives
            // '.../app/data/mine?id=' plus the GUID, while one ending in '/app' loses 'app'; a
            // prior recompile is needed for the GUID.
            openTab(new URL(new URL(host.origin), "data/mine?id=" + getUncompiledConfiguration().getConnectorGuid()).toString());
        } catch (MalformedURLException e) {
            throw rethrow(e);
        }
    }

    public void showDataSet() {
        try {
        	BrowserWindow host = BrowserWindow.getInstance();
            // Resolved against dataUrl in the same way as showData, with the connector GUID as the
            // source parameter.
            openTab(new URL(new URL(host.dataUrl), "set/?mode=loadSource&source=" + getUncompiledConfiguration().getConnectorGuid()).toString());
        } catch (MalformedURLException e) {
            throw rethrow(e);
        }
    }

    public boolean confirm(String message) {
        try {
            // Blocks until the user answers; failures from get(), including interruption, are
            // rethrown unchanged.
            return (Boolean) BrowserWindow.callOnDisplay(new BuilderApi$8(this, message)).get();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Show the preview in the preview browser
     * @param injectable passed on to the builder tab
     * @param credentials
     */
    public void showPreview(boolean injectable, Credentials credentials) {
        CookieApi cookies = null;
        // Without login the preview gets a new CookieApi; with login outside extractor mode it
        // shares the tab's cookies; with login in extractor mode it receives null.
        if (!PublishHelper.requiresLogin(getUncompiledConfiguration())) {
            cookies = new CookieApi();
        } else if (!isExtractorMode()) {
            cookies = getBuilderTab().cookies;
        }
        builderTab.setPreviewCookies(injectable, cookies);
    }

    public void hidePreview() {
        builderTab.closePreview();
    }

    /**
     * refresh the last extraction, used to get a value for display when updating results
     */
    final void refreshExtraction() {
        // RecompileTask calls this while capturing and then compares against the earlier value to
        // decide whether to notify the wizard.
        currentExtraction = buildPageExtraction(1);
    }

    public RecompileResult recompileAndHighlight(WebQueryUncompiledConfiguration data, HighlightsDefinition highLightDefinition) {
        // A null definition keeps the current one.
        if (highLightDefinition != null) {
            highlightingHelper.setDefinition(highLightDefinition);
        }
        return recompile(data);
    }

    /**
     * calls {@link RegressionFormer#checkForRegression}<br>
     *     and sends the result to {@link ViewType#EXTRACTOR}
     * @return
     */
    public Regressions checkForRegression() {
        synchronized (lock) {
            // Runs under the lock, so a recompileAndInject cannot replace lastCompilationOutput
            // midway; the EXTRACTOR pane receives the result before it is returned.
            CompilationOutput output = lastCompilationOutput;
            if (output == null) {
                return null;
            }
            Regressions regressions = new RegressionFormer().checkForRegression(
                    getUncompiledConfiguration().getQueryExamples(),
                    parser,
                    output.compiledScraper,
                    getCompiledConfiguration());
            message(ViewType.EXTRACTOR, new Message("query-regressions", regressions));
            return regressions;
        }
    }

    /**
     * checks the page examples for regressions and sends the result to {@link ViewType#EXTRACTOR}
     * @return
     */
    public List<QueryRegression> checkForPageRegression() {
        CompilationOutput output = lastCompilationOutput;
        // Unlike checkForRegression, this runs without the lock and returns an empty list, not
        // null, when nothing is compiled.
        if (output == null) {
            return Collections.emptyList();
        }
        List<QueryRegression> queryRegressions = new RegressionFormer().checkForPageRegression(
                output.uncompiledConfiguration.getPageExamples(),
                parser,
                output.compiledScraper,
                getCompiledConfiguration(),
                isSimpleMode());

        message(ViewType.EXTRACTOR, new Message("page-regressions", queryRegressions));
        return queryRegressions;
    }

    public void openGifPopup(final String title, final String desc, final String src, final BuilderBrowser browserTab) {
        asyncExecOnBrowser(new Runnable() { public void run() {
            // A null browserTab opens the popup in this api's own builder tab.
            new GifViewPage(title, desc, src).openIn(browserTab != null ? browserTab : builderTab);
        }});
    }

    public void pressEnter() {
        // Clicks the focused element using the page's $ function in the main browser, then forces
        // focus back onto that browser on the UI thread.
        executeScript("$(document.activeElement).click();");
        asyncExecOnBrowser(new Runnable() { public void run() { builderTab.getMainBrowser().forceFocus(); }});
    }

    final boolean isExtractorMode() {
        // This and the mode checks below return false before the first recompile rather than
        // throwing.
        return (lastCompilationOutput != null && lastCompilationOutput.uncompiledConfiguration.getMode() == Mode.EXTRACTOR);
    }

    /**
     * @return true if javascript is disabled in the current configuration
     */
    final boolean isJavascriptDisabled() {
        return lastCompilationOutput != null && lastCompilationOutput.uncompiledConfiguration.isJavascriptDisabled();
    }

    /**
     * setting disabled javascript for results page
     * see {@link #isJavascriptDisabled()} for more
     * @return
     */
    final boolean isResultsPageJavascriptDisabled() {
        return lastCompilationOutput != null && lastCompilationOutput.uncompiledConfiguration.isJavascriptDisabledForResultsPage();
    }

    /**
     * @return true if getMode is SIMPLE or MULTI_SIMPLE
     */
    final boolean isSimpleMode() {
        return lastCompilationOutput != null && (lastCompilationOutput.uncompiledConfiguration.getMode() == Mode.SIMPLE || lastCompilationOutput.uncompiledConfiguration.getMode() == Mode.MULTI_SIMPLE);
    }

    final boolean isConnectorMode() {
        return (lastCompilationOutput != null && lastCompilationOutput.uncompiledConfiguration.getMode() == Mode.CONNECTOR);
    }

    final boolean isCrawlerMode() {
        return (lastCompilationOutput != null && lastCompilationOutput.uncompiledConfiguration.getMode() == Mode.CRAWLER);
    }

    /**
     * renders the current extraction into the results table
     */
    public void injectIntoTable() {
        // Either argument may be null before the first extraction or compile.
        tableHelper.injectIntoTable(currentExtraction, lastCompilationOutput);
    }

    final void sendResultsToWizard() {
        // An empty Page is sent instead of null, so the wizard always receives a page.
        message(ViewType.WIZARD, new Message("results", getCurrentExtraction() == null ? new Page() : getCurrentExtraction()));
    }

    public void onBrowseTo(String url) {
        // Navigation is recorded as a PAGE_CHANGE action with the URL as value, and it passes
        // through onAction's recording and duplicate checks.
        UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
        action.setType(BrowserAction.Type.PAGE_CHANGE);
        action.setValue(url);
        onAction(action);
    }

    /**
     * formats the current time with the given pattern,
     *     see {@link DateFormatter#format(long)} for details
     * @param pattern date pattern to format with
     * @return the formatted current time, or an empty string for an empty pattern
     * @throws Exception for arguments that are illegal
     */
    public String dateFormat(String pattern) throws Exception {
        try {
            // Blank or whitespace-only patterns return an empty string, and a null pattern throws
            // NullPointerException; IllegalArgumentException is rethrown as a checked Exception
            // that keeps only its message.
            return pattern.trim().isEmpty() ? "" : new DateFormatter(pattern).format(System.currentTimeMillis());
        } catch (IllegalArgumentException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void setWizardHeight(int mode) {
        builderTab.setMode(mode);
    }

    /**
     * @return true if the current configuration's query type is not HTML
     */
    public boolean isApi() {
        // Any query type other than HTML counts as API, which makes setCapturingState load pages
        // through the store endpoint; returns false before the first compile.
        return getUncompiledConfiguration() != null && getUncompiledConfiguration().getQueryType() != Scraper.QueryType.HTML;
    }

    public void setGuessSimpleData(boolean gsd) {
        // no-op
    }

    public BuilderBrowser getBuilderTab() {
        return builderTab;
    }

    public HighlightingHelper getHighlightingHelper() {
        return highlightingHelper;
    }

    public ResultsTableHelper getTableHelper() {
        return tableHelper;
    }

    public BrowserHelper getBrowserHelper() {
        return browserHelper;
    }

    public CapturingHelper getCapturingHelper() {
        return capturingHelper;
    }

    public PlaybackHelper getPlaybackHelper() {
        return playbackHelper;
    }

    public void setRegressionCheck(Page scraperExtraction) {
        this.regressionCheckPage = scraperExtraction;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public CompilationOutput getLastCompilationOutput() {
        return lastCompilationOutput;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isRecordingLoginSteps() {
        return recordingLoginSteps;
    }
    
    /**
     * One recompile of uc: compiles against the previous output, then refreshes the extraction,
     * highlights and results table. recompileAndInject runs it under the lock, and call() lets it
     * serve as a Callable.
     */
    final class RecompileTask implements Callable<Boolean> {
        
        private final WebQueryUncompiledConfiguration uc;

        private RecompileTask(WebQueryUncompiledConfiguration uc) {
            this.uc = uc;
        }

        public Boolean runRecompile() throws XPathException {
            final long start = System.currentTimeMillis();
            // The previous extraction is kept so the finally block can tell whether the results
            // changed.
            Page oldResults = getCurrentExtraction();
            // If compiling throws, lastCompilationOutput keeps its old value and none of the steps
            // below run.
            lastCompilationOutput = (new ConfigurationCompiler(new CompilerContext())).compile(lastCompilationOutput, uc);
            // True when the compiled configuration differs from the last saved copy, for example
            // after an edit that was not saved through recompileAndInject(uc, true).
            boolean recompiled = !Objects.equal(savedConfiguration, getUncompiledConfiguration());

            try {
                // While capturing, the extraction is rebuilt on this thread and the browser
                // updates run together on the UI thread while this thread waits; otherwise only
                // the table is updated, from this thread.
                if (capturing) {
                    refreshExtraction();
                    syncExec(new Runnable() { public void run() {
                        boolean multiRequest = getUncompiledConfiguration().getMultiRequest() != null;

                        getBuilderTab().setBusy(multiRequest);
                        // Disables the browser only while the busy state is shown for
                        // multi-request configs.
                        getBrowser().setEnabled(!multiRequest);

                        // Each debug line logs milliseconds elapsed since the task started, so the
                        // times add up across the steps.
                        log.debug("BuilderApi::getRefreshBrowserHtmlTask {}", System.currentTimeMillis() - start);

                        highlightingHelper.updateHighlights();

                        log.debug("BuilderApi::getHighlightTask {}", System.currentTimeMillis() - start);

                        injectIntoTable();

                        log.debug("BuilderApi::getTableTask {}", System.currentTimeMillis() - start);
                    }});

                } else {
                    injectIntoTable();
                }
                log.debug("BuilderApi::recompileAndInject");
                return recompiled;
            } finally {
                // Runs even if an update step throws; when not capturing, currentExtraction is not
                // rebuilt here and nothing is sent.
                if (isCapturing() && !Objects.equal(oldResults, getCurrentExtraction())) {
                    sendResultsToWizard();
                }
            }
        }
        
        public final Boolean call() throws XPathException {
        	return runRecompile();
        }
    }

    /**
     * Throws t unchanged, checked or not: at each call site T is inferred as an unchecked type, so
     * no throws clause is needed. The RuntimeException return type is never produced; it only lets
     * callers write 'throw rethrow(t)' so the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
       throw (T) t;
    }

}
