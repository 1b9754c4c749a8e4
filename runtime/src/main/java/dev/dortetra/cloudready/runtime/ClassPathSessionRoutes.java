/*
 * Discovers SessionRoutes services and folds them into one SessionRoutes, or returns null when
 * none are registered, so callers must check for null.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

/** Loads the optional {@link SessionRoutes} extension point through {@link ServiceLoader}. */
final class ClassPathSessionRoutes {

    private ClassPathSessionRoutes() {}

    /**
     * The routes registered as services for {@code loader}, chained, or {@code null} when there are
     * none. See {@link #chain} for the ordering.
     */
    static SessionRoutes load(ClassLoader loader) {
        List<SessionRoutes> found = new ArrayList<>();
        ServiceLoader.load(SessionRoutes.class, loader).forEach(found::add);
        return found.isEmpty() ? null : chain(found);
    }

    /**
     * Chains several route sets: the first in the list answers first and each may defer to the next;
     * the last defers to the caller's {@code next}.
     */
    static SessionRoutes chain(List<SessionRoutes> routes) {
        // Copied once, so later changes to the caller's list do not alter the chain; List.copyOf
        // also rejects null entries.
        List<SessionRoutes> ordered = List.copyOf(routes);
        return (request, session, subPath, next) -> {
            Supplier<GatewayResponse> tail = next;
            // Wraps from the back, so on each request the first route ends up outermost: for [A,
            // B], A runs with a next that calls B, and B's next is the caller's next.
            for (int i = ordered.size() - 1; i >= 0; i--) {
                SessionRoutes route = ordered.get(i);
                Supplier<GatewayResponse> after = tail;
                tail = () -> route.handle(request, session, subPath, after);
            }
            return tail.get();
        };
    }
}
