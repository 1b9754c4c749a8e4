/*
 * Reads and validates the JSON that declares which services become session-scoped. load takes the
 * text from a file path setting when one is given, and otherwise from a classpath resource. parse
 * turns Jetty's parsed object tree into one ServiceEntry per element of services, applying
 * defaults and rejecting unknown modes or fallbacks, missing required classes and denylisted
 * interfaces. Every problem surfaces as an exception at load time rather than when the service is
 * used. A missing resource yields a config with the hook on and no entries.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Declares per-Session service scoping from {@code /session-scoped-services.json}.
 *
 * <p>Each entry of {@code services} routes an OSGi service to per-Session instances (see
 * {@link SessionScopedServices}). {@code interface} is required; {@code filter} is an OSGi
 * filter expression; {@code mode} is {@code router} (default) or {@code custom}; router mode
 * requires an {@code instance} class, custom mode a {@code handler} class; {@code fallback}
 * is {@code framework} (default), {@code absent} or {@code none}; {@code hideStock} defaults
 * to {@code true}; {@code publish} is a JSON object of extra registration properties.
 *
 * <p>Omit the file to scope nothing. {@code eventListenerHook} defaults to {@code true}.
 */
public record SessionServiceConfig(boolean eventListenerHook, List<SessionServiceConfig.ServiceEntry> services) {

	private static final Logger LOG = Logger.getLogger(SessionServiceConfig.class.getName());

	/**
	 * Named in the error message for a configured file that does not exist.
	 */
	static final String FILE_PROPERTY = "evolve.session-services.file";

	static final String RESOURCE = "/session-scoped-services.json";

	public enum Mode {
		ROUTER,
		CUSTOM
	}

	public enum Fallback {
		/** with no session bound: the stock service */
		FRAMEWORK,
		/** with no session bound: one shared session-less instance */
		ABSENT,
		/** with no session bound: calls fail */
		NONE
	}

	public record ServiceEntry(
			String interfaceName,
			String filter,
			String instanceClass,
			Fallback fallback,
			boolean hideStock,
			Mode mode,
			String handlerClass,
			Map<String, String> publish) {

		public ServiceEntry {
			// A null publish becomes an empty map; any other map is copied into an immutable one,
			// and Map.copyOf rejects null keys or values.
			publish = publish == null ? Map.of() : Map.copyOf(publish);
		}
	}

	/** Framework services that must stay process-wide and may never be session-scoped. */
	static final Set<String> DENYLIST =
			Set.of(
					"org.osgi.service.log.LogService",
					"org.osgi.service.log.LoggerFactory",
					"org.osgi.service.log.LogReaderService",
					"org.eclipse.core.runtime.IExtensionRegistry",
					"org.eclipse.equinox.log.ExtendedLogService",
					"org.eclipse.equinox.log.ExtendedLogReaderService",
					"org.osgi.service.packageadmin.PackageAdmin",
					"org.osgi.service.startlevel.StartLevel",
					"org.osgi.service.condpermadmin.ConditionalPermissionAdmin",
					"org.osgi.service.permissionadmin.PermissionAdmin",
					"org.osgi.service.resolver.Resolver",
					"org.osgi.framework.startlevel.FrameworkStartLevel",
					"org.osgi.framework.wiring.FrameworkWiring");

	/**
	 * Refuses whole packages; for example, org.osgi.framework.hooks.service.EventListenerHook is
	 * refused because it starts with the hooks prefix.
	 */
	private static final List<String> DENYLIST_PREFIXES =
			List.of("org.osgi.framework.hooks.", "org.osgi.framework.launch.");

	/**
	 * Checks exact names first, then package prefixes; both comparisons are case-sensitive.
	 */
	static boolean isDenied(String interfaceName) {
		if (DENYLIST.contains(interfaceName)) return true;
		for (String prefix : DENYLIST_PREFIXES) {
			if (interfaceName.startsWith(prefix)) return true;
		}
		return false;
	}

	/**
	 * Load from the file named by the {@code session-services.file} setting, or else from the
	 * {@value #RESOURCE} resource; empty when none is present.
	 */
	public static SessionServiceConfig load() {
		String json = readSource();
		if (json == null) {
			LOG.info(
					"No "
							+ RESOURCE
							+ " on the classpath; per-session service scoping is inert");
			// With no source there are no entries, but the event hook stays enabled, matching the
			// eventListenerHook default.
			return new SessionServiceConfig(true, List.of());
		}
		return parse(json);
	}

	private static String readSource() {
		String override = Settings.property("session-services.file");
		// A configured path that does not exist is an error; it does not fall back to the
		// resource.
		if (override != null) {
			Path file = Path.of(override);
			if (!Files.exists(file)) {
				throw new IllegalArgumentException(
						"Configured session-services file not found: "
								+ file.toAbsolutePath()
								+ " (-D"
								+ FILE_PROPERTY
								+ ")");
			}
			try {
				return Files.readString(file);
			} catch (IOException e) {
				throw new IllegalStateException("Failed to read " + file.toAbsolutePath(), e);
			}
		}
		// The leading slash resolves the resource from the root of this class's loader; a null
		// stream means the resource is absent, which is not an error.
		try (InputStream in = SessionServiceConfig.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to read bundle resource " + RESOURCE, e);
		}
	}

	/** Parse the JSON text. Package-visible for tests. */
	@SuppressWarnings("unchecked")
	static SessionServiceConfig parse(String json) {
		Object parsed;
		try {
			parsed = new JSON().fromJSON(json);
		} catch (RuntimeException e) {
			// Parse errors are rethrown as IllegalArgumentException naming the file, the same type
			// used for the other validation failures.
			throw new IllegalArgumentException("Malformed " + RESOURCE.substring(1), e);
		}
		if (!(parsed instanceof Map<?, ?> map)) {
			throw new IllegalArgumentException(
					RESOURCE.substring(1) + " must be a JSON object");
		}
		Map<String, Object> cfg = (Map<String, Object>) map;
		// Only an explicit JSON false disables the hook; a missing key, null or any other value,
		// including the string "false", keeps it on.
		boolean eventListenerHook = !Boolean.FALSE.equals(cfg.get("eventListenerHook"));
		List<ServiceEntry> entries = new ArrayList<>();
		Object rawServices = cfg.get("services");
		if (rawServices != null) {
			// Every element must be a JSON object; a single bad element fails the whole load.
			for (Object raw : asArray(rawServices)) {
				if (!(raw instanceof Map)) {
					throw new IllegalArgumentException(
							"Each \"services\" entry must be a JSON object");
				}
				entries.add(parseEntry((Map<String, Object>) raw));
			}
		}
		return new SessionServiceConfig(eventListenerHook, List.copyOf(entries));
	}

	private static ServiceEntry parseEntry(Map<String, Object> e) {
		// The denylist is checked before mode and fallback, so a denied interface is reported even
		// when other fields are also wrong.
		String interfaceName = requireStr(e, "interface");
		if (isDenied(interfaceName)) {
			throw new IllegalArgumentException(
					"Refusing to session-scope framework-critical service: "
							+ interfaceName
							+ " — remove it from "
							+ RESOURCE.substring(1));
		}
		Mode mode =
				switch (str(e, "mode", "router").toLowerCase(Locale.ROOT)) {
					case "router" -> Mode.ROUTER;
					case "custom" -> Mode.CUSTOM;
					default ->
							throw new IllegalArgumentException(
									"\"mode\" must be \"router\" or \"custom\" for "
											+ interfaceName);
				};
		Fallback fallback =
				switch (str(e, "fallback", "framework").toLowerCase(Locale.ROOT)) {
					case "framework" -> Fallback.FRAMEWORK;
					case "absent" -> Fallback.ABSENT;
					case "none" -> Fallback.NONE;
					default ->
							throw new IllegalArgumentException(
									"\"fallback\" must be \"framework\", \"absent\" or \"none\" for "
											+ interfaceName);
				};
		// Uses the same rule as eventListenerHook: only a JSON false turns hideStock off.
		boolean hideStock = !Boolean.FALSE.equals(e.get("hideStock"));
		// Blank strings count as absent, so an "instance" of "  " in router mode fails the check
		// below.
		String filter = optStr(e, "filter");
		String instanceClass = optStr(e, "instance");
		String handlerClass = optStr(e, "handler");
		// Only the class the chosen mode needs is required; the other may also be given and is
		// stored as is.
		if (mode == Mode.ROUTER && instanceClass == null) {
			throw new IllegalArgumentException(
					"router mode requires an \"instance\" class for " + interfaceName);
		}
		if (mode == Mode.CUSTOM && handlerClass == null) {
			throw new IllegalArgumentException(
					"custom mode requires a \"handler\" class for " + interfaceName);
		}
		return new ServiceEntry(
				interfaceName,
				filter,
				instanceClass,
				fallback,
				hideStock,
				mode,
				handlerClass,
				parsePublish(e.get("publish"), interfaceName));
	}

	private static Map<String, String> parsePublish(Object raw, String interfaceName) {
		if (raw == null) {
			return Map.of();
		}
		if (!(raw instanceof Map<?, ?> map)) {
			throw new IllegalArgumentException(
					"\"publish\" must be a JSON object for " + interfaceName);
		}
		Map<String, String> props = new LinkedHashMap<>();
		// Null values are dropped and the rest converted with toString, so 5 becomes "5" and true
		// becomes "true".
		map.forEach(
				(k, v) -> {
					if (v != null) {
						props.put(k.toString(), v.toString());
					}
				});
		return props;
	}

	/** Jetty's JSON parses a JSON array to {@code Object[]}; accept {@link List} too. */
	private static Object[] asArray(Object value) {
		if (value instanceof Object[] arr) return arr;
		if (value instanceof List<?> list) return list.toArray();
		throw new IllegalArgumentException("\"services\" must be a JSON array");
	}

	private static String str(Map<String, Object> cfg, String key, String defaultValue) {
		Object v = cfg.get(key);
		// Non-string values are converted with toString, so a numeric mode becomes its digits and
		// reaches the switch's error branch.
		return v == null ? defaultValue : v.toString();
	}

	private static String optStr(Map<String, Object> cfg, String key) {
		Object v = cfg.get(key);
		if (v == null) return null;
		String s = v.toString();
		// A blank string is treated like a missing key.
		return s.isBlank() ? null : s;
	}

	private static String requireStr(Map<String, Object> cfg, String key) {
		Object v = cfg.get(key);
		// A blank value counts as missing and is rejected in the same way.
		if (v == null || v.toString().isBlank()) {
			throw new IllegalArgumentException(
					"Missing required field \"" + key + "\" in a services entry");
		}
		return v.toString();
	}
}
