/*
 * Routes each call on a session-scoped service interface to an implementation chosen at call time.
 * register wraps a Router in a dynamic Proxy and publishes it at maximum ranking with a marker
 * property, and records the router in a static map keyed by interface name. Each proxied call asks
 * SessionContext for the current session and uses that session's instance, creating it from the
 * supplier if needed. disposeSession walks every recorded router to drop and close that session's
 * instance, then runs each dispose hook. Both static collections are shared by all callers, so a
 * router must be registered before disposeSession can reach it.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Session-scoped services: one implementation of a service interface per Session.
 *
 * <p>A {@link Router} {@link Proxy} is registered at a ranking above everything else; it
 * dispatches every method call to the target for the current thread — the session's own
 * instance (created on demand), or, with no session bound, whatever the configured fallback
 * yields (for {@code FRAMEWORK}, a stock service found through a lookup that excludes the
 * routers themselves).
 *
 * <p>Instances are disposed with the session through {@link #disposeSession(String)};
 * instances that are {@link AutoCloseable} are closed.
 */
public final class SessionScopedServices {

	private static final Logger LOG = Logger.getLogger(SessionScopedServices.class.getName());

	/** marker property on every router registration */
	public static final String MARKER_PROPERTY = "cloudready.session-scoped";

	/**
	 * Keyed by interface name, so registering the same interface again replaces the entry;
	 * disposeSession reaches only the routers held here.
	 */
	private static final Map<String, Router<?>> ROUTERS = new ConcurrentHashMap<>();

	/**
	 * Hooks run after every router has disposed, in the order they were added.
	 */
	private static final List<Consumer<String>> DISPOSE_HOOKS = new CopyOnWriteArrayList<>();

	private SessionScopedServices() {}

	/**
	 * Register {@code iface} as session-scoped: a routing proxy is registered at {@code
	 * service.ranking} MAX.
	 *
	 * @param perSession creates a session's implementation
	 * @param fallback what to dispatch to when no session is bound to the thread —
	 *     {@link SessionServiceConfig.Fallback#FRAMEWORK} returns the stock service
	 */
	public static <S> void register(
			BundleContext bc,
			Class<S> iface,
			String filter,
			Supplier<? extends S> perSession,
			SessionServiceConfig.Fallback fallback) {
		// Map.of() is empty, so the extraProps step adds nothing.
		register(bc, iface, filter, perSession, fallback, Map.of());
	}

	/**
	 * As {@link #register(BundleContext, Class, String, Supplier, SessionServiceConfig.Fallback)},
	 * with {@code extraProps} as additional service-registration properties.
	 */
	public static <S> void register(
			BundleContext bc,
			Class<S> iface,
			String filter,
			Supplier<? extends S> perSession,
			SessionServiceConfig.Fallback fallback,
			Map<String, String> extraProps) {
		// Proxy.newProxyInstance accepts only interfaces, so a class is rejected here before
		// anything is registered.
		if (!iface.isInterface()) {
			throw new IllegalArgumentException(
					"SessionScopedServices.register needs an interface (the router is a Proxy): "
							+ iface);
		}
		Router<S> router = new Router<>(bc, iface, filter, perSession, fallback);
		// Defining the proxy in the interface's own class loader lets consumers that see iface
		// cast the service object to it.
		Object proxy =
				Proxy.newProxyInstance(
						iface.getClassLoader(), new Class<?>[] {iface}, router);
		Dictionary<String, Object> props = new Hashtable<>();
		// With a ranking of Integer.MAX_VALUE, getServiceReference prefers the router over any
		// stock registration with a lower ranking.
		props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		// stockService and SessionServiceEventListenerHook both use this marker to tell routers
		// from stock registrations.
		props.put(MARKER_PROPERTY, Boolean.TRUE);
		// let the router satisfy filter-keyed consumer lookups, not just unfiltered ones.
		// Only simple equality filters contribute properties.
		filterProps(filter).forEach(props::put);
		// extraProps are applied last, so a key they share with the filter properties, the ranking
		// or the marker overrides it.
		if (extraProps != null) extraProps.forEach(props::put);
		bc.registerService(iface.getName(), proxy, props);
		// The router is recorded only after registerService returns, so if that call throws, the
		// router is never tracked.
		ROUTERS.put(iface.getName(), router);
		LOG.info(
				"Session-scoped router for "
						+ iface.getName()
						+ " (ranking=MAX, fallback="
						+ fallback
						+ ")");
	}

	/** extra work to run when a session is disposed */
	public static void addDisposeHook(Consumer<String> hook) {
		DISPOSE_HOOKS.add(hook); // copy-on-write: race-free against disposeSession iteration
	}

	/** Dispose every session-scoped instance belonging to {@code sessionId} (session end) */
	public static void disposeSession(String sessionId) {
		// A null id would reach ConcurrentHashMap.remove in each router, which throws on null
		// keys.
		if (sessionId == null) {
			return;
		}
		// Each router catches its own close() failures, so every router is reached even when one
		// instance fails to close.
		ROUTERS.values().forEach(r -> r.dispose(sessionId));
		for (Consumer<String> hook : DISPOSE_HOOKS) {
			try {
				// A hook that throws a RuntimeException is logged and skipped, so later hooks
				// still run; an Error is not caught and ends the loop.
				hook.accept(sessionId);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "Session dispose hook failed for " + sessionId, e);
			}
		}
	}

	// --- internals (package-visible for the tests and the hook) ------------------------

	static Set<String> scopedInterfaceNames() {
		// Returns an immutable snapshot, so later registrations do not change what the caller
		// holds.
		return Set.copyOf(ROUTERS.keySet());
	}

	static void resetForTests() {
		ROUTERS.clear();
		DISPOSE_HOOKS.clear();
	}

	/**
	 * The simple equality conjuncts of an LDAP filter as properties for the registration, so
	 * filter-keyed lookups find the router. Only flat {@code (k=v)} conjunctions qualify: a
	 * term with a substring {@code *}, a nested {@code &} or {@code |}, or a missing or second
	 * {@code =} yields no properties.
	 */
	static Map<String, Object> filterProps(String filter) {
		Map<String, Object> props = new LinkedHashMap<>();
		if (filter == null || filter.isBlank()) {
			return props;
		}
		String s = filter.trim();
		// Strips the leading "(&" and the final character; for example, "(&(a=1)(b=2))" becomes
		// "(a=1)(b=2)".
		if (s.startsWith("(&")) s = s.substring(2, s.length() - 1);
		int depth = 0;
		int start = -1;
		// Tracks parenthesis depth. Each group that closes back at depth 0 supplies one key=value
		// pair; "(a=1)(b=2)" yields a=1 and then b=2.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				if (depth == 0) start = i + 1;
				depth++;
			} else if (c == ')' && --depth == 0 && start >= 0) {
				String pair = s.substring(start, i);
				int eq = pair.indexOf('=');
				// Any disqualifying term also throws away the pairs already collected and returns
				// an immutable empty map.
				if (eq <= 0 || pair.indexOf('=', eq + 1) >= 0 || pair.contains("*")
						|| pair.contains("&") || pair.contains("|")) {
					return Map.of();
				}
				props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				start = -1;
			}
		}
		// Applies when no group has closed, as with a bare "name=a": the whole string is read as
		// one pair unless it contains a *.
		if (props.isEmpty()) {
			int eq = s.indexOf('=');
			if (eq > 0 && !s.contains("*")) {
				props.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
			}
		}
		return props;
	}

	/**
	 * The invocation handler behind one proxy. It holds the instances keyed by session id, plus
	 * the NO_SESSION key that the ABSENT fallback uses.
	 */
	private static final class Router<S> implements InvocationHandler {

		/** instance key for session-less operation — stable so state survives across calls */
		private static final String NO_SESSION = "\0no-session";

		private final BundleContext bc;
		private final Class<S> iface;
		private final String filter;
		private final Supplier<? extends S> perSession;
		private final SessionServiceConfig.Fallback fallback;
		/**
		 * Entries are added lazily on the first call from a session and removed only by dispose.
		 */
		private final Map<String, S> instances = new ConcurrentHashMap<>();

		Router(
				BundleContext bc,
				Class<S> iface,
				String filter,
				Supplier<? extends S> perSession,
				SessionServiceConfig.Fallback fallback) {
			this.bc = bc;
			this.iface = iface;
			this.filter = filter;
			this.perSession = perSession;
			this.fallback = fallback;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods are answered by the proxy itself, so hashCode, equals and toString
			// never need a session or a target; equals compares proxy identity.
			if (method.getDeclaringClass() == Object.class) {
				return switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> "SessionScopedRouter[" + iface.getName() + "]";
					default -> null;
				};
			}
			Object target = resolveTarget();
			if (target == null) {
				throw new IllegalStateException(
						"No "
								+ iface.getName()
								+ " available on "
								+ Thread.currentThread().getName()
								+ " — no session bound and fallback="
								+ fallback);
			}
			try {
				// Method.invoke wraps any exception the target throws. Rethrowing the cause lets
				// callers see the target's own exception, as if they had called it directly.
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		private Object resolveTarget() {
			Session session = SessionContext.current();
			if (session != null) {
				// ConcurrentHashMap.computeIfAbsent runs the supplier at most once per absent key,
				// so concurrent first calls in one session share one instance. After dispose, a
				// new instance is created.
				return instances.computeIfAbsent(session.sessionId(), id -> perSession.get());
			}
			return switch (fallback) {
				case FRAMEWORK -> stockService();
				// a single stable session-less instance, so its state and identity
				// survive across calls from session-less threads
				case ABSENT -> instances.computeIfAbsent(NO_SESSION, id -> perSession.get());
				// A null target here makes invoke throw IllegalStateException.
				case NONE -> null;
			};
		}

		/** the first matching registration that is not a session-scoped router (no marker) */
		private Object stockService() {
			try {
				// Uses the same interface name and filter the router was registered with. Skipping
				// marked references keeps the router from dispatching to itself; a null result
				// means no service matched.
				ServiceReference<?>[] refs = bc.getServiceReferences(iface.getName(), filter);
				if (refs != null) {
					for (ServiceReference<?> ref : refs) {
						if (ref.getProperty(MARKER_PROPERTY) == null) {
							return bc.getService(ref);
						}
					}
				}
			} catch (Exception e) {
				// An invalid filter lands here and yields null, which makes invoke throw
				// IllegalStateException.
				LOG.log(Level.WARNING, "Failed to resolve stock " + iface.getName(), e);
			}
			return null;
		}

		void dispose(String sessionId) {
			// Removing the instance before closing it means a later call from the same session
			// creates a fresh instance rather than reaching the closed one.
			S removed = instances.remove(sessionId);
			// instanceof is false for null, so a session that never used this router is a no-op.
			if (removed instanceof AutoCloseable closeable) {
				try {
					closeable.close();
				} catch (Exception e) {
					LOG.log(
							Level.WARNING,
							"close() failed for "
									+ iface.getName()
									+ " of session "
									+ sessionId,
							e);
				}
			}
		}
	}
}
