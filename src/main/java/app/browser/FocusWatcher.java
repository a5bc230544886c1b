/*
 * A periodic task that runs on the UI thread through builderApi.syncExec. Whenever the main
 * browser already has focus, it forces focus onto it again. Once that browser is disposed, it
 * cancels its own schedule.
 */
package app.browser;

final class FocusWatcher implements Runnable {
	final BuilderBrowser builder;

	FocusWatcher(BuilderBrowser builder) {
		this.builder = builder;
	}

	@Override
    public final void run() {
        this.builder.builderApi.syncExec(new Runnable() {
            @Override
            public final void run() {
                if (builder.getMainBrowser().isDisposed()) {
                	builder.focusWatchTask.cancel(false);
                    return;
                }
                if (builder.getMainBrowser().isFocusControl()) {
                    builder.getMainBrowser().forceFocus();
                }
            }
        });
    }
}
