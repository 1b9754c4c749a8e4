/*
 * Drives one session on its own daemon thread. run binds the session to the thread, starts it and
 * releases awaitStarted waiters. It then runs the shared application runner, relaunching it on
 * each restart request, or idles until stopped, and always ends in cleanup. stopSession is called
 * from another thread: it clears the running flag, stops the web server by reflection, and asks
 * the UI to end or interrupts the thread. cleanup disposes the UI, reports any failure to the
 * SessionManager or the log, and releases session-scoped services and scope state before unbinding
 * the session.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.transform.rt.SessionScope;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one session: starts it, keeps its thread alive, and on shutdown
 * disposes of all session artifacts.
 */
public class SessionThread extends Thread {
	private static final Logger LOG = Logger.getLogger(SessionThread.class.getName());

	/** Runs the application inside each session; when unset, the session just idles. */
	private static volatile Runnable applicationRunner;

	/**
	 * Overwrites without synchronization, unlike claim and release. The runner is read once when a
	 * session's run begins, so a change only affects sessions started afterwards.
	 */
	public static void setApplicationRunner(Runnable runner) {
		applicationRunner = runner;
	}

	/** Installs {@code runner} unless one is already there, as one step, so two racing callers cannot both pass the check. */
	static synchronized boolean claimApplicationRunner(Runnable runner) {
		if (applicationRunner != null) {
			return false;
		}
		applicationRunner = runner;
		return true;
	}

	/** Removes {@code runner} only while it is still the installed one. */
	static synchronized void releaseApplicationRunner(Runnable runner) {
		// Compared by identity, so a caller whose runner was already replaced cannot remove the
		// newer one.
		if (applicationRunner == runner) {
			applicationRunner = null;
		}
	}

	private final Session session;
	private final SessionManager sessionManager;
	/**
	 * Counted down only after session.start returns; if start throws, the latch stays closed and
	 * awaitStarted returns false at its timeout.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	/**
	 * Written by stopSession from another thread, hence volatile; the sleep loop, relaunch and
	 * cleanup all read it.
	 */
	private volatile boolean running = true;

	public SessionThread(Session session) {
		this(null, session);
	}

	public SessionThread(SessionManager sessionManager, Session session) {
		super("cloudready-session-" + session.sessionId());
		this.session = session;
		this.sessionManager = sessionManager;
		session.setSessionThread(this);
		// As a daemon, the session thread does not keep the JVM alive.
		setDaemon(true);
	}

	public Session session() {
		return session;
	}

	@Override
	public void run() {
		try {
			// Bound first, so session.start and the app both see this session as current; cleanup
			// clears the binding.
			SessionContext.setCurrent(session);
			session.start();
			started.countDown();
			Runnable runner = applicationRunner;
			if (runner != null) {
				// Run the app again for as long as it requests a restart.
				do {
					runApp(runner);
				} while (relaunch());
			} else {
				runSleepLoop();
			}
		} catch (Throwable e) {
			// Records the failure on the session; cleanup reads it back through session.failure().
			session.fail(e);
		} finally {
			cleanup();
		}
	}

	private void runApp(Runnable runner) {
		try {
			runner.run();
		} catch (SessionExitException sxe) {
			// main called System.exit: end this session, never the JVM.
			LOG.info("Session " + session.sessionId()
					+ " ended via System.exit(" + sxe.requestedExitCode() + ")");
		} catch (RuntimeException | Error e) {
			// The exit request may be wrapped in another exception; anything else is a
			// real failure and rethrows untouched.
			SessionExitException exit = SessionExitException.in(e);
			if (exit == null) {
				throw e;
			}
			LOG.info("Session " + session.sessionId()
					+ " ended via System.exit(" + exit.requestedExitCode() + ")");
		}
	}

	/** Relaunches after a restart request — only while the session is alive. */
	private boolean relaunch() {
		// Checked in this order, so takeRestartRequest is not called once a stop has begun.
		if (!running || !session.takeRestartRequest()) {
			return false;
		}
		LOG.info("Relaunching the app of session " + session.sessionId());
		// The old UI is disposed and detached, and the session's scoped state released, before the
		// loop calls the runner again.
		disposeUi();
		session.setUi(null);
		releaseAppState();
		return running; // a stop requested while the old UI closed has won
	}

	public boolean awaitStarted(long timeout, TimeUnit unit) throws InterruptedException {
		return started.await(timeout, unit);
	}

	/** Requests shutdown: stops the web server, then ends the UI or interrupts the thread. */
	public void stopSession() {
		running = false;
		Object webServer = session.getWebServer();
		if (webServer != null) {
			try {
				// The web server's type is not known here, so its public no-arg stop method is
				// found by reflection; a failure is logged and shutdown continues.
				webServer.getClass().getMethod("stop").invoke(webServer);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "stopSession: webServer.stop() failed for " + session.sessionId(), e);
			}
		}
		SessionUi ui = session.ui();
		if (ui == null) {
			// With no UI there is nothing to end, so the interrupt wakes the sleep loop or a
			// blocked app instead.
			interrupt();
			return;
		}
		try {
			ui.requestEnd();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "stopSession: requestEnd failed for " + session.sessionId(), e);
			// If the UI cannot be asked to end, the thread is interrupted as a fallback.
			interrupt();
		}
	}

	/** Fallback keep-alive loop used if no application driver is installed. */
	private void runSleepLoop() {
		while (running && !Thread.currentThread().isInterrupted()) {
			try {
				// Polling every 100 ms means a stop that only clears running is noticed within
				// about that time.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private void cleanup() {
		try {
			disposeUi();
			Throwable failure = session.failure();

			// The app threw during a deliberate stop: report at INFO, never as a
			// SEVERE "Session failed" for a session that was being closed.
			if (failure != null && !running) {
				LOG.log(Level.INFO, "Session " + session.sessionId()
						+ " threw while it was being stopped", failure);
			} else if (failure != null && sessionManager == null) {
				LOG.log(Level.SEVERE, "Session " + session.sessionId() + " failed", failure);
			}
			if (sessionManager != null) {
				// Report a failure only if the session was not being stopped.
				if (failure != null && running) {
					sessionManager.sessionFailed(session, failure);
				}
				sessionManager.sessionEnded(session.sessionId());
			} else {
				// Without a manager, the session terminates itself.
				session.terminate();
			}
		} finally {
			// In finally, so scoped services and scope state are released and the thread unbound
			// even if reporting or termination throws.
			releaseAppState();
			SessionContext.clear();
		}
	}

	private void disposeUi() {
		SessionUi ui = session.ui();
		if (ui != null) {
			try {
				ui.dispose();
			} catch (Exception e) {
				LOG.log(Level.WARNING,
						"Failed to dispose session UI: " + session.sessionId(), e);
			}
		}
	}

	/** Releases everything a running app registered under this session, so a relaunched app starts from nothing. */
	private void releaseAppState() {
		SessionScopedServices.disposeSession(session.sessionId());
		SessionScope.clearSession(session);
	}
}
