/*
 * Hooks the capture into an OSGi framework. On start it reads system properties to decide whether
 * to record and whether to weave, installs an OsgiRecorder only when recording, and logs which
 * application bundles were already running. It then registers a CaptureWeavingHook service. The
 * recorder and hook fields keep what start installed, so stop can release each one, and each stays
 * null when it was never installed.
 */
package dev.dortetra.cloudready.capture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.weaving.WeavingHook;

/**
 * Brings the capture into a running OSGi framework.
 *
 * <p><strong>Fail-open.</strong> A failure while installing is logged and
 * swallowed: a capture bug must never break the run under test.
 */
public final class CaptureActivator implements BundleActivator {

  private static final Logger LOG = Logger.getLogger(CaptureActivator.class.getName());

  private OsgiRecorder recorder;
  private ServiceRegistration<WeavingHook> hook;

  @Override
  public void start(BundleContext context) {
    // Only RuntimeException and LinkageError are swallowed; other Errors still propagate. A
    // failure part-way can leave the recorder installed, and stop still removes it.
    try {
      install(context);
    } catch (final RuntimeException | LinkageError e) {
      LOG.log(Level.WARNING, "The Evolve capture could not start; the run goes on without it", e);
    }
  }

  private void install(BundleContext context) {
    // Weaving is needed whenever we capture or whenever a run is pinned to a
    // platform (see SwtShim); the recorder only when we capture.
    boolean capturing = Capture.startFromProperty() != null;
    // The second flag is true when capturing or when a platform is configured, so weaving can
    // happen without recording.
    CaptureWeaver.Options options =
        new CaptureWeaver.Options(capturing, capturing || SwtShim.configuredPlatform() != null);

    if (capturing) {
      recorder = new OsgiRecorder(context);
      recorder.install();
    }

    if (options.any()) {
      AppBundles applicationBundles = AppBundles.fromProperty();
      if (capturing) {
        // This runs before the hook is registered, so it lists exactly the bundles that began
        // before any weaving could reach them.
        recordStartedBefore(context, applicationBundles);
      }
      hook =
          context.registerService(
              WeavingHook.class, new CaptureWeavingHook(applicationBundles, options), null);
    }
  }

  @Override
  public void stop(BundleContext context) {
    // The null checks let stop run safely after a failed or partial start, and clearing the fields
    // makes a second stop a no-op.
    if (hook != null) {
      hook.unregister();
      hook = null;
    }
    if (recorder != null) {
      recorder.uninstall();
      recorder = null;
    }
  }

  /** Bundles that started before the weaving hook existed are not fully woven;
   *  this record names the application bundles affected. */
  private static void recordStartedBefore(
      BundleContext context, AppBundles applicationBundles) {
    List<String> names = new ArrayList<>();
    for (Bundle bundle : context.getBundles()) {
      // Only bundles in the STARTING or ACTIVE state count; INSTALLED and RESOLVED bundles are
      // still woven when their classes later load.
      if ((bundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) != 0
          && applicationBundles.test(bundle.getSymbolicName())) {
        names.add(bundle.getSymbolicName());
      }
    }
    // Nothing is recorded when no application bundle had started.
    if (names.isEmpty()) {
      return;
    }
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("event", "started-before-weaving");
    fields.put("bundles", names);
    Capture.record("weaving", fields, "NOT FULLY WOVEN (started before the capture): " + names);
  }
}
