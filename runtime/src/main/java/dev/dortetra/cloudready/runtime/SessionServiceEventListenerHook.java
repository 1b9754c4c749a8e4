/*
 * Hides service events from listeners while a session is bound, for stock registrations of the
 * interfaces passed in at construction. event returns early for any event that does not qualify;
 * otherwise it clears the listeners map, so no listener receives that event.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.ListenerHook;

/**
 * Hides {@code REGISTERED} and {@code MODIFIED} events of stock services of session-scoped
 * interfaces from every listener while a Session is bound to the thread. Events of the
 * session-scoped routers themselves are always delivered.
 */
final class SessionServiceEventListenerHook implements EventListenerHook {

	private final Set<String> scopedInterfaces;

	SessionServiceEventListenerHook(Set<String> scopedInterfaces) {
		// defensive copy
		this.scopedInterfaces = Set.copyOf(scopedInterfaces);
	}

	@Override
	public void event(ServiceEvent event, Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners) {
		// Checks run from cheapest to costliest: empty set, objectClass match, event type, router
		// marker, then bound session.
		if (scopedInterfaces.isEmpty() || !touchesScopedInterface(event.getServiceReference())) {
			return;
		}
		int type = event.getType();
		if (type != ServiceEvent.REGISTERED && type != ServiceEvent.MODIFIED) {
			return;
		}
		// the router registration itself is never hidden
		if (event.getServiceReference()
						.getProperty(SessionScopedServices.MARKER_PROPERTY)
				!= null) {
			return;
		}
		if (SessionContext.current() == null) {
			return;
		}
		// Clearing the map removes every listener for this event; UNREGISTERING events never reach
		// this line, so listeners still learn of removals.
		listeners.clear();
	}

	private boolean touchesScopedInterface(ServiceReference<?> ref) {
		// objectClass holds a String[]; any other value counts as no match.
		if (ref.getProperty(Constants.OBJECTCLASS) instanceof String[] classes) {
			for (String interfaceName : classes) {
				if (scopedInterfaces.contains(interfaceName)) {
					return true;
				}
			}
		}
		return false;
	}
}
