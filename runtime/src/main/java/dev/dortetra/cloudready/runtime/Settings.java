/*
 * Resolves settings by name from environment variables, system properties and files, trying the
 * current name first and the legacy name only when the current one is absent. A legacy hit is
 * still returned, but it logs a deprecation warning at most once per legacy name for the life of
 * the JVM.
 */
package dev.dortetra.cloudready.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

/** Settings read under {@code EVOLVE_...}, falling back to the deprecated {@code CLOUDREADY_...}. */
public final class Settings {

	static final String ENV_PREFIX = "EVOLVE_";
	static final String LEGACY_ENV_PREFIX = "CLOUDREADY_";
	static final String PROPERTY_PREFIX = "evolve.";
	static final String LEGACY_PROPERTY_PREFIX = "cloudready.";
	private static final Logger LOG = Logger.getLogger(Settings.class.getName());
	/**
	 * A concurrent set; add returns false for a name already warned about, which suppresses repeat
	 * warnings across threads.
	 */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	private Settings() {
	}

	/** {@code EVOLVE_<suffix>}, falling back to the deprecated {@code CLOUDREADY_<suffix>}. */
	public static String env(String suffix) {
		return env(suffix, System::getenv);
	}

	/**
	 * Takes the lookup as a function; the public overload passes System::getenv.
	 */
	static String env(String suffix, Function<String, String> environment) {
		return read(ENV_PREFIX + suffix, LEGACY_ENV_PREFIX + suffix, environment);
	}

	/** {@link #env(String)} with an absent or blank value replaced by {@code fallback}. */
	public static String env(String suffix, String fallback) {
		String value = env(suffix);
		// Example: with only CLOUDREADY_X set to a single space, the blank legacy value is
		// replaced by the fallback, yet the deprecation warning is still logged by read.
		return (value != null && !value.isBlank()) ? value : fallback;
	}

	/** {@code evolve.<suffix>}, falling back to the deprecated {@code cloudready.<suffix>}. */
	public static String property(String suffix) {
		return read(PROPERTY_PREFIX + suffix, LEGACY_PROPERTY_PREFIX + suffix, System::getProperty);
	}

	/** {@code dir/name}, falling back to the deprecated {@code dir/legacyName} while only that one exists. */
	public static Path file(Path dir, String name, String legacyName) {
		Path current = dir.resolve(name);
		// When neither file exists, the current path is returned and no warning is logged.
		if (Files.exists(current)) {
			return current;
		}
		Path legacy = dir.resolve(legacyName);
		if (!Files.exists(legacy)) {
			return current;
		}
		warn(legacy.toString(), "rename it " + name);
		return legacy;
	}

	private static String read(String name, String legacyName, Function<String, String> source) {
		String value = source.apply(name);
		// A present current value wins even when empty; blank values are only replaced in
		// env(suffix, fallback).
		if (value != null) {
			return value;
		}
		value = source.apply(legacyName);
		if (value != null) {
			warn(legacyName, "set " + name);
		}
		return value;
	}

	private static void warn(String legacyName, String instead) {
		if (WARNED.add(legacyName)) {
			LOG.warning(legacyName + " is deprecated: " + instead);
		}
	}
}
