/*
 * Builds the preview browser on the UI thread and finishes it exactly once, either from a progress
 * callback or after a 10-second timeout. run disables the panel, hides the content browser and
 * creates the preview with its own session and preview cookie API. It then loads about:blank, so
 * PreviewProgressListener can prepare the window and load the real page. completePreview runs the
 * toggle script, reports the result to the main page and enables the preview. The lock and the
 * completed flag make any second caller return early.
 */
package app.browser;

import com.google.common.base.Suppliers;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jsbridge.BrowserInjector;
import preview.PreviewScripts;
import app.shims.ShimScripts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

final class PreviewLoader implements Runnable {
	final BuilderBrowser builder;
	private final boolean lazyLoad;
	/**
	 * Guards completed, because completePreview is called from scheduler threads, by the timeout
	 * and by the progress listener's delayed task.
	 */
	private final Object lock;
	private boolean completed;
	private ScheduledFuture<?> timeoutTask;
	
	PreviewLoader(BuilderBrowser builder, boolean lazyLoad) {
		this.builder = builder;
		this.lazyLoad = lazyLoad;
		this.lock = new Object[0];
		this.completed = false;
	}
	
    @Override
    public final void run() {
        // Any existing preview is disposed first, so opening again replaces it.
        if (this.builder.previewBrowser != null) {
            this.builder.previewBrowser.dispose();
        }
        this.builder.controlsDisabled = true;
        for (Control control : builder.panel.getChildren()) {
            control.setEnabled(false);
        }
        this.builder.browser.setVisible(false);
        ((GridData)this.builder.browser.getLayoutData()).exclude = true;
        this.builder.previewBrowser = new CustomBrowser(this.builder.contentPane, SWT.MOZILLA);
        this.builder.previewBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
        final BrowserInjector session = new BrowserInjector("preview", this.builder.previewBrowser);
        session.registerApi("pcookie", Suppliers.ofInstance(this.builder.previewCookies), null);
        this.builder.previewBrowser.addLocationListener(new LocationListener() {
			@Override
            public final void changing(LocationEvent event) {
                // When not lazy-loading, any navigation that hasNoscriptRefresh flags is
                // cancelled.
                if (!lazyLoad) {
                	event.doit = !BrowserInjector.hasNoscriptRefresh(builder.previewBrowser, event.location);
                }
            }
            
            @Override
            public final void changed(LocationEvent event) {
            }
        });
        // The preview stays disabled until completePreview enables it.
        this.builder.previewBrowser.setEnabled(false);
        this.builder.previewBrowser.addProgressListener(new PreviewProgressListener(this, lazyLoad));
        this.builder.previewBrowser.setUrl("about:blank");
        // Fallback: if no completion has come within 10 seconds, the preview is completed anyway.
        timeoutTask = BrowserWindow.getScheduler().schedule(new Runnable() {
            @Override
            public final void run() {
                PreviewLoader.this.completePreview();
            }
        }, 10L, TimeUnit.SECONDS);
        this.builder.contentPane.layout();
    }
    
    public final void completePreview() {
        synchronized (this.lock) {
            if (this.completed) {
            	return;
            }
            this.completed = true;
            timeoutTask.cancel(false);
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public final void run() {
                    // Only the exact string "true" from the toggle script reports true to the main
                    // page; for example, "false" sends data:false.
                    String compiledToggleScript = BuilderBrowser.UNCOMPILED ? PreviewScripts.uncompiledScript() : PreviewScripts.compiledScript();
                    final String loaded = (String)BrowserInjector.evaluateScript(builder.previewBrowser, compiledToggleScript);
                    BrowserInjector.executeScript(builder.previewBrowser, ShimScripts.polyfillScript());
                    BrowserInjector.executeScript(builder.getMainBrowser(), (new StringBuilder()).append("window.onMessage({id:'previewLoad',data:").append(BrowserWindow.getSerializer().serialize(loaded.equals("true"))).append("});").toString());
                    builder.previewBrowser.setEnabled(true);
                }
            });
        }
    }
}
