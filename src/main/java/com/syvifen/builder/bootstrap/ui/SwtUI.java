package com.syvifen.builder.bootstrap.ui;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SWT user interface of the process: the default {@link Display} and its event loop, run on a
 * thread of its own. URLs and documents the operating system asks the program to open are queued
 * for {@link #getEventsQueue()}. When the loop ends (stop, or the display disposed) the process
 * ends.
 */
public final class SwtUI {
    private static final Logger log = LoggerFactory.getLogger(SwtUI.class);

    /**
     * Set under the class lock only after the loop has started; getInstance gives null until the
     * first run returns.
     */
    private static SwtUI instance;

    /**
     * Unbounded, so opened URLs and documents pile up until a consumer takes them.
     */
    private final BlockingQueue<Event> eventsQueue = new LinkedBlockingQueue<Event>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Display display;
    private volatile boolean stopped;

    private SwtUI() {
    }

    /** Starts the UI loop on first use; returns the running UI. */
    @SneakyThrows
    public static synchronized SwtUI run() {
        if (instance == null) {
            final SwtUI ui = new SwtUI();
            new Thread(new Runnable() {
                public void run() {
                    ui.loop();
                }
            }, "SWT").start();
            // Waits until the display exists and the open listeners are registered, so getDisplay
            // is non-null once run returns.
            ui.started.await();
            instance = ui;
        }
        return instance;
    }

    public static SwtUI getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return display;
    }

    public BlockingQueue<Event> getEventsQueue() {
        return eventsQueue;
    }

    /** Ends the UI loop, and with it the process. */
    public void stop() {
        stopped = true;
        final Display d = display;
        // Wakes the loop only from another thread. On the UI thread itself, stopped is checked on
        // the next turn of the loop.
        if (d != null && !d.isDisposed() && Display.getCurrent() != d) {
            d.wake();
        }
    }

    private void loop() {
        // If no display exists yet, getDefault creates one on this thread, which then becomes the
        // UI thread.
        display = Display.getDefault();
        final Listener queue = new Listener() {
            public void handleEvent(Event event) {
                eventsQueue.add(event);
            }
        };
        display.addListener(SWT.OpenUrl, queue);
        display.addListener(SWT.OpenDocument, queue);
        started.countDown();
        // stopped is read on every turn. sleep returns on wake or on any new event.
        while (!stopped && !display.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (RuntimeException e) {
                log.error("Error in UI loop", e);
            }
        }
        if (!display.isDisposed()) {
            display.dispose();
        }
        log.info("UI stopped");
        // Ends the whole process, not only this thread.
        System.exit(0);
    }
}
