/*
 * Gives a plain Java host a handle on a running gateway. start claims the JVM-wide session runner
 * slot, binds the bridge's session manager, configures its policy and routes, then binds the port.
 * It returns an instance holding the bridge, the runner and the bound port. If any step after the
 * claim throws, start undoes the binding and the claim before rethrowing, so another start can be
 * tried. stop undoes start, and awaitShutdown blocks until a JVM shutdown hook has run stop.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Embeds Cloud Ready as a library hosted by another Java application.
 *
 * <p>Standalone mode ({@link CloudReadyApplication}) drives the same
 * {@link CloudReadyHttpBridge} through the Equinox launcher; this class drives it as a plain
 * Java API.
 */
public final class CloudReadyHost {

  private final CloudReadyHttpBridge bridge;
  private final Runnable sessionRunner;
  private final int port;

  private CloudReadyHost(CloudReadyHttpBridge bridge, Runnable sessionRunner, int port) {
    this.bridge = bridge;
    this.sessionRunner = sessionRunner;
    this.port = port;
  }

  /**
   * Installs the in-process SWT hooks. Call once, before any SWT code runs.
   */
  public static void installSwtHooks() {
    // Nothing in start calls this; the host must call it itself.
    new SwtToolkit().install();
  }

  /**
   * Starts the embedded gateway.
   *
   * @param sessionRunner the runner each session executes
   * @param entryPaths the entry routes this host exposes
   * @return the running host, whose {@link #port()} is the bound port.
   * @throws IOException if the gateway port cannot be bound.
   */
  public static CloudReadyHost start(
      Runnable sessionRunner,
      AppMetadata metadata,
      int port,
      int maxSessions,
      Collection<String> entryPaths,
      SessionRoutes sessionRoutes) throws IOException {
    // One host per JVM: the runner is claimed here and released on failure or stop.
    if (!SessionThread.claimApplicationRunner(sessionRunner)) {
      throw new IllegalStateException("A Cloud Ready host already runs in this JVM, "
          + "which hosts one application at a time: stop it before starting another");
    }
    CloudReadyHttpBridge bridge = new CloudReadyHttpBridge(maxSessions, metadata);
    try {
      HostWiring.bindSessionManager(bridge.sessionManager());
      PolicyLoader.configure(bridge);
      bridge.setEntryPaths(entryPaths);
      bridge.setSessionRoutes(sessionRoutes);
      // The bound port is what port() later reports, not the requested one.
      int actualPort = bridge.startStandalone(port);
      return new CloudReadyHost(bridge, sessionRunner, actualPort);
    } catch (IOException | RuntimeException e) {
      // Resets the binding and frees the runner slot so a failed start leaves the JVM free for
      // another; the original exception is rethrown unchanged.
      HostWiring.bindSessionManager(null);
      SessionThread.releaseApplicationRunner(sessionRunner);
      throw e;
    }
  }

  /** The port the gateway bound. */
  public int port() {
    return port;
  }

  /** Restricts the gateway to these entry paths. */
  public void setEntryPaths(Collection<String> entryPaths) {
    bridge.setEntryPaths(entryPaths);
  }

  /** The bridge's session manager. */
  public SessionManager sessionManager() {
    return bridge.sessionManager();
  }

  /**
   * Drains and stops the gateway, unbinds its session manager and releases the session runner.
   */
  public void stop() {
    HostWiring.drainAndStop(bridge);
    // Unbinds only after the drain, passing this host's own manager.
    HostWiring.unbindSessionManager(bridge.sessionManager());
    SessionThread.releaseApplicationRunner(sessionRunner);
  }

  /**
   * Blocks until the JVM shuts down; a shutdown hook then calls {@link #stop()} for an
   * orderly drain.
   */
  public void awaitShutdown() {
    CountDownLatch latch = new CountDownLatch(1);
    // stop runs on the hook thread, and the latch lets the caller return only after stop has
    // finished.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { stop(); latch.countDown(); }, "cloudready-shutdown"));
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
