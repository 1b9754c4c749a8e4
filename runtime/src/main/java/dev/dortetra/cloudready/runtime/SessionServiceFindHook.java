/*
 * Filters OSGi service lookups made while a session is current. When a registration that carries
 * the cloudready.session-scoped property and is published under one of the configured interfaces
 * appears in the results, every other registration of those interfaces is removed, so the caller
 * gets the session router instead of the stock service. Lookups made outside a session, or with no
 * scoped interfaces configured, pass through untouched.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Collection;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.FindHook;

/**
 * Hides the stock registrations of the scoped interfaces from lookups made on a
 * session thread, once our session-scoped router is among the results.
 */
final class SessionServiceFindHook implements FindHook {
	private final Set<String> scopedInterfaces;

	SessionServiceFindHook(Set<String> scopedInterfaces) {
		// Copied, so later changes to the caller's set do not alter filtering; Set.copyOf throws
		// on a null set or a null element.
		this.scopedInterfaces = Set.copyOf(scopedInterfaces);
	}

	@Override
	public void find(BundleContext context, String name, String filter, boolean allServices, Collection<ServiceReference<?>> references) {
		if (scopedInterfaces.isEmpty() || references.isEmpty() || SessionContext.current() == null) {
			return; // no restriction outside a session that uses these services
		}
		// Hide the stock service only while our router is visible, so a lookup is never left empty.
		boolean ourRouterPresent = references.stream().anyMatch(this::isOurRouter);
		if (!ourRouterPresent) {
			return;
		}
		// Keep our router and everything that does not touch a scoped interface.
		references.removeIf(ref -> !isOurRouter(ref) && touchesScopedInterface(ref));
	}

	private boolean isOurRouter(ServiceReference<?> ref) {
		// A router needs both the marker property and a scoped interface in its objectClass; the
		// marker alone does not make a registration a router.
		return ref.getProperty(SessionScopedServices.MARKER_PROPERTY) != null && touchesScopedInterface(ref);
	}

	private boolean touchesScopedInterface(ServiceReference<?> ref) {
		// objectClass is only matched when it is a String array; any other value counts as not
		// touching a scoped interface.
		if (ref.getProperty("objectClass") instanceof String[] classes) {
			for (String c : classes) {
				if (scopedInterfaces.contains(c)) {
					return true;
				}
			}
		}
		return false;
	}
}
