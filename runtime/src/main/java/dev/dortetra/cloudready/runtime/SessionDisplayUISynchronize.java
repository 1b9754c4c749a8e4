/*
 * e4's UI synchronizer bound to one session's Display, for an e4 without DisplayUISynchronize:
 * runnables go to that Display's thread, never to another session's.
 */
package dev.dortetra.cloudready.runtime;

import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/** A {@link UISynchronize} for the session's own {@link Display}. */
final class SessionDisplayUISynchronize extends UISynchronize {

    private final Display display;

    SessionDisplayUISynchronize(Display display) {
        this.display = display;
    }

    @Override
    public void syncExec(Runnable runnable) {
        if (!display.isDisposed()) display.syncExec(runnable);
    }

    @Override
    public void asyncExec(Runnable runnable) {
        if (!display.isDisposed()) display.asyncExec(runnable);
    }

    @Override
    protected boolean isUIThread(Thread thread) {
        return !display.isDisposed() && display.getThread() == thread;
    }

    @Override
    protected void showBusyWhile(Runnable runnable) {
        BusyIndicator.showWhile(display, runnable);
    }

    @Override
    protected boolean dispatchEvents() {
        return display.readAndDispatch();
    }
}
