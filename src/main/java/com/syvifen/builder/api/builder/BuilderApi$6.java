/*
 * Callable that BuilderApi.alert hands to BrowserWindow.callOnDisplay to show a warning box with
 * an OK button and an empty title. alert discards the returned future, so its caller does not wait
 * for the box to close.
 */
package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * calls {@link MessageBox#open()} with the message<br>
 * <br>
 * used in {@link BuilderApi#alert(String)}
 */
final class BuilderApi$6 implements Callable {
	private BuilderApi api;
	private final String message;

	BuilderApi$6(BuilderApi api, String message) {
		this.api = api;
		this.message = message;
	}

	public final Object call() {
        MessageBox messageBox = new MessageBox(api.getBrowser().getShell(), SWT.OK | SWT.ICON_WARNING);
        messageBox.setMessage(message);
        messageBox.setText("");
        int option = messageBox.open();
        boolean result;
        if (option == SWT.YES) {
			result = true;
        } else {
			result = false;
        }

		return result;
    }
}
