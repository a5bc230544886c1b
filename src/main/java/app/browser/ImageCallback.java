package app.browser;

import com.google.common.util.concurrent.FutureCallback;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.TableItem;

/**
 * Puts a fetched favicon on a suggestion row, if the row still exists, and releases it with the
 * row; a failed fetch leaves the default icon.
 */
final class ImageCallback implements FutureCallback<ImageData> {
	final SearchSuggestionTask task;
	private final TableItem item;

	ImageCallback(SearchSuggestionTask task, TableItem item) {
		this.task = task;
		this.item = item;
	}

	@Override
	public void onSuccess(final ImageData data) {
		// The row is checked again on the UI thread, since it may be disposed before the queued
		// runnable runs.
		if (data == null || item.isDisposed()) {
			return;
		}
		// This may be called off the UI thread, so the image is created on the UI thread.
		item.getDisplay().asyncExec(() -> {
			if (!item.isDisposed()) {
				final Image image = new Image(item.getDisplay(), data);
				item.setImage(image);
				// Each row owns its own image and frees it when the row goes.
				item.addListener(SWT.Dispose, e -> image.dispose());
			}
		});
	}

	@Override
	public void onFailure(Throwable t) {
	}
}
