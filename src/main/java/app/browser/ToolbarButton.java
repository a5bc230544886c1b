/*
 * Wraps one flat SWT push button, filling its composite, that runs the given callback when
 * pressed.
 */
package app.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A push button of a tab's toolbar that runs onClick when pressed.
 */
public class ToolbarButton extends Composite {
	final Button button;

	public ToolbarButton(Composite parent, int style, String text, final Runnable onClick) {
		super(parent, style);
		setLayout(new FillLayout());
		button = new Button(this, SWT.PUSH | SWT.FLAT);
		button.setText(text);
		button.setFont(BrowserWindow.getFont(8));
		button.addListener(SWT.Selection, event -> onClick.run());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Also sets the inner button's own enabled state, so the button's look and state match the
		// composite's.
		button.setEnabled(enabled);
	}
}
