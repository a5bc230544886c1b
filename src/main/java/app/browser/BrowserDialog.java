/*
 * Opens a modal browser dialog. open builds a shell from the configured style and size, centers it
 * and fills it with one browser. It then binds a bridge session under a window name made unique by
 * a shared counter, and exposes a dialog API that also holds the opener browser. Last, it loads
 * the URL and shows the shell. The constructor only sets defaults; open reads the fields when it
 * runs, so they can be changed before the call.
 */
package app.browser;

import com.google.common.base.Suppliers;
import com.syvifen.builder.api.dialog.DialogApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.util.concurrent.atomic.AtomicInteger;

import jsbridge.BrowserInjector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

public class BrowserDialog {
    /**
     * Shared by every dialog, so each open gets its own number: the first open in the process
     * yields "BrowserWindow_1" and the next yields "BrowserWindow_2".
     */
    private static final AtomicInteger counter;
	private Browser browser;
	@SuppressWarnings("unused")
	private BrowserInjector session;
    Shell shell;
    int width;
    int height;
    String dialogName;
    String debugDialogName;
    Integer flags;
    
    static {
        counter = new AtomicInteger();
    }
    
    public BrowserDialog() {
        this.width = 500;
        this.height = 300;
        this.dialogName = "dialog";
        this.debugDialogName = "debug-dialog";
        this.flags = SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM;
    }
    
    public final void open(final Shell parent, final String url, final Browser opener) {
        // A null flags value makes the shell use the default style of a Shell.
        if (this.flags != null) {
            this.shell = new Shell(parent, this.flags);
        }
        else {
            this.shell = new Shell(parent);
        }
        this.shell.setSize(this.width, this.height);
        SWTUtils.centerOnMonitor(this.shell);
        this.shell.setLayout(new FillLayout());
        this.browser = new CustomBrowser(this.shell, SWT.MOZILLA);
        final String windowName = "BrowserWindow_" + BrowserDialog.counter.incrementAndGet();
        this.session = new BrowserInjector(windowName, this.browser);
        // The dialog API is registered before setUrl below, so it is in place before loading of
        // the page starts.
        this.session.registerApi(this.dialogName, Suppliers.ofInstance(new DialogApi(this.browser, opener)), null);
        // the debug flag is read but has no effect
        "true".equalsIgnoreCase(System.getProperty(this.debugDialogName));
        this.browser.setUrl(url);
        this.shell.open();
    }
}
