/*
 * Wraps one session's SWT Display as its session UI: it reports the Flutter bridge port for that
 * Display, and it ends the session by disposing the Display, either queued on the Display's thread
 * or at once.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.swt.spi.FlutterBridgeSpi;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * SWT facet of a {@link Session}: its {@link Display} and the port shared with
 * the Flutter bridge.
 *
 * <p>{@link #requestEnd()} queues the disposal on the Display's own thread;
 * {@link #dispose()} disposes directly.
 */
final class SwtSessionUi implements SessionUi {

    private static final Logger LOG = Logger.getLogger(SwtSessionUi.class.getName());

    private final Display display;

    SwtSessionUi(Display display) {
        this.display = display;
    }

    /** The session-private Display this UI runs on. */
    Display display() {
        return display;
    }

    @Override
    public int commPort() {
        return FlutterBridgeSpi.getCommPort(display);
    }

    @Override
    public void requestEnd() {
        if (display.isDisposed()) return;
        // The queued task checks isDisposed again because the Display may have been disposed
        // between queueing and running.
        display.asyncExec(() -> {
            if (!display.isDisposed()) display.dispose();
        });
        try {
            // wake rouses a Display thread blocked waiting for events so the queued disposal runs
            // promptly; if the Display is already gone the call may throw, which is only logged.
            display.wake();
        } catch (Exception e) {
            LOG.log(Level.FINE, "Display disposed before it could be woken", e);
        }
    }

    @Override
    public void dispose() {
        if (!display.isDisposed()) display.dispose();
    }
}
