/*
 * Fills the search suggestion popup for the current text, and acts only while the search field
 * exists and has focus. An empty query hides the popup. Otherwise the table is cleared and
 * refilled with a search row and then one row per suggestion. Each row uses a cached icon, or a
 * default icon until ImageCallback handles the fetch. The popup is placed under the search box and
 * sized to the packed table, and the pending task held for the listener is then cleared.
 */
package app.browser;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.syvifen.builder.swt.data.BarItem;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

final class SearchSuggestionTask implements Runnable {
	private final Shell shell;
	private final Table table;
	private SearchListenerHolder owner;

    SearchSuggestionTask(SearchListenerHolder holder, Shell shell, Table table) {
		this.owner = holder;
		this.shell = shell;
        this.table = table;
    }

    @Override
    public final void run() {
        if (this.owner.listener.tab.searchText.isDisposed() || !this.owner.listener.tab.searchText.isFocusControl()) {
            return;
        }
        
        final String q = this.owner.listener.tab.searchText.getText().trim();
        // The text is trimmed, so a query of only spaces counts as empty.
        if (q.isEmpty()) {
            shell.setVisible(false);
            return;
        }
        
        final List<BarItem> items = this.owner.listener.tab.suggest(q);
        
        table.removeAll();
        
        final TableItem item = new TableItem(table, 2);
        item.setFont(BrowserWindow.getFont(8, SWT.ITALIC));
        final BarItem barItem = new BarItem();
        // The first row's data is a BarItem whose href is the search URL for q, the same BarItem
        // form that suggestion rows carry.
        barItem.setHref(BrowserTab.searchUrl(q));
        item.setData(barItem);
        item.setImage(BrowserTab.googleIcon());
        item.setText(new StringBuilder().append("Search Google for ").append(q).toString());
        
        // If the suggestion list is null, only the search row is added, and the popup is neither
        // moved nor shown.
        if (items != null) {
            for (int j = 0; j < items.size(); j++) {
                final BarItem child = items.get(j);
                
                final TableItem childItem = new TableItem(table, SWT.NONE);
                childItem.setFont(BrowserWindow.getFont(8));
                childItem.setData(child);
                
                final ImageData imageData = ImageFetcher.cachedImage(child.getHref());
                if (imageData != null) {
                    // A cached image becomes a new Image per row, released with the row (removeAll
                    // on the next run disposes the rows).
                    final Image image = new Image(null, imageData);
                    childItem.setImage(image);
                    childItem.addListener(SWT.Dispose, e -> image.dispose());
                } else {
                    childItem.setImage(BrowserTab.defaultIcon());
                    
                    final ListenableFuture<ImageData> lf = ImageFetcher.fetchImage(child.getHref());
                    Futures.addCallback(lf, new ImageCallback(this, childItem));
                }
                
                // A row shows the suggestion's title, or its href when the title is null.
                childItem.setText((child.getTitle() == null) ? child.getHref() : child.getTitle());
            }
            
            // Maps the search box bounds from searchAnchor coordinates to display coordinates, so
            // the popup sits directly below the box at the same width.
            final Rectangle location = this.owner.listener.tab.searchText.getDisplay().map(this.owner.listener.tab.searchAnchor, null, this.owner.listener.tab.searchBox.getBounds());
            
            // The shell first gets a height of 200 pixels. The table is then packed, and the shell
            // is resized to the height the packed table reports.
            this.shell.setBounds(location.x, location.y + location.height, location.width, 200);
            table.pack();
            final int height = table.getBounds().height;
            this.shell.setBounds(location.x, location.y + location.height, location.width, height);
            this.shell.setVisible(true);
        }
        BrowserTab$3.setPendingTask(this.owner.listener, null);
    }
}
