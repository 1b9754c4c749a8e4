/*
 * Runs an SWT app with per-session swing-evolve hosting by wrapping the plain SWT toolkit. install
 * sets up SWT and then switches the AWT bridge to per-session mode. runner wraps the SWT runner so
 * that the calling thread builds an AwtSessionContext, launches the app on a dedicated thread
 * through it, and waits for that thread. It then disposes the context and rethrows whatever the
 * app thread recorded. The session bound to the calling thread is rebound on the app thread before
 * the app runs.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a swing-evolve SWT app: the SWT app on its session's own thread,
 * with swing-evolve hosted per session.
 *
 * <p>The app thread is launched through the session's {@code AwtSessionContext},
 * and teardown disposes both that context and the session's UI.
 */
final class SwtSwingToolkit implements Toolkit {

    private static final Logger LOG = Logger.getLogger(SwtSwingToolkit.class.getName());

    private final Toolkit swt = new SwtToolkit();

    @Override
    public void install() {
        swt.install();
        AwtSessionContext.bridgePerSession();
    }

    @Override
    public Runnable runner(Method appMain, String[] appArgs) {
        return inAwtContext(swt.runner(appMain, appArgs));
    }

    static Runnable inAwtContext(Runnable app) {
        return () -> {
            // Read on the calling thread because the launched thread has its own context; runApp
            // binds it there.
            Session session = SessionContext.current();
            AwtSessionContext awt = new AwtSessionContext(session);
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            boolean interrupted = false;
            try {
                Thread main = awt.launch("cloudready-swt-main-" + session.sessionId(),
                        () -> runApp(session, awt, app, thrown));
                interrupted = awaitEnd(main);
            } finally {
                // Sits in finally, so the AWT context is disposed even when launch throws or the
                // wait is cut short.
                awt.dispose();
                if (interrupted) {
                    // Restores the interrupt flag that awaitEnd absorbed, so the caller still sees
                    // the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            /* Rethrow the app thread's failure on the calling thread. */
            Throwable failure = thrown.get();
            // runApp records only RuntimeException or Error values, so these two checks cover
            // every recorded failure.
            if (failure instanceof RuntimeException e) throw e;
            if (failure instanceof Error error) throw error;
        };
    }

    /**
     * Main-thread body: starts the session's swing-evolve engine, runs the app,
     * then disposes the session UI and unbinds the session from the thread.
     */
    private static void runApp(Session session, AwtSessionContext awt, Runnable app, AtomicReference<Throwable> thrown) {
        SessionContext.setCurrent(session);
        try {
            awt.startEngine();
            app.run();
        } catch (ReflectiveOperationException e) {
            // The reflective failure comes from starting the engine; unwrapping
            // InvocationTargetException makes the engine's own exception the cause, not the
            // reflective wrapper.
            thrown.set(new IllegalStateException("Failed to start swing-evolve",
                e instanceof InvocationTargetException ite ? ite.getCause() : e));
            return;
        } catch (RuntimeException | Error e) {
            thrown.set(e);
            return;
        } finally {
            // finally also runs after the early returns, so the UI is disposed and the thread
            // unbound on success and failure alike.
            disposeUi(session);
            SessionContext.clear();
        }
    }

    private static void disposeUi(Session session) {
        SessionUi ui = session.ui();
        if (ui == null) return;
        try {
            ui.dispose();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Failed to dispose session UI: " + session.sessionId(), e);
        }
    }

    /** Waits out the main thread; returns whether it was interrupted while waiting. */
    private static boolean awaitEnd(Thread main) {
        boolean interrupted = false;
        // After an interruption the main thread is interrupted so it can wind down, and the loop
        // joins again until it has really ended.
        while (main.isAlive()) {
            try {
                main.join();
            } catch (InterruptedException e) {
                interrupted = true;
                main.interrupt();
            }
        }
        return interrupted;
    }
}
