/*
 * Opens a save dialog on the tab's shell, filtered to one extension and asking before overwriting,
 * and returns the chosen path, or null when the dialog is cancelled; IOApi.write runs it on the
 * display thread.
 */
package com.syvifen.builder.api.browser;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

final class IOApi$6
    implements Callable
{

    public final Object call()
    {
        FileDialog fd;
        (fd = new FileDialog(api.browserTab.getBrowser().getShell(), SWT.SAVE)).setOverwrite(true);
        fd.setFilterExtensions(new String[] {
            extension
        });
        return fd.open();
    }

    private IOApi api;
    private final String extension;

    IOApi$6(IOApi api, String extension)
    {
        this.api = api;
        this.extension = extension;
    }
}
