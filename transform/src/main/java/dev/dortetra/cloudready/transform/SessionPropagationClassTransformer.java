/*
 * Adapts SessionPropagationTransformer to the ClassTransformer interface under the name
 * session-propagation, passing along a class loader.
 */
package dev.dortetra.cloudready.transform;

/**
 * Applies {@link SessionPropagationTransformer} so that work handed to other threads carries the
 * session it was started in.
 */
public final class SessionPropagationClassTransformer implements ClassTransformer {

	private final ClassLoader loader;

	public SessionPropagationClassTransformer() {
		// Without an argument, the loader that loaded this class is used.
		this(SessionPropagationClassTransformer.class.getClassLoader());
	}

	public SessionPropagationClassTransformer(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public String name() {
		return "session-propagation";
	}

	@Override
	public byte[] transform(String internalName, byte[] classBytes) {
		// internalName is ignored here.
		return SessionPropagationTransformer.transform(classBytes, loader);
	}
}
