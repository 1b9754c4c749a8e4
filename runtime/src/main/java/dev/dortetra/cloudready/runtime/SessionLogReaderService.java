/*
 * Places a per-bundle log reader in front of the stock Equinox one. registerOn takes the
 * ExtendedLogReaderService registered at that moment and publishes this factory under both reader
 * interfaces, at top ranking and with a marker property. It then registers HideStockLogReaderHook,
 * and if that fails it unregisters the wrapper and logs the error. The framework calls getService
 * once per requesting bundle, and each call builds a fresh SessionLogReader over the same stock
 * reader. ungetService shuts that reader down, removing every listener it added.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.service.log.LogReaderService;

/** A {@link ServiceFactory} that hands each requesting bundle its own {@link SessionLogReader} over
 * the stock {@link ExtendedLogReaderService} — see {@link SessionLogReader} for how listeners are
 * bound to sessions and {@link #PROCESS_WIDE_BUNDLES} for which bundles keep process-wide listeners.
 *
 * <p>Registered at {@link Integer#MAX_VALUE} ranking together with a {@link HideStockLogReaderHook}.
 *
 * <p>Never throws on install: a failure must not take the runtime down. */
final class SessionLogReaderService implements ServiceFactory<ExtendedLogReaderService> {

    private static final Logger LOG = Logger.getLogger(SessionLogReaderService.class.getName());

    /** Service property marking the wrapper's registration. */
    static final String MARKER_PROPERTY = "dev.dortetra.cloudready.sessionLogReader";

    /** What the wrapper registers under. */
    static final String[] CLASSES = {LogReaderService.class.getName(), ExtendedLogReaderService.class.getName()};

    /** Bundles whose listener registrations stay process-wide. */
    private static final Set<String> PROCESS_WIDE_BUNDLES = Set.of("org.eclipse.core.runtime");

    /**
     * Shared by every SessionLogReader this factory creates; obtained once in registerOn.
     */
    private final ExtendedLogReaderService stock;

    SessionLogReaderService(ExtendedLogReaderService stock) {
        this.stock = stock;
    }

    /** Wraps whatever {@code ExtendedLogReaderService} is registered <em>now</em>. */
    static void registerOn(BundleContext bc) {
        try {
            ServiceReference<ExtendedLogReaderService> stockRef =
                    bc.getServiceReference(ExtendedLogReaderService.class);
            // With no stock reader, neither the wrapper nor the hook is registered.
            if (stockRef == null) {
                LOG.warning("No ExtendedLogReaderService to wrap — log listeners stay process-wide");
                return;
            }
            ExtendedLogReaderService stock = bc.getService(stockRef);
            Dictionary<String, Object> props = new Hashtable<>();
            props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
            // The marker tells this registration apart from the stock reader's by a service
            // property.
            props.put(MARKER_PROPERTY, Boolean.TRUE);
            // The factory is registered rather than a reader, so the framework asks getService for
            // a separate reader per bundle.
            ServiceRegistration<?> wrapper = bc.registerService(CLASSES, new SessionLogReaderService(stock), props);
            try {
                bc.registerService(FindHook.class, new HideStockLogReaderHook(bc.getBundle()), null);
            } catch (RuntimeException e) {
                // Don't leave the wrapper registered without its companion hook.
                wrapper.unregister();
                // Rethrown so the outer catch logs it as a failed install.
                throw e;
            }
            LOG.info("Registered SessionLogReaderService (ranking=MAX) — per-session log listeners");
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Failed to install SessionLogReaderService — "
                    + "a session's log listeners will run without its session and receive every session's entries", t);
        }
    }

    @Override
    public ExtendedLogReaderService getService(Bundle bundle,
            ServiceRegistration<ExtendedLogReaderService> registration) {
        // Listeners of process-wide bundles are registered unbound; a bundle without a symbolic name
        // is never one of them.
        String symbolicName = bundle.getSymbolicName();
        // Example: org.eclipse.core.runtime gets a non-tagging reader, while any other name, or a
        // missing one, gets a tagging reader.
        return new SessionLogReader(stock, symbolicName == null || !PROCESS_WIDE_BUNDLES.contains(symbolicName));
    }

    /**
     * Called when a bundle releases the service or stops. The cast holds because getService only
     * ever returns a SessionLogReader.
     */
    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<ExtendedLogReaderService> registration,
            ExtendedLogReaderService service) {
        ((SessionLogReader) service).shutdown();
    }
}
