/*
 * Adapts SessionCacheTransformer to the ClassTransformer interface under the name session-cache,
 * resolving the field keys once at construction.
 */
package dev.dortetra.cloudready.transform;

import java.util.Set;

/**
 * Rewrites the configured session-cache fields so their value is kept per session (see
 * {@link SessionCacheTransformer}). The fields are the built-in ones plus those named under
 * {@code session-cache} in the overrides.
 */
public final class SessionCacheClassTransformer implements ClassTransformer {

	private final ClassLoader loader;
	private final Set<String> cacheKeys;

	public SessionCacheClassTransformer(ClassLoader loader) {
		// With no overrides only the built-in keys apply.
		this(loader, OverrideConfig.EMPTY);
	}

	public SessionCacheClassTransformer(ClassLoader loader, OverrideConfig overrides) {
		this.loader = loader;
		// A malformed session-cache entry throws IllegalArgumentException here, when the
		// transformer is built, rather than per class.
		this.cacheKeys = SessionCacheFields.resolve(overrides);
	}

	@Override
	public String name() {
		return "session-cache";
	}

	@Override
	public byte[] transform(String internalName, byte[] classBytes) {
		// internalName is not used; the class bytes alone decide which accesses are rewritten.
		return SessionCacheTransformer.transform(classBytes, loader, cacheKeys);
	}
}
