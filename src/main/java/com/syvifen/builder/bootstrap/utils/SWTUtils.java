/*
 * Small helpers for SWT start-up code: telling the operating system from the os.name property,
 * building a grid layout with no margins or spacing, and centring a shell on a monitor.
 */
package com.syvifen.builder.bootstrap.utils;

import com.syvifen.builder.bootstrap.Constants;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public final class SWTUtils {

    /**
     * Computed once when the class loads, with the same case-insensitive prefix test that getOs
     * uses for "mac".
     */
    public static final boolean IS_OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    private SWTUtils() {
    }

    public static Constants.OS getOs() {
        final String name = System.getProperty("os.name", "");
        final String os = name.toLowerCase();
        if (os.startsWith("windows")) {
            return Constants.OS.WINDOWS;
        }
        if (os.startsWith("mac")) {
            return Constants.OS.OSX;
        }
        if (os.startsWith("linux")) {
            return Constants.OS.LINUX;
        }
        // Any other name fails here rather than mapping to a default.
        throw new UnknownOSException(name);
    }

    /** One column, no margins and no spacing: the children fill the composite. */
    public static GridLayout makeDefaultLayout() {
        return makeDefaultLayout(1);
    }

    public static GridLayout makeDefaultLayout(int columns) {
        final GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }

    /** Centres the shell on the monitor it is on (its parent's, when it has one). */
    public static void centerOnMonitor(Shell shell) {
        final Monitor monitor = shell.getParent() != null ? shell.getParent().getMonitor() : shell.getMonitor();
        final Rectangle area = monitor.getClientArea();
        final Rectangle bounds = shell.getBounds();
        // Half the free space goes on each side. For example, an area 1920 wide at x 0 and a shell
        // 600 wide give x = (1920 - 600) / 2 = 660. A shell larger than the area gets a negative
        // offset.
        shell.setLocation(area.x + (area.width - bounds.width) / 2, area.y + (area.height - bounds.height) / 2);
    }
}
