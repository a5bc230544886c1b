/*
 * Callable that BuilderApi.promptCredentials passes to BrowserWindow.callOnDisplay and then waits
 * on. It asks for the username and password for the domain of the first input and returns
 * Credentials, or null when no first value was entered.
 */
package com.syvifen.builder.api.builder;

import app.browser.InputDialog;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.publish.utils.data.Credentials;

import java.util.List;
import java.util.concurrent.Callable;

final class BuilderApi$15 implements Callable {
	private BuilderApi api;
	private final List entries;

	BuilderApi$15(BuilderApi api, List entries) {
		this.api = api;
		this.entries = entries;
	}

	public final Object call() {
		// Only the first entry supplies the domain, so an empty list throws
		// IndexOutOfBoundsException here.
		String domain = ((ConnectorVersion.IO) this.entries.get(0)).getDomain();
		InputDialog dialog = new InputDialog(this.api.getBrowser().getShell());
		dialog.message = "Please enter the username and password you used for "
				+ domain + " when last editing.";
		dialog.open();

		Credentials result;
		// A null first value means the dialog was cancelled; BuilderApi.data then disposes the tab
		// and stops prompting.
		if (dialog.firstValue != null) {
			String username = dialog.firstValue;
			String password = dialog.secondValue;
			result = new Credentials(username, password, domain);
		} else {
			result = null;
		}

		return result;
	}
}
