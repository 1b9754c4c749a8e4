/*
 * Runs a Swing application as one session's UI. The runner, executed on the session thread,
 * creates the UI, registers it on the session, launches startup on a session-owned AWT context,
 * and then blocks on a latch until requestEnd. On that context the swing-evolve engine starts
 * first, publishing the web bundle URL only when the engine is present, and then the app's main
 * runs. A failure in either step is recorded on the session and releases the latch. dispose tears
 * down the AWT context.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import sun.awt.AppContext;

/**
 * The session's Swing UI: starts the swing-evolve bridge and the app's main on a
 * session-owned EDT, and lets the session thread wait until the session is asked to end.
 */
final class SwingSessionUi implements SessionUi {
	private static final Logger LOG = Logger.getLogger(SwingSessionUi.class.getName());

	private final Session session;
	private final AwtSessionContext awt;
	/**
	 * Opened once by requestEnd; counting down an already open latch has no further effect, so
	 * repeated ends change nothing.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);

	private SwingSessionUi(Session session) {
		this.session = session;
		awt = new AwtSessionContext(session);
	}

	static Runnable runner(Method appMain, String[] appArgs, String webBundleUrl) {
		return () -> {
			try {
				// The session comes from the running thread, so the runner must run where a
				// session is current, as SessionThread arranges. An interrupt ends the wait and
				// restores the flag.
				start(SessionContext.current(), appMain, appArgs, webBundleUrl).awaitEnd();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
	}

	static SwingSessionUi start(Session session, Method appMain, String[] appArgs, String webBundleUrl) {
		SwingSessionUi swing = new SwingSessionUi(session);
		// Registered on the session before launch, so the session already reports this UI by the
		// time the app starts.
		session.setUi(swing);
		swing.launch(appMain, appArgs, webBundleUrl);
		return swing;
	}

	/** Runs the swing-evolve startup and then main on a fresh EDT, accounted to the session. */
	private void launch(Method appMain, String[] appArgs, String webBundleUrl) {
		String sid = session.sessionId();
		Runnable app = () -> {
			try {
				// The URL is set only when the engine started and a web bundle is served. If
				// swing-evolve is missing, main still runs, with nothing rendering it.
				if (startEngine() && webBundleUrl != null) {
					session.setApplicationUrl(webBundleUrl);
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				session.fail(new IllegalStateException("Failed to start swing-evolve",
						e instanceof InvocationTargetException ite ? ite.getCause() : e));
				requestEnd();
				return;
			}
			try {
				// main is static and receives appArgs as its single String[] argument; the cast
				// stops varargs from spreading the array. Returning from main leaves the latch
				// closed, so the session keeps running.
				appMain.invoke(null, (Object) appArgs);
				// The app now owns its Swing EDT and UI.
				LOG.info("App main returned for session " + sid + "; its UI stays on the session's EDT");
			} catch (Throwable t) {
				Throwable failure = t instanceof InvocationTargetException
						? t.getCause() : t;
				SessionExitException exit = SessionExitException.in(failure);
				if (exit != null) {
					// main called System.exit: end this session, never the JVM.
					LOG.info("Session " + sid + " ended via System.exit(" + exit.requestedExitCode() + ")");
				}
				// An exit request is also passed to session.fail before the latch is released.
				session.fail(failure);
				requestEnd();
			}
		};
		try {
			awt.launch("cloudready-swing-main-" + sid, app);
		} catch (IllegalStateException e) {
			// If the AWT context cannot be launched, the latch is released and the exception
			// propagates out of start.
			requestEnd();
			throw e;
		}
	}

	/** Returns whether swing-evolve was there to render anything. */
	private boolean startEngine() throws ReflectiveOperationException {
		if (!awt.startEngine()) {
			LOG.warning("swing-evolve is not on the class path: session " + session.sessionId()
					+ " runs with nothing to render it");
			return false;
		}
		LOG.info("Session " + session.sessionId() + " swing-evolve bridge on port " + awt.commPort());
		return true;
	}

	@Override public int commPort() {
		return awt.commPort();
	}

	void awaitEnd() throws InterruptedException {
		ended.await();
	}

	@Override public void requestEnd() {
		ended.countDown();
	}

	/** The thread group holding the session's AWT threads. */
	ThreadGroup threadGroup() {
		return awt.threadGroup();
	}

	AppContext appContext() {
		return awt.appContext();
	}

	@Override public void dispose() {
		awt.dispose();
	}
}
