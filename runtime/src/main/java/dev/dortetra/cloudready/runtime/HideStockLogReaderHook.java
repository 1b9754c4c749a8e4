/*
 * Acting as an OSGi service find hook, it filters the references a lookup returns. For callers
 * other than the runtime bundle, it removes each reference whose objectClass lists a stock log
 * reader class and that lacks the marker property.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Collection;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.FindHook;

/**
 * Hides the stock log reader services from every bundle except the runtime bundle. A service
 * registered under one of {@link SessionLogReaderService#CLASSES} counts as stock unless it
 * carries the {@code dev.dortetra.cloudready.sessionLogReader} property.
 */
final class HideStockLogReaderHook implements FindHook {

    /**
     * A set over the reader class names, checked for each name in a reference's objectClass.
     */
    private static final Set<String> CLASSES = Set.of(SessionLogReaderService.CLASSES);

    /**
     * When null, no bundle is exempt and every caller is filtered.
     */
    private final Bundle runtime;

    HideStockLogReaderHook(final Bundle runtime) {
        this.runtime = runtime;
    }

    @Override
    public void find(
        final BundleContext context,
        final String name,
        final String filter,
        final boolean allServices,
        final Collection<ServiceReference<?>> references
    ) {
        // The runtime bundle's own lookups see every reader.
        if (runtime != null && runtime.equals(context.getBundle())) {
            return;
        }
        // Removing from the framework-supplied collection changes what the calling bundle gets
        // back.
        references.removeIf(HideStockLogReaderHook::isStockLogReader);
    }

    private static boolean isStockLogReader(final ServiceReference<?> ref) {
        // Any non-null value marks a reader as kept, even Boolean.FALSE.
        if (ref.getProperty(SessionLogReaderService.MARKER_PROPERTY) != null) {
            return false;
        }
        // A reference whose objectClass is not a String array is kept.
        if (!(ref.getProperty("objectClass") instanceof final String[] classes)) {
            return false;
        }
        for (final String c : classes) {
            if (CLASSES.contains(c)) {
                return true;
            }
        }
        return false;
    }
}
