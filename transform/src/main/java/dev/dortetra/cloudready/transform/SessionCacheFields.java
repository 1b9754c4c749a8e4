/*
 * Turns session-cache entries written as dotted names into the slash-separated owner plus field
 * keys that SessionCacheTransformer compares against, and always includes one built-in field.
 */
package dev.dortetra.cloudready.transform;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The fields whose value is stored once per session instead of once per process, resolved to the
 * internal keys the transformer works with.
 */
public final class SessionCacheFields {

	private static final String INSTANCE_LOCATION =
			"org/eclipse/core/internal/runtime/InternalPlatform.cachedInstanceLocation";

	/** The fields that are always session-cached, as internal keys. */
	public static final Set<String> BUILT_IN = Set.of(INSTANCE_LOCATION);

	private SessionCacheFields() {}

	/** The built-in fields plus the configured ones ({@code pkg.Class.field}), as internal keys. */
	public static Set<String> resolve(OverrideConfig overrides) {
		// Starting from BUILT_IN keeps it even when the file lists nothing; Set.copyOf then
		// returns an unmodifiable set.
		Set<String> keys = new LinkedHashSet<>(BUILT_IN);
		for (String qualified : overrides.sessionCacheFields()) {
			keys.add(toInternalForm(qualified));
		}
		return Set.copyOf(keys);
	}

	/** {@code pkg.Class.field} to the transformer's {@code pkg/Class.field}. */
	static String toInternalForm(String qualified) {
		// Example: "org.example.platform.Platform.cachedService" splits at the last dot into
		// "org/example/platform/Platform" and ".cachedService". Every dot before that point
		// becomes a slash, so a nested class must be written with $.
		int lastDot = qualified.lastIndexOf('.');
		if (lastDot < 0) {
			throw new IllegalArgumentException("session-cache entry must be <class>.<field>: " + qualified);
		}
		return qualified.substring(0, lastDot).replace('.', '/') + qualified.substring(lastDot);
	}
}
