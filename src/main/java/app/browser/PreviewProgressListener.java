/*
 * Drives the two phases of preview loading. The completed event for about:blank prepares the
 * preview window and tells the main page the window id. It then loads the content browser's
 * current URL with its post data, bypassing cache and history. Any other completion schedules
 * completePreview one second later, and PreviewLoader's run-once guard absorbs repeated calls.
 */
package app.browser;

import com.syvifen.builder.api.builder.LazyImages;

import java.util.concurrent.TimeUnit;

import jsbridge.BrowserInjector;

import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

final class PreviewProgressListener implements ProgressListener {
	private PreviewLoader owner;
	private final boolean lazyLoad;
	
    PreviewProgressListener(PreviewLoader owner, boolean lazyLoad) {
		this.owner = owner;
		this.lazyLoad = lazyLoad;
	}
	
	@Override
    public final void changed(final ProgressEvent event) {
    }
    
    @Override
    public final void completed(final ProgressEvent event) {
        if ("about:blank".equals(owner.builder.previewBrowser.getUrl())) {
            final int id = BrowserInjector.getOuterWindowId(this.owner.builder.previewBrowser);
            BrowserInjector.prepareWindow(this.owner.builder.previewBrowser, id, this.lazyLoad);
            // The id is sent only when a preview cookie store is set, so the result is
            // window.previewWindowId=7 or window.previewWindowId=null.
            final String setWindowCmd = (new StringBuilder()).append("window.previewWindowId=").append((this.owner.builder.previewCookies != null) ? Integer.valueOf(id) : null).toString();
            BrowserInjector.executeScript(this.owner.builder.getMainBrowser(), setWindowCmd);
            final String url = this.owner.builder.browser.getUrl();
            // A blank content page cannot be previewed, so the preview is closed instead of
            // loaded.
            if (url.equals("about:blank")) {
                BuilderBrowser.LOG.warn("Cannot preview about:blank");
                this.owner.builder.closePreview();
                return;
            }
            BuilderBrowser.loadPreview(id, url, this.owner.builder.getPostData(), "application/x-www-form-urlencoded", LoadFlags.LOAD_FLAGS_BYPASS_CACHE.value | LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.value);
        }else {
            if (!this.lazyLoad) {
                LazyImages.surfaceLazyImages(this.owner.builder.previewBrowser);
            }
            BrowserWindow.getScheduler().schedule(new Runnable() {
                @Override
                public final void run() {
                    owner.completePreview();
                }
            }, 1L, TimeUnit.SECONDS);
        }
    }
}
