/*
 * Runs the gateway as an Equinox application. start gets the bundle context, parses the launch
 * arguments, builds the bridge through buildGateway and binds a port. It then holds the launcher
 * thread on a one-count latch until stop or a JVM shutdown hook releases it. buildGateway takes
 * the customer application id from the arguments or else from the product's
 * configuration/config.ini, starts the weaving bundle and wires the static hooks and session
 * services before it creates the bridge; CloudReadyEmbedded calls it too. triggerShutdown drains
 * the bridge before it counts the latch down, so start normally returns only after the drain.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * Equinox launcher application entry point. Runs the Cloud Ready gateway inside the OSGi
 * framework: starts the bridge on the requested port and parks the launcher thread until a
 * shutdown signal lands.
 */
public class CloudReadyApplication implements IApplication {

  private static final Logger LOG = Logger.getLogger(CloudReadyApplication.class.getName());
  /**
   * Holds the launcher thread in start; once its count is zero it also marks shutdown as done, so
   * later triggerShutdown calls return at once.
   */
  private final CountDownLatch shutdown = new CountDownLatch(1);
  /**
   * Volatile because triggerShutdown can run on the shutdown-hook thread, which must see the
   * bridge assigned on the launcher thread.
   */
  private volatile CloudReadyHttpBridge bridge;

  @Override
  public Object start(IApplicationContext context) throws Exception {
    BundleContext bc = FrameworkUtil.getBundle(CloudReadyApplication.class).getBundleContext();
    // A null context means this class is not running in an active bundle, so none of the wiring
    // below could work.
    if (bc == null) {
      throw new IllegalStateException("CloudReadyApplication has no BundleContext — is dev.dortetra.cloudready.runtime resolved as a bundle?");
    }

    Args args = Args.from(context);
    bridge = buildGateway(bc, args.maxSessions, args.customerApplicationId);
    int actualPort;
    try {
      // startStandalone returns the port it bound, and the banner prints that value rather than
      // args.port.
      actualPort = bridge.startStandalone(args.port);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Failed to bind gateway port " + args.port, e);
      // A failed bind returns a nonzero exit object to the launcher instead of throwing; no
      // shutdown hook has been registered yet.
      return 7;
    }

    System.out.println();
    System.out.println("=========================================================");
    System.out.println(" Cloud Ready (OSGi / RCP via Equinox launcher)");
    System.out.println(" Open in your browser: http://localhost:" + actualPort + "/");
    System.out.println(" Dashboard:            http://localhost:" + actualPort + "/dashboard");
    System.out.println("=========================================================");
    System.out.println();

    Runtime.getRuntime().addShutdownHook(new Thread(this::triggerShutdown, "cloudready-shutdown"));
    // Must come before the await, which does not return until shutdown.
    context.applicationRunning();
    try {
      shutdown.await();
    } catch (InterruptedException ignored) {
      // An interrupt ends the wait early: the flag is restored and start still logs and returns
      // EXIT_OK.
      Thread.currentThread().interrupt();
    }
    LOG.info("CloudReadyApplication shutting down");
    return IApplication.EXIT_OK;
  }

  /** The bundle whose weaving keeps the application's static state apart per session. */
  static final String WEAVING_BUNDLE = "dev.dortetra.cloudready.weaving";

  static final String CUSTOMER_APPLICATION = "--evolve.customer.application";
  static final String LEGACY_CUSTOMER_APPLICATION = "--cloudready.customer.application";

  /** Starts the weaving bundle transiently when the launch left it not active. */
  static void startWeaving(BundleContext bc) {
    // Every bundle with this symbolic name that is not ACTIVE is started; START_TRANSIENT keeps
    // that started state from being saved for the next framework launch.
    for (Bundle bundle : bc.getBundles()) {
      if (WEAVING_BUNDLE.equals(bundle.getSymbolicName())
          && bundle.getState() != Bundle.ACTIVE) {
        try {
          bundle.start(Bundle.START_TRANSIENT);
          LOG.info("Started " + WEAVING_BUNDLE + ", which the launch did not start");
        } catch (BundleException | RuntimeException e) {
          // Without weaving the sessions share static state; warn and boot anyway.
          LOG.log(Level.WARNING,
              "Could not start " + WEAVING_BUNDLE
                  + ": the application's bundles share their static state between sessions",
              e);
        }
      }
    }
  }

  /** Wires the hooks and session machinery and builds the bridge; shared by standalone and embedded starts. */
  static CloudReadyHttpBridge buildGateway(BundleContext bc, int maxSessions,
      String customerApplicationId) {
    // A null or blank argument counts as absent, so "  " falls back to config.ini.
    boolean explicit = customerApplicationId != null && !customerApplicationId.isBlank();
    String customerAppId = explicit ? customerApplicationId : readApplicationIdFromConfigIni(bc);
    LOG.info("Cloud Ready gateway boot — maxSessions=" + maxSessions
        + " customerApp=" + customerAppId
        + (explicit ? " (explicit)" : " (from config.ini fallback)"));

    startWeaving(bc);
    HostWiring.installHostHooks();
    SessionServices.wire(bc);
    CustomerApplicationRunner.setBundleContext(bc);
    CustomerApplicationRunner.setCustomerApplicationId(customerAppId);
    // The runner may come back wrapped in a per-session AWT context; see sessionRunner.
    SessionThread.setApplicationRunner(sessionRunner());

    AppMetadata meta = new AppMetadata(
        Paths.get("(osgi)"),
        customerAppId != null ? customerAppId : "(unknown)",
        "osgi-rcp-no-single-jar-sha-00000000000000000000000000000000",
        Instant.now(),
        false);
    CloudReadyHttpBridge bridge = new CloudReadyHttpBridge(maxSessions, meta);
    // The session manager is bound into the host hooks and the policy is configured before
    // returning, so callers get a bridge that is already wired but not yet listening.
    HostWiring.bindSessionManager(bridge.sessionManager());
    CaptureWiring.install();
    PolicyLoader.configure(bridge);
    return bridge;
  }

  /** The per-session runner, wrapped in its own AWT context when swing-evolve's engine is present. */
  private static Runnable sessionRunner() {
    Runnable runner = new OsgiSessionRunner();
    // Without the engine the plain runner is returned and bridgePerSession is never called.
    if (!AwtSessionContext.hasEngine()) {
      return runner;
    }
    AwtSessionContext.bridgePerSession();
    LOG.info("swing-evolve's engine is on the class path: each session gets its own AWT context");
    return SwtSwingToolkit.inAwtContext(runner);
  }

  @Override
  public void stop() {
    triggerShutdown();
  }

  private void triggerShutdown() {
    // Makes repeated calls harmless when they come one after another: stop followed by the hook
    // drains only once.
    if (shutdown.getCount() == 0) return;
    HostWiring.drainAndStop(bridge);
    shutdown.countDown();
  }

  private static String readApplicationIdFromConfigIni(BundleContext bc) {
    // The launcher usually gives this as a file: URL, which installAreaPath turns into a path.
    String installArea = bc.getProperty("osgi.install.area");
    if (installArea == null) return "(unknown)";
    try {
      Path productDir = installAreaPath(installArea);
      Path configIni = productDir.resolve("configuration/config.ini");
      // A missing file, and any exception such as a malformed area, ends in "(unknown)", so this
      // method never returns null.
      if (Files.isRegularFile(configIni)) {
        try (InputStream in = Files.newInputStream(configIni)) {
          Properties p = new Properties();
          p.load(in);
          String app = p.getProperty("eclipse.application");
          // A present but blank eclipse.application counts as absent.
          return app != null && !app.isBlank() ? app : "(unknown)";
        }
      }
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Could not read eclipse.application from the product's config.ini", e);
    }
    return "(unknown)";
  }

  /**
   * Resolves osgi.install.area to a path, accepting either a file: URL or a bare path.
   */
  static Path installAreaPath(String area) {
    try {
      // An absolute file: URI such as file:/opt/app/ converts directly. Both "/opt/app", which has
      // no scheme, and "file:rel/dir", which is opaque, make Paths.get throw and reach the
      // fallback.
      return Paths.get(new URI(area));
    } catch (Exception notAUri) {
      return Paths.get(area.replaceFirst("^file:(//)?", ""));
    }
  }

  /** Command-line flags the application understands. */
  static final class Args {
    /**
     * Defaults used when the flag is absent or its value does not parse.
     */
    int port = 8080;
    int maxSessions = 0;
    String customerApplicationId;

    static Args from(IApplicationContext context) {
      Object raw = context.getArguments().get("application.args");
      // A missing or non-array value yields no arguments, so all defaults apply.
      return from(raw instanceof String[] arr ? arr : new String[0]);
    }

    static Args from(String[] argv) {
      Args parsed = new Args();
      for (int i = 0; i < argv.length; i++) {
        String arg = argv[i];
        // Each flag takes "--port 9090" or "--port=9090". The spaced form consumes the next
        // element only if one exists, so a trailing "--port" is ignored. Unknown arguments are
        // skipped, and a later flag overrides an earlier one.
        if ("--port".equals(arg) && i + 1 < argv.length) {
          // "--port abc" consumes "abc" but leaves the port at 8080, since safeInt returns the
          // current value.
          parsed.port = safeInt(argv[++i], parsed.port);
        } else if (arg.startsWith("--port=")) {
          parsed.port = safeInt(arg.substring("--port=".length()), parsed.port);
        } else if ("--max-sessions".equals(arg) && i + 1 < argv.length) {
          parsed.maxSessions = safeInt(argv[++i], parsed.maxSessions);
        } else if (arg.startsWith("--max-sessions=")) {
          parsed.maxSessions = safeInt(arg.substring("--max-sessions=".length()), parsed.maxSessions);
        } else if ((CUSTOMER_APPLICATION.equals(arg)
            || LEGACY_CUSTOMER_APPLICATION.equals(arg)) && i + 1 < argv.length) {
          parsed.customerApplicationId = customerApplication(arg, argv[++i]);
        } else if (arg.startsWith(CUSTOMER_APPLICATION + "=")
            || arg.startsWith(LEGACY_CUSTOMER_APPLICATION + "=")) {
          parsed.customerApplicationId = customerApplication(arg,
              arg.substring(arg.indexOf('=') + 1));
        }
      }
      return parsed;
    }

    /** Returns the id; the legacy flag still works but logs a deprecation warning. */
    private static String customerApplication(String flag, String id) {
      // Uses startsWith rather than equals because flag may be the whole
      // "--cloudready.customer.application=id" argument.
      if (flag.startsWith(LEGACY_CUSTOMER_APPLICATION)) {
        Logger.getLogger(CloudReadyApplication.class.getName()).warning(
            LEGACY_CUSTOMER_APPLICATION + " is deprecated: use " + CUSTOMER_APPLICATION);
      }
      return id;
    }

    private static int safeInt(String s, int fallback) {
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        return fallback;
      }
    }
  }
}
