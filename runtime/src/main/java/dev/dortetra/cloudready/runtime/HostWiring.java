/*
 * Connects the runtime to its UI toolkit and to JVM exit handling. installHostHooks defaults the
 * browser property, arms System.exit interception (the exit-gate agent first, the legacy
 * SecurityManager second) and registers the Display resolver, failure listener, caller context and
 * display-created listener. The volatile sessions field, written by bindSessionManager, is read
 * without locks by sessionOf and the Display resolver, so sole-session lookups answer only after a
 * manager is bound. Display.getDefault() resolution prefers the calling thread's session, and only
 * a thread outside any session falls back to the single live session Display. drainAndStop tears a
 * bridge down in drain, shutdown, stop order.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.capture.Capture;
import dev.dortetra.swt.spi.FlutterBridgeSpi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.internal.cloudready.CallerContext;
import org.eclipse.swt.internal.cloudready.DefaultDisplayResolver;
import org.eclipse.swt.widgets.Display;

/**
 * Host wiring: the SWT-Evolve SPI hooks, and the JVM-exit bridge that routes in-session
 * {@code System.exit} to {@link SessionExitSupervisor}.
 */
final class HostWiring {

  private static final Logger LOG = Logger.getLogger(HostWiring.class.getName());

  /**
   * Active {@link SessionManager}, consulted by the Display resolver below and by
   * {@link #sessionOf}. Written through {@link #bindSessionManager} / {@link #unbindSessionManager}.
   */
  private static volatile SessionManager sessions;

  private HostWiring() {
    // Static methods only.
  }

  /**
   * One-shot static wiring: default the browser vendor, install the exit bridge, and wire the
   * SWT-Evolve SPI ({@code DefaultDisplayResolver}, the failure listener, the caller context and the
   * display-created listener).
   */
  static void installHostHooks() {
    // Default the browser to "none"; an explicitly set value is left untouched.
    if (System.getProperty("equo.swt.browser") == null) {
      System.setProperty("equo.swt.browser", "none");
    }

    // A failure to arm the exit bridge is logged, not fatal.
    installSessionExitSupervisor();
    // Runs whatever the exit bridge result was; installHostHooks ignores the boolean returned
    // above.
    wireSwtEvolveSpi();
  }

  /**
   * Install the session-exit bridge:
   *
   * <ol>
   *   <li><em>Agent present and armed</em> — hand a {@link SessionExitSupervisor} to the agent's
   *       static {@code ExitGate}.
   *   <li><em>Agent absent or not armed</em> — fall back to the legacy SecurityManager, which needs
   *       {@code -Djava.security.manager=allow}.
   *   <li><em>Neither</em> — warn that interception is off.
   * </ol>
   *
   * @return {@code true} when exits are now intercepted; {@code false} otherwise.
   */
  static boolean installSessionExitSupervisor() {
    // All gate calls go through reflection, so a gate whose isArmed or install signature differs
    // surfaces as NoSuchMethodException and lands in the warning branch that returns false.
    try {
      // The gate is looked up on the bootstrap class loader.
      final Class<?> gate = Class.forName(ExitAgent.GATE_CLASS, true, null);
      // isArmed is invoked statically (null receiver) and its Boolean result unboxed; false means
      // the gate class loaded but its patch is not in place, so the legacy route is tried instead.
      if (!(boolean) gate.getMethod("isArmed").invoke(null)) {
        LOG.warning("Exit agent did not patch Runtime.exit");
        return installLegacySecurityManager();
      }
      // The supervisor is passed as the IntConsumer that the gate's install method takes.
      gate.getMethod("install", IntConsumer.class).invoke(null, new SessionExitSupervisor());
      LOG.info("Installed SessionExitSupervisor (System.exit intercepted on session threads)");
      // Only a warning: with both mechanisms present the agent path still returns true.
      if (System.getProperty("java.security.manager") != null) {
        LOG.warning("-Djava.security.manager is set next to the exit agent and is not needed; on JDK 21 it makes the common ForkJoinPool fail setContextClassLoader. Remove it.");
      }
      return true;
    } catch (ClassNotFoundException e) {
      // No agent loaded — fall back to the SecurityManager.
      return installLegacySecurityManager();
    } catch (ReflectiveOperationException | RuntimeException e) {
      // Covers reflective failures and any RuntimeException thrown by the gate itself;
      // interception stays off and the caller only gets false.
      LOG.log(Level.WARNING,
          "Failed to install SessionExitSupervisor; RCP Quit in a session tab will terminate the JVM", e);
      return false;
    }
  }

  /**
   * Fallback interception when the exit agent is not usable: install the legacy SecurityManager,
   * only when {@code -Djava.security.manager=allow} is set.
   */
  private static boolean installLegacySecurityManager() {
    // Any other value, including an unset property, makes the JDK refuse setSecurityManager, so
    // return false without trying.
    if (!"allow".equals(System.getProperty("java.security.manager"))) {
      LOG.warning("Exit agent not loaded; RCP Quit in a session tab will terminate the JVM "
          + "(launch with -javaagent:<the dev.dortetra.cloudready.agent jar>, or the runtime jar outside a host application such as Spring Boot)");
      return false;
    }
    try {
      // If the JDK still rejects the call it throws, which is caught below as a RuntimeException.
      System.setSecurityManager(new LegacyExitSecurityManager(new SessionExitSupervisor()));
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING,
          "Could not install the SecurityManager; RCP Quit in a session tab will terminate the JVM", e);
      return false;
    }
    // Logged as a warning: the flag is unreliable on JDK 21 and does not work from JDK 24.
    LOG.warning("Session exits are intercepted by a SecurityManager (-Djava.security.manager=allow). "
        + "That flag makes the JDK 21 common ForkJoinPool fail setContextClassLoader at random and "
        + "does not work from JDK 24. Replace it with -javaagent:<the dev.dortetra.cloudready.agent jar, "
        + "or the runtime jar outside a host application>.");
    return true;
  }

  /**
   * Register {@code manager} as the active session manager: makes it visible to the Display
   * resolver's sole-session lookup and to {@link #sessionOf}.
   */
  static synchronized void bindSessionManager(SessionManager manager) {
    // Under the same lock as unbind, so an old manager's check-then-clear cannot clear this one;
    // a later bind replaces any earlier manager.
    sessions = manager;
  }

  /** Clear the active session manager only if it is still {@code manager}. */
  static synchronized void unbindSessionManager(SessionManager manager) {
    // Compared by reference, so an older manager unbinding late cannot clear a newer one bound
    // since.
    if (sessions == manager) {
      sessions = null;
    }
  }

  /**
   * The session that owns {@code display}, or {@code null} if none. Walks the active session
   * manager's sessions linearly.
   */
  static Session sessionOf(final Object display) {
    // Read the volatile once so the null check and the loop see the same manager.
    final SessionManager manager = sessions;
    if (manager == null || display == null) {
      return null;
    }
    for (Session session : manager.activeSessions()) {
      // Identity comparison: the argument must be the exact object the session holds.
      if (session.getDisplay() == display) {
        return session;
      }
    }
    return null;
  }

  private static void wireSwtEvolveSpi() {
    // Display.getDefault() resolution, see resolveDisplay().
    DefaultDisplayResolver.set(HostWiring::resolveDisplay);

    try {
      // Failures reported through this listener go to Capture.failure with a fixed prefix plus the
      // reported location; a LinkageError, such as NoSuchMethodError when the toolkit lacks this
      // method, is only logged at fine level.
      FlutterBridgeSpi.registerFailureListener(
          (where, failure) -> Capture.failure("evolve: " + where, failure));
    } catch (LinkageError olderEvolve) {
      LOG.fine("This Evolve has no failure listener; its comm failures are on stderr only");
    }

    // The executor of the calling session.
    CallerContext.set(dev.dortetra.cloudready.transform.rt.SessionContext::sessionExecutor);

    // On each new Display created on a session thread: install the session's SwtSessionUi, create
    // its JFace resources, and record the per-session web server URL.
    FlutterBridgeSpi.registerDisplayCreatedListener(displayObj -> {
      // A Display created on a thread with no session is left unwired.
      final Session session = SessionContext.current();
      if (session == null) {
        return;
      }
      // The cast requires displayObj to be an SWT Display.
      session.setUi(new SwtSessionUi((Display) displayObj));
      SessionJFaceResources.create();
      final String url = FlutterBridgeSpi.getWebServerUrl(displayObj);
      // A null URL only loses the dashboard redirect; the session still gets its UI and JFace
      // resources.
      if (url != null) {
        session.setApplicationUrl(url);
        LOG.info("Session " + session.sessionId() + " applicationUrl=" + url);
      } else {
        LOG.warning("Session " + session.sessionId() + ": web server URL unavailable; dashboard redirect will be missing");
      }
    });
  }

  // Resolves Display.getDefault(): the calling thread's session Display when one is set; null for
  // a session thread without a Display; otherwise the Display of the sole active session, or null
  // (with a warning) when there are none or several.
  private static Object resolveDisplay() {
    // Example: a session thread with a Display set gets it back; a session thread without one gets
    // null; a non-session thread with one live session gets that Display; with two live sessions
    // it gets null and a warning.
    final Object ctx = SessionContext.getDisplay();
    if (ctx != null) {
      return ctx;
    }
    // A session thread must not fall back to another session's Display.
    if (SessionContext.current() != null) {
      return null;
    }
    // Also null, with a warning, when no manager is bound yet.
    final Object sole = soleSessionDisplay();
    if (sole == null) {
      warnUnresolvedDisplayLookup();
    }
    return sole;
  }

  /**
   * The Display of the sole active session, or {@code null} unless exactly one session has a
   * live Display. Before a session manager is bound there is no answer either.
   */
  private static Object soleSessionDisplay() {
    final SessionManager manager = sessions;
    if (manager == null) {
      return null;
    }
    Display sole = null;
    for (Session session : manager.activeSessions()) {
      final Display display = session.getDisplay();
      // Displays not yet created or already disposed don't count, so one live and one disposed
      // session still yields the live Display.
      if (display == null || display.isDisposed()) {
        continue;
      }
      if (sole != null) {
        return null; // a second live display: no sole session
      }
      sole = display;
    }
    return sole;
  }

  /** Most thread names warned about by {@link #warnUnresolvedDisplayLookup}. */
  private static final int UNRESOLVED_DISPLAY_CALLERS_CAP = 32;

  /**
   * Warn once per caller thread name, up to a cap, that Display.getDefault() resolved to no
   * session Display.
   */
  private static void warnUnresolvedDisplayLookup() {
    final Thread thread = Thread.currentThread();
    // Each thread name is warned about once, because add rejects a repeat; once 32 distinct names
    // are recorded, no further warnings are logged.
    if (UNRESOLVED_DISPLAY_CALLERS.size() < UNRESOLVED_DISPLAY_CALLERS_CAP
            && UNRESOLVED_DISPLAY_CALLERS.add(thread.getName())) {
      LOG.warning("Display.getDefault() on thread '" + thread.getName() + "' resolved to no session "
              + "Display; it will build one that belongs to no session and is never disposed. Carry the "
              + "session onto this thread, or post the work through the session Display's asyncExec.");
    }
  }

  /**
   * Concurrent set, since getDefault can run on any thread; entries are never removed.
   */
  private static final Set<String> UNRESOLVED_DISPLAY_CALLERS = ConcurrentHashMap.newKeySet();

  /**
   * Drain sessions, then shut the session manager down and stop the bridge. Any Throwable is
   * logged as a warning and swallowed so shutdown completes.
   */
  static void drainAndStop(CloudReadyHttpBridge bridge) {
    // A null bridge makes shutdown a no-op.
    if (bridge == null) {
      return;
    }
    try {
      LOG.info("CloudReady shutting down: starting drain");
      final SessionManager sm = bridge.sessionManager();
      sm.startDraining();
      // Waits up to 20 000 ms; on timeout shutdown still runs and ends whatever sessions remain.
      final boolean drained = sm.awaitDrain(20_000L);
      if (!drained) {
        LOG.warning("Drain timeout — terminating remaining sessions");
      }
      sm.shutdown();
      bridge.stop();
    } catch (Throwable t) {
      LOG.log(Level.WARNING, "Gateway stop threw during shutdown", t);
    }
  }
}
