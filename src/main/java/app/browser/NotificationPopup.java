package app.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A notification popup shown at the bottom right of the screen, which fades in,
 * stays for a while and then fades out again.
 */
public final class NotificationPopup {
    /**
     * Loaded once per class load and shared by every popup, so it is never disposed here.
     */
    private static final Image infoIcon = new Image(null, BrowserTab.class.getClassLoader().getResourceAsStream("icons/info.png"));
    private static Color foreground = ColorCache.getColor(40, 73, 97);
    private static Color gradientStart = ColorCache.getColor(226, 239, 249);
    private static Color gradientEnd = ColorCache.getColor(177, 211, 243);
    private static Color borderColor = ColorCache.getColor(40, 73, 97);
    private static Color labelColor = foreground;
    private static List<Shell> shells = new ArrayList<Shell>();
    private static Shell shell;

    public static void show(final String title, final String text, final Runnable onLink, final Runnable onClose) {
        // Create a new shell for displaying the popup.
        final Shell parent = Display.getDefault().getActiveShell();
        shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);
        // Callback run once the popup has faded out
        shell.setData("ON_HIDE", onClose);

        shell.setLayout(new FillLayout());
        shell.setForeground(foreground);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // Keeps the list in step when a shell is disposed from outside, for example when it is
        // pushed off screen.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                shells.remove(event.widget);
            }
        });

        Composite container = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginLeft = 5;
        layout.marginTop = 0;
        layout.marginRight = 5;
        layout.marginBottom = 5;
        container.setLayout(layout);

        /*
         * Draw the gradient background with a border into an in-memory image
         * and use it as the background of the shell.
         */
        shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                try {
                    Rectangle rect = shell.getClientArea();

                    // Width is clamped to at least 1 because an image cannot have zero width; the
                    // height is not clamped, so a zero-height resize throws and is swallowed
                    // below.
                    Image image = new Image(Display.getDefault(),
                            Math.max(1, rect.width), rect.height);
                    GC gc = new GC(image);

                    gc.setForeground(gradientStart);
                    gc.setBackground(gradientEnd);
                    gc.fillGradientRectangle(rect.x, rect.y, rect.width,
                            rect.height, true);
                    gc.setLineWidth(2);
                    gc.setForeground(borderColor);
                    gc.drawRectangle(rect.x + 1, rect.y + 1, rect.width - 2,
                            rect.height - 2);
                    gc.dispose();
                    final Image previous = shell.getBackgroundImage();
                    shell.setBackgroundImage(image);
                    // Only this shell's previous image is disposed after the new one is installed,
                    // so no popup ever shows a disposed background.
                    if (previous != null) previous.dispose();
                } catch (Exception ex) {
                    // Drawing failures are ignored.
                }
            }
        });


        // Measure the text lines to find the widest one.
        final GC gc = new GC(shell);

        // On empty text, split returns a single empty line, so textExtent is still set.
        String[] tipTextLines = text.split("\n");
        int textHeight = gc.stringExtent("X").y;
        Point textExtent = null;
        for (int i = 0; i < tipTextLines.length; i++) {
            Point p = gc.stringExtent(tipTextLines[i]);
            if (textExtent == null) textExtent = p;
            else if (p.x > textExtent.x) textExtent = p;
        }
        gc.dispose();

        // Add the icon
        CLabel label = new CLabel(container, SWT.NONE);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
        label.setImage(infoIcon);

        // Create title label
        label = new CLabel(container, SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
        // A single ampersand marks a mnemonic in labels, so it is doubled to appear literally.
        label.setText(title.replaceAll("&", "&&"));
        label.setForeground(labelColor);
        label.setFont(BrowserWindow.getFont(11, SWT.BOLD));

        // Create link label
        Link link = new Link(container, SWT.WRAP);
        link.setFont(BrowserWindow.getFont(8, SWT.BOLD));
        GridData linkData = new GridData(GridData.FILL_BOTH);
        linkData.horizontalSpan = 2;
        link.setLayoutData(linkData);
        link.setForeground(foreground);
        link.setText(text.replaceAll("&", "&&"));
        link.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                onLink.run();
            }
        });

        // The 350 by 100 size matches the 352 and 102 offsets below, which leave a 2 pixel gap
        // from the screen edge.
        shell.setSize(350, 100);

        // With no active shell (the program in the background) the popup goes to the monitor of
        // its own shell, the primary one.
        final Shell active = Display.getDefault().getActiveShell();
        Rectangle parentBounds = (active != null ? active : shell).getMonitor().getClientArea();
        int startX = parentBounds.x + parentBounds.width - 352;
        int startY = parentBounds.y + parentBounds.height - 102;

        // Move the popups already displayed up to make room for this one,
        // disposing those that leave the screen.
        if (!shells.isEmpty()) {
            // Works on a reversed copy so that removing entries from shells does not disturb the
            // loop.
            List<Shell> viewOrder = new ArrayList<Shell>(shells);
            Collections.reverse(viewOrder);
            for (Shell s : viewOrder) {
                Point loc = s.getLocation();
                s.setLocation(loc.x, loc.y - 100);
                // A popup whose new top would be above the screen is dropped, which caps how many
                // can stack.
                if (loc.y - 100 < 0) {
                    shells.remove(s);
                    s.dispose();
                }
            }
        }

        shell.setLocation(startX, startY);
        // Starts fully transparent; the first timer tick raises it by 30.
        shell.setAlpha(0);
        shell.setVisible(true);
        shells.add(shell);

        final Shell shellCopy = shell;

        // Fade the popup in, keep it visible for a while, then fade it out.
        Runnable showAndFade = new Runnable() {
            public void run() {
                try {
                    if (shellCopy == null || shellCopy.isDisposed()) return;
                    int alpha = shellCopy.getAlpha();
                    alpha += 30;

                    // Fade-in climbs 30 per 50 ms tick (30, 60 ... 210, then 240 is clamped to
                    // 225), so it takes about 400 ms, then stays for 4.5 s.
                    if (alpha > 225) {
                        shellCopy.setAlpha(225);

                        // Hang around for a while
                        Runnable pause = new Runnable() {
                            public void run() {
                                try {
                                    if (shellCopy == null || shellCopy.isDisposed()) return;
                                    // And now fade the window out
                                    Runnable r = new Runnable() {
                                        // Kept here, as a display without compositing ignores
                                        // setAlpha and getAlpha always answers 255.
                                        private int alpha = 225;

                                        public void run() {
                                            try {
                                                if (shellCopy == null || shellCopy.isDisposed()) return;
                                                // Fade-out drops 8 per 50 ms tick, so from 225 it
                                                // takes 29 ticks, about 1.5 s.
                                                alpha -= 8;
                                                if (alpha <= 0) {
                                                    shellCopy.setAlpha(0);
                                                    if (shellCopy.getData("ON_HIDE") != null)
                                                        ((Runnable)shellCopy.getData("ON_HIDE")).run();
                                                    // Disposes this popup's own background image.
                                                    if (shellCopy.getBackgroundImage() != null) {
                                                        shellCopy.getBackgroundImage().dispose();
                                                    }
                                                    shellCopy.dispose();
                                                    shells.remove(shellCopy);
                                                } else {
                                                    shellCopy.setAlpha(alpha);
                                                    Display.getDefault().timerExec(50, this);
                                                }
                                            } catch (Exception ex) {
                                                // Animation failures are ignored.
                                            }
                                        }
                                    };
                                    Display.getDefault().timerExec(50, r);
                                } catch (Exception ex) {
                                    // Animation failures are ignored.
                                }
                            }
                        };
                        Display.getDefault().timerExec(4500, pause);
                    } else {
                        shellCopy.setAlpha(alpha);
                        Display.getDefault().timerExec(50, this);
                    }
                } catch (Exception ex) {
                    // Animation failures are ignored.
                }
            }
        };
        Display.getDefault().timerExec(50, showAndFade);
    }
}
