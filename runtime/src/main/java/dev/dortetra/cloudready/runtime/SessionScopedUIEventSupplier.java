/*
 * Serves @UIEventTopic injections per session by keeping one backing supplier per session id, each
 * a reflectively built instance of e4's stock UIEventObjectSupplier. registerOn publishes this
 * supplier at maximum ranking for the UIEventTopic annotation, stores it in a static field and
 * adds a dispose hook to SessionScopedServices. get then builds or reuses the calling session's
 * backing supplier and forwards the request to it. A build needs the session's Display, a UI
 * synchronizer made for that Display, and the EventAdmin service when one exists. disposeSession
 * reaches the backing suppliers only through the static field, so it does nothing before
 * registerOn has run.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * Per-Session delivery of {@code @UIEventTopic} injections.
 *
 * <p>Registered above e4's stock {@code UIEventObjectSupplier}, this supplier hands each
 * Session's injections to that Session's own instance of the stock supplier class, built
 * through reflection and wired with a UI synchronizer bound to the Session's Display.
 * Session-less injections are left to the stock supplier.
 */
public final class SessionScopedUIEventSupplier extends ExtendedObjectSupplier {

	private static final Logger LOG = Logger.getLogger(SessionScopedUIEventSupplier.class.getName());

	private static final String STOCK_SUPPLIER =
			"org.eclipse.e4.ui.internal.di.UIEventObjectSupplier";
	private static final String DISPLAY_UI_SYNC =
			"org.eclipse.e4.ui.workbench.swt.DisplayUISynchronize";
	private static final String UI_EVENT_TOPIC = "org.eclipse.e4.ui.di.UIEventTopic";

	/**
	 * Set by registerOn so the static dispose hook can reach the registered supplier's map;
	 * calling registerOn again replaces it.
	 */
	private static volatile SessionScopedUIEventSupplier instance;

	private final BundleContext bc;
	/**
	 * Session id to backing supplier; a build that returns null leaves no entry, because
	 * computeIfAbsent stores nothing for null.
	 */
	private final Map<String, ExtendedObjectSupplier> perSession = new ConcurrentHashMap<>();

	SessionScopedUIEventSupplier(BundleContext bc) {
		this.bc = bc;
	}

	/** Register the decorator iff e4's stock supplier is present (silently skip otherwise). */
	static void registerOn(BundleContext bc) {
		try {
			// If the stock class cannot be loaded, nothing is registered and no dispose hook is
			// added.
			Class.forName(STOCK_SUPPLIER);
		} catch (ClassNotFoundException noE4) {
			LOG.fine("e4 UIEventObjectSupplier not present — @UIEventTopic scoping skipped");
			return;
		}
		SessionScopedUIEventSupplier supplier = new SessionScopedUIEventSupplier(bc);
		Dictionary<String, Object> props = new Hashtable<>();
		props.put(org.osgi.framework.Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		// The e4 injector matches extended object suppliers to annotations by this property, keyed
		// by the annotation's class name.
		props.put("dependency.injection.annotation", UI_EVENT_TOPIC);
		bc.registerService(ExtendedObjectSupplier.class, supplier, props);
		instance = supplier;
		// The hook runs after every router has disposed in SessionScopedServices.disposeSession.
		SessionScopedServices.addDisposeHook(SessionScopedUIEventSupplier::disposeSession);
		LOG.info(
				"Registered SessionScopedUIEventSupplier (ranking=MAX) — per-session"
						+ " @UIEventTopic delivery");
	}

	static void disposeSession(String sessionId) {
		SessionScopedUIEventSupplier self = instance;
		if (self == null || sessionId == null) return;
		ExtendedObjectSupplier backing = self.perSession.remove(sessionId);
		if (backing != null) {
			try {
				// dispose is found with getMethod, so it must be public. A missing method, or an
				// exception thrown inside dispose, arrives as a ReflectiveOperationException and
				// is only logged.
				backing.getClass().getMethod("dispose").invoke(backing);
			} catch (ReflectiveOperationException e) {
				LOG.log(
						Level.WARNING,
						"UIEventObjectSupplier.dispose() failed for " + sessionId,
						e);
			}
		}
	}

	@Override
	public Object get(
			IObjectDescriptor descriptor,
			IRequestor requestor,
			boolean track,
			boolean group) {
		Session session = SessionContext.current();
		if (session == null) {
			// session-less: let the stock path continue down the supplier chain
			return IInjector.NOT_A_VALUE;
		}
		ExtendedObjectSupplier backing =
				perSession.computeIfAbsent(session.sessionId(), id -> build(session));
		if (backing == null) {
			// no per-session supplier (no Display yet, or the build failed)
			return IInjector.NOT_A_VALUE;
		}
		// Passes all four arguments through unchanged, so tracking and grouping behave as they do
		// in the stock supplier.
		return backing.get(descriptor, requestor, track, group);
	}

	private ExtendedObjectSupplier build(Session session) {
		Display display = session.getDisplay();
		// No synchronizer can be made without a Display; returning null defers the build to a
		// later injection, because null is not cached.
		if (display == null) {
			LOG.warning(
					"Session "
							+ session.sessionId()
							+ ": no Display yet — deferring @UIEventTopic supplier");
			return null;
		}
		try {
			Class<?> supplierClass = Class.forName(STOCK_SUPPLIER);
			// Each session gets its own synchronizer bound to its own Display, so UI deliveries
			// for one session run through that session's Display.
			ExtendedObjectSupplier backing =
					wire(supplierClass, uiSyncFor(display), sessionFilteringEventAdmin());
			LOG.fine("Built per-session UIEventObjectSupplier for " + session.sessionId());
			return backing;
		} catch (ReflectiveOperationException e) {
			// not cached: the next @UIEventTopic injection in this Session retries the build
			LOG.log(
					Level.SEVERE,
					"Failed to build per-session UIEventObjectSupplier for "
							+ session.sessionId()
							+ " — @UIEventTopic delivers nothing in this session; retried on"
							+ " the next injection",
					e);
			return null;
		}
	}

	/**
	 * Instantiate the stock supplier class and, through reflection, hand it the EventAdmin (via
	 * {@code setEventAdmin}, when both exist) and the {@code uiSync} field.
	 */
	static ExtendedObjectSupplier wire(Class<?> supplierClass, Object uiSync, EventAdmin eventAdmin)
			throws ReflectiveOperationException {
		ExtendedObjectSupplier backing =
				(ExtendedObjectSupplier) supplierClass.getDeclaredConstructor().newInstance();
		// findMethod returns null instead of throwing, so a supplier class without setEventAdmin
		// is still built, just without an EventAdmin.
		Method setEventAdmin = findMethod(supplierClass, "setEventAdmin", EventAdmin.class);
		if (eventAdmin != null && setEventAdmin != null) {
			setEventAdmin.setAccessible(true);
			setEventAdmin.invoke(backing, eventAdmin);
		}
		// The uiSync field is required: findField throws NoSuchFieldException, which build catches
		// and logs.
		var uiSyncField = findField(supplierClass, "uiSync");
		uiSyncField.setAccessible(true);
		uiSyncField.set(backing, uiSync);
		return backing;
	}

	/**
	 * A UI synchronizer bound to the given Display; {@link SessionDisplayUISynchronize} where
	 * e4's {@code DisplayUISynchronize} is not present.
	 */
	private static Object uiSyncFor(Display display) throws ReflectiveOperationException {
		Class<?> displayUiSync;
		try {
			displayUiSync = Class.forName(DISPLAY_UI_SYNC);
		} catch (ClassNotFoundException olderE4) {
			return new SessionDisplayUISynchronize(display);
		}
		// Uses the public constructor that takes a Display; a missing constructor propagates as a
		// ReflectiveOperationException to build.
		return displayUiSync
				.getConstructor(Display.class)
				.newInstance(display);
	}

	/** The EventAdmin service, or null if none is registered. */
	private EventAdmin sessionFilteringEventAdmin() {
		ServiceReference<EventAdmin> ref = bc.getServiceReference(EventAdmin.class);
		// Takes the reference getServiceReference selects when several are registered; with none,
		// wire skips setEventAdmin.
		return ref != null ? bc.getService(ref) : null;
	}

	private static Method findMethod(Class<?> type, String name, Class<?>... params) {
		// Walks from the class up through its superclasses, because getDeclaredMethod sees only a
		// class's own members; interfaces are not searched.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException ignored) {
				// keep looking up the hierarchy
			}
		}
		return null;
	}

	private static Field findField(Class<?> type, String name)
			throws NoSuchFieldException {
		// Same walk as findMethod, but a missing field throws so that wire fails instead of
		// leaving uiSync unset.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
				// keep looking up the hierarchy
			}
		}
		throw new NoSuchFieldException(name);
	}
}
