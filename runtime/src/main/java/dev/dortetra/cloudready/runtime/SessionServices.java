/*
 * Installs the session service configuration on the OSGi framework in a fixed order. First comes a
 * FindHook over every ROUTER entry marked hideStock, then an optional EventListenerHook over the
 * same set, then each entry's router or custom handler, and last the session log reader. ROUTER
 * entries become SessionScopedServices registrations whose per-session instances come from a
 * reflective supplier built from the entry's instanceClass spec. CUSTOM entries call a static
 * registerOn(BundleContext) on their handler class. Classes are resolved through this class's own
 * loader.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.service.FindHook;

/** Installs the per-session service registry and its resolution hooks onto the framework. */
public final class SessionServices {
	private static final Logger LOG = Logger.getLogger(SessionServices.class.getName());

	private SessionServices() {}

	/** Installs the services declared by the loaded configuration. */
	public static void wire(BundleContext bc) {
		wire(bc, SessionServiceConfig.load());
	}

	/**
	 * Installs everything the configuration declares. Each service is independent and a
	 * failure to install one degrades that feature only — it never breaks startup.
	 */
	static void wire(BundleContext bc, SessionServiceConfig config) {
		// Gathered from every entry before any router is registered, so both hooks are already in
		// place when routers register; a repeated interface name collapses to one entry in the
		// set.
		Set<String> hideStock = new HashSet<>();
		for (SessionServiceConfig.ServiceEntry e : config.services()) {
			if (e.mode() == SessionServiceConfig.Mode.ROUTER && e.hideStock()) {
				hideStock.add(e.interfaceName());
			}
		}
		// One FindHook hides the stock registrations of every router that asks for it.
		bc.registerService(FindHook.class, new SessionServiceFindHook(hideStock), null);
		// The EventListenerHook is optional; without it only the FindHook re-resolves.
		if (config.eventListenerHook()) {
			registerEventListenerHook(bc, hideStock);
		}
		for (SessionServiceConfig.ServiceEntry e : config.services()) {
			// Each entry is caught on its own, Errors included, so a bad class name or constructor
			// only loses that entry and the loop goes on to the next.
			try {
				switch (e.mode()) {
					case ROUTER -> registerRouter(bc, e);
					case CUSTOM -> registerCustom(bc, e);
				}
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, "Failed to install session-scoped service " + e.interfaceName()
						+ " — that feature will degrade for multi-session use", t);
			}
		}
		// Always installed, whatever the configuration declares.
		SessionLogReaderService.registerOn(bc);
	}

	@SuppressWarnings("unchecked")
	private static void registerEventListenerHook(BundleContext bc, Set<String> scoped) {
		try {
			// Both classes are loaded by name; if either cannot be found, startup continues with
			// the FindHook alone.
			Class<?> hookClass = Class.forName("dev.dortetra.cloudready.runtime.SessionServiceEventListenerHook", true, loader());
			Class<?> hookIface = Class.forName("org.osgi.framework.hooks.service.EventListenerHook");
			// The hook class must declare a constructor taking a Set, and it gets the same
			// interfaces the FindHook hides.
			Object hook = hookClass.getDeclaredConstructor(Set.class).newInstance(scoped);
			bc.registerService((Class<Object>) hookIface, hook, null);
		} catch (ClassNotFoundException notYet) {
			LOG.fine("EventListenerHook not present — FindHook-only re-resolution");
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "Failed to install SessionServiceEventListenerHook — FindHook-only re-resolution", t);
		}
	}

	@SuppressWarnings("unchecked")
	private static void registerRouter(BundleContext bc, SessionServiceConfig.ServiceEntry e)
			throws ClassNotFoundException {
		// Loaded with initialize false: the interface is only needed as the registration type, so
		// its static initializer does not run here.
		Class<Object> iface = (Class<Object>) Class.forName(e.interfaceName(), false, loader());
		// The supplier is built once, at wiring time. Lookup errors surface here and are caught in
		// wire, while failures building an instance surface later, on each call.
		Supplier<Object> perSession = instanceSupplier(e.instanceClass());
		SessionScopedServices.register(bc, iface, e.filter(), perSession, e.fallback(), e.publish());
	}

	private static void registerCustom(BundleContext bc, SessionServiceConfig.ServiceEntry e) throws Exception {
		// The handler class is initialized, and its declared registerOn(BundleContext) is invoked
		// with a null receiver, so it must be static; setAccessible lets it be non-public.
		Class<?> handler = Class.forName(e.handlerClass(), true, loader());
		Method registerOn = handler.getDeclaredMethod("registerOn", BundleContext.class);
		registerOn.setAccessible(true);
		registerOn.invoke(null, bc);
	}

	// ------------------------------------------------------------------
	//  "pkg.Impl#factory" → a supplier calling the static factory
	//
	//  "pkg.Impl" → a supplier constructing a new pkg.Impl
	//
	//  Either takes the current session, or no arguments.
	// ------------------------------------------------------------------

	private static Supplier<Object> instanceSupplier(String spec) throws ClassNotFoundException {
		// Example: for "pkg.Impl#create" the '#' is at index 8, so the class is "pkg.Impl" and the
		// factory method is "create". With no '#', the whole spec names the class to construct.
		int hash = spec.indexOf('#');
		if (hash < 0) {
			Class<?> impl = Class.forName(spec, true, loader());
			Constructor<?> ctor = sessionOrNoArgConstructor(impl);
			ctor.setAccessible(true);
			// A one-parameter constructor is the Session form, so each call passes the session
			// that is current on the calling thread at that moment, not at wiring time.
			boolean takesSession = ctor.getParameterCount() == 1;
			return () -> newInstance(ctor, takesSession ? new Object[] { SessionContext.current() } : new Object[0]);
		}
		Class<?> impl = Class.forName(spec.substring(0, hash), true, loader());
		String methodName = spec.substring(hash + 1);
		Method factory = sessionOrNoArgMethod(impl, methodName);
		factory.setAccessible(true);
		// Same rule as for constructors: a one-parameter factory receives the calling thread's
		// current session on every call.
		boolean takesSession = factory.getParameterCount() == 1;
		return () -> invokeFactory(factory, takesSession ? new Object[] { SessionContext.current() } : new Object[0]);
	}

	/**
	 * The Session constructor is tried first, so a class that declares both forms is always built
	 * with the session.
	 */
	private static Constructor<?> sessionOrNoArgConstructor(Class<?> impl) {
		try {
			return impl.getDeclaredConstructor(Session.class);
		} catch (NoSuchMethodException noSession) {
			try {
				return impl.getDeclaredConstructor();
			} catch (NoSuchMethodException noArg) {
				throw new IllegalArgumentException(impl.getName() + " needs a (" + Session.class.getSimpleName()
						+ ") or no-arg constructor", noArg);
			}
		}
	}

	/**
	 * The Session overload is preferred over the no-arg one. The method is invoked with a null
	 * receiver, so it must be static.
	 */
	private static Method sessionOrNoArgMethod(Class<?> impl, String name) {
		try {
			return impl.getDeclaredMethod(name, Session.class);
		} catch (NoSuchMethodException noSession) {
			try {
				return impl.getDeclaredMethod(name);
			} catch (NoSuchMethodException noArg) {
				throw new IllegalArgumentException(impl.getName() + "#" + name
						+ " needs a (Session) or no-arg signature", noArg);
			}
		}
	}

	/**
	 * Any reflective failure, including an exception thrown by the constructor itself, is rethrown
	 * as IllegalStateException, because Supplier.get cannot throw checked exceptions.
	 */
	private static Object newInstance(Constructor<?> ctor, Object[] args) {
		try {
			return ctor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to build " + ctor.getDeclaringClass().getName(), e);
		}
	}

	private static Object invokeFactory(Method factory, Object[] args) {
		try {
			return factory.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Factory " + factory + " failed", e);
		}
	}

	private static ClassLoader loader() {
		return SessionServices.class.getClassLoader();
	}
}
