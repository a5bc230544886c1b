/*
 * Callable behind BuilderApi.confirm that shows a Yes/No question box over the browser shell. It
 * returns Boolean true only for Yes, and any other way of closing gives false; confirm blocks on
 * the future's get() until then.
 */
package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class BuilderApi$8 implements Callable {
	private BuilderApi api;
	private final String message;

	BuilderApi$8(BuilderApi api, String message) {
		this.api = api;
		this.message = message;
	}

	public final Object call() {
        MessageBox messageBox = new MessageBox(api.getBrowser().getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
        messageBox.setMessage(message);
        messageBox.setText("");
		boolean result;
		if (messageBox.open() == SWT.YES) {
			result = true;
        } else {
			result = false;
        }

		return result;
    }
}
