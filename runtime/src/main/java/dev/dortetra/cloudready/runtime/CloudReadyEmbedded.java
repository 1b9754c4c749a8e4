/*
 * Starts the same gateway CloudReadyApplication builds, but binds no port; a host that runs its
 * own HTTP server fetches it as a handler. One static field holds the running bridge. Every public
 * method is synchronized on the class, so start, lookup and stop see that field consistently.
 * handler and commGateway throw until start has run, and stop clears the field so a later start
 * can succeed.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.CommGateway;
import dev.dortetra.cloudready.gateway.GatewayHandler;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts Cloud Ready inside a host that owns its own HTTP server, and hands that host
 * the {@link GatewayHandler} (and a {@link CommGateway}) to mount.
 *
 * <p>Unlike standalone mode ({@link CloudReadyApplication}), nothing listens here: the host
 * serves the gateway.
 */
public final class CloudReadyEmbedded {

  private static final Logger LOG = Logger.getLogger(CloudReadyEmbedded.class.getName());

  /**
   * Null means not started; read and written only under the class lock.
   */
  private static CloudReadyHttpBridge bridge;

  private CloudReadyEmbedded() {}

  /**
   * Starts the Cloud Ready gateway and returns; the caller's thread is not blocked.
   * The handler becomes available via {@link #handler()} once this returns.
   *
   * @param customerApplicationId the eclipse.application the framework has to launch
   */
  public static synchronized void start(int maxSessions, String customerApplicationId) {
    startGateway(maxSessions, customerApplicationId);
  }

  /**
   * Starts the gateway for a host that authenticates its own users.
   *
   * <p>With {@code "principal"}, sessions are bound to the host's principal through
   * {@link HostPrincipalPolicy}. Either binding opens the management routes to the host,
   * which gates them itself.
   *
   * @param sessionBinding {@code "principal"} or {@code "none"}; anything else is rejected
   */
  public static synchronized void start(int maxSessions, String customerApplicationId,
      String sessionBinding) {
    // Checked before startGateway, so an unknown binding leaves nothing started.
    if (!"principal".equals(sessionBinding) && !"none".equals(sessionBinding)) {
      throw new IllegalArgumentException("Unknown session binding: " + sessionBinding);
    }
    startGateway(maxSessions, customerApplicationId);
    hostAuthenticated(bridge, sessionBinding);
  }

  /** Applies the principal policy for "principal" and opens management access for any binding. */
  static void hostAuthenticated(CloudReadyHttpBridge gateway, String sessionBinding) {
    if ("principal".equals(sessionBinding)) {
      // The new policy wraps the one PolicyLoader configured in buildGateway.
      gateway.setPolicy(new HostPrincipalPolicy(gateway.sessionManager(), gateway.policy()));
    }
    // Runs for both bindings, so "none" also opens management access.
    gateway.setManagementOpenAccess(true);
  }

  private static void startGateway(int maxSessions, String customerApplicationId) {
    if (bridge != null) {
      throw new IllegalStateException("Cloud Ready is already started");
    }
    BundleContext bc = FrameworkUtil.getBundle(CloudReadyEmbedded.class).getBundleContext();
    if (bc == null) {
      throw new IllegalStateException("CloudReadyEmbedded has no BundleContext — is dev.dortetra.cloudready.runtime resolved as a bundle?");
    }
    // Disable the SWT crash reporter unless the host has configured it.
    if (System.getProperty("dev.dortetra.swt.crashReport.disabled") == null) {
      System.setProperty("dev.dortetra.swt.crashReport.disabled", "true");
    }
    // buildGateway never calls startStandalone, so nothing binds a port here.
    bridge = CloudReadyApplication.buildGateway(bc, maxSessions, customerApplicationId);
    LOG.info("Cloud Ready started embedded; the host serves the gateway");
  }

  /** The handler the host mounts to serve Cloud Ready requests. */
  public static synchronized GatewayHandler handler() {
    return started();
  }

  /** The running gateway as a {@link CommGateway}. */
  public static synchronized CommGateway commGateway() {
    return started();
  }

  private static CloudReadyHttpBridge started() {
    if (bridge == null) {
      throw new IllegalStateException("Cloud Ready is not started");
    }
    return bridge;
  }

  /** Tears down the gateway and clears it so it can be started again. */
  public static synchronized void stop() {
    CloudReadyHttpBridge current = bridge;
    // The field is cleared before the drain, so a later start succeeds even if the drain throws.
    // Stop before any start passes null to drainAndStop.
    bridge = null;
    HostWiring.drainAndStop(current);
  }
}
