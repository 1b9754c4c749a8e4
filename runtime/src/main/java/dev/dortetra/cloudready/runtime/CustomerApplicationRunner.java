/*
 * Runs a configured Equinox application by calling its start method directly on the calling
 * thread. Two static volatile fields, filled beforehand through the setters, hold the bundle
 * context and the application id. runForCurrentSession reads both and finds the run element for
 * that id under the applications extension point. It then starts the product's defining bundle if
 * needed, builds branding overrides from the environment, instantiates the run class and calls
 * start with a SimpleApplicationContext. Both setters must have run before runForCurrentSession,
 * or it throws IllegalStateException.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Per-session direct invocation of the customer's {@code IApplication#start} on the
 * calling session thread.
 *
 * <p>The application id and the bundle context are set through the package-private static
 * setters {@code setBundleContext} / {@code setCustomerApplicationId}. The extension with that
 * id under {@code org.eclipse.core.runtime.applications} supplies the
 * {@code <application><run class=.../></application>} element that is instantiated.
 */
final class CustomerApplicationRunner {

    private static final Logger LOG = Logger.getLogger(CustomerApplicationRunner.class.getName());
    private static final String APPLICATIONS_EXTENSION_POINT =
            "org.eclipse.core.runtime.applications";

    /**
     * Volatile so a value set on one thread is seen by the session threads that later call
     * runForCurrentSession; both fields stay null until their setter runs.
     */
    private static volatile BundleContext bundleContext;
    private static volatile String customerApplicationId;

    private CustomerApplicationRunner() {}

    static void setBundleContext(final BundleContext bc) {
        bundleContext = bc;
    }

    static void setCustomerApplicationId(final String id) {
        customerApplicationId = id;
    }

    /**
     * Runs the customer's {@code IApplication.start} on the calling session
     * thread with {@code args} and returns the application's return value. Throws when the
     * bundle context or the application id is missing, on a missing application extension,
     * or on the application's own thrown exception.
     */
    static Object runForCurrentSession(final String[] args) throws Exception {
        // Each volatile field is read once into a local, so the checks below and the later use see
        // the same value even if a setter runs in between.
        final BundleContext bc = bundleContext;
        final String appId = customerApplicationId;
        if (bc == null) {
            throw new IllegalStateException(
                    "CustomerApplicationRunner.setBundleContext has not been called");
        }
        // A blank id such as "  " is rejected the same way as a missing one.
        if (appId == null || appId.isBlank()) {
            throw new IllegalStateException(
                    "No customer application id — pass --evolve.customer.application=<id> on "
                            + "the launcher cmdline, or ensure the customer product's config.ini "
                            + "has eclipse.application=<id>");
        }

        // The lookup comes first, so an unknown id or a missing run element throws before any
        // product bundle is started.
        final IConfigurationElement runElement = lookupRunElement(appId);
        // Start the product's defining bundle so its activator has run before the application.
        final IProduct product = Platform.getProduct();
        // Without a product, no bundle is started and the context is built with a null product.
        if (product != null) {
            startProductBundle(product.getDefiningBundle());
        }
        // An application model chosen through E4_APPLICATION_XMI is passed on as the
        // applicationXMI branding override.
        final Map<String, String> brandingOverrides = new HashMap<>();
        final String xmiOverride = Settings.env("E4_APPLICATION_XMI");
        // An unset or blank variable leaves the override map empty.
        if (xmiOverride != null && !xmiOverride.isBlank()) {
            brandingOverrides.put("applicationXMI", xmiOverride);
        }
        // The session id is used only in the log line below; it reads "<unbound>" when no session
        // is bound to this thread.
        final String sid = currentSessionId();
        LOG.info("Direct IApplication.start (session=" + sid + "): id=" + appId
                + " class=" + runElement.getAttribute("class")
                + " contributor=" + runElement.getContributor().getName()
                + " argv=" + Arrays.toString(args)
                + " product=" + describeProduct(product)
                + " brandingOverrides=" + brandingOverrides);
        // createExecutableExtension instantiates the class named by the run element's class
        // attribute; the cast throws ClassCastException if that class does not implement
        // IApplication.
        final IApplication app = (IApplication)
                runElement.createExecutableExtension("class");
        final IApplicationContext ctx =
                new SimpleApplicationContext(args, product, brandingOverrides);
        // The return value and any exception thrown by start go straight back to the caller.
        return app.start(ctx);
    }

    /**
     * Ensures the customer product's own bundle is {@code ACTIVE}, else its activator has
     * not run and its services are not registered.
     */
    static void startProductBundle(final Bundle bundle) {
        // A null bundle, for a product with no defining bundle, and an already active bundle both
        // leave things as they are.
        if (bundle == null || bundle.getState() == Bundle.ACTIVE) {
            return;
        }
        try {
            // START_TRANSIENT starts the bundle without changing its persistent autostart setting,
            // so this start is not recorded for the next framework launch.
            bundle.start(Bundle.START_TRANSIENT);
            LOG.info("Started the product bundle " + bundle.getSymbolicName()
                    + " before the customer application");
        } catch (final BundleException | RuntimeException e) {
            // Logged only; the customer application is still started.
            LOG.log(Level.WARNING, "Could not start the product bundle "
                    + bundle.getSymbolicName()
                    + "; its activator's services are missing until something else starts it", e);
        }
    }

    /**
     * Resolves the id to a run element; each missing link (registry, extension point, extension,
     * run element) raises its own IllegalStateException.
     */
    private static IConfigurationElement lookupRunElement(final String appId) {
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg == null) {
            throw new IllegalStateException(
                    "Platform.getExtensionRegistry() returned null — is the core.runtime bundle started?");
        }
        final IExtensionPoint point =
                reg.getExtensionPoint(APPLICATIONS_EXTENSION_POINT);
        if (point == null) {
            throw new IllegalStateException(
                    "Extension point " + APPLICATIONS_EXTENSION_POINT + " not found");
        }
        final IExtension ext = point.getExtension(appId);
        if (ext == null) {
            throw new IllegalStateException(
                    "Application extension '" + appId + "' not found under "
                            + APPLICATIONS_EXTENSION_POINT);
        }
        // Application elements without run children are skipped; the first one that has any wins,
        // and only its first run child is returned.
        for (IConfigurationElement el : ext.getConfigurationElements()) {
            if ("application".equals(el.getName())) {
                IConfigurationElement[] runs = el.getChildren("run");
                if (runs.length > 0) {
                    return runs[0];
                }
            }
        }
        throw new IllegalStateException(
                "Application extension '" + appId + "' has no <application><run class=.../></application> element");
    }

    private static String describeProduct(final IProduct product) {
        return product == null ? "null" : product.getId();
    }

    /**
     * Used only for logging.
     */
    private static String currentSessionId() {
        final Session s = SessionContext.current();
        return s != null ? s.sessionId() : "<unbound>";
    }
}
