package app.browser;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

/**
 * A Browser that may be subclassed (SWT forbids subclasses of its widgets unless checkSubclass is
 * overridden).
 */
public class CustomBrowser extends Browser {

	public CustomBrowser(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Left empty, because the default throws for Browser subclasses outside SWT's own packages.
	 */
	@Override
	protected void checkSubclass() {
	}
}
