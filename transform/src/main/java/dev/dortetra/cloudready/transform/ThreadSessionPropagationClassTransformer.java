/*
 * Adapts ThreadSessionPropagationTransformer to the ClassTransformer interface by passing each
 * class's bytes, with one fixed loader, to that transformer and ignoring the internal name.
 */
package dev.dortetra.cloudready.transform;

/**
 * {@link ClassTransformer} that delegates to {@link ThreadSessionPropagationTransformer#transform}.
 */
public final class ThreadSessionPropagationClassTransformer implements ClassTransformer {

private final ClassLoader loader;

/**
 * The no-argument form uses the loader that loaded this class.
 */
public ThreadSessionPropagationClassTransformer() {
	this(ThreadSessionPropagationClassTransformer.class.getClassLoader());
}

public ThreadSessionPropagationClassTransformer(ClassLoader loader) {
	this.loader = loader;
}

@Override
public String name() {
	return "thread-session-propagation";
}

@Override
public byte[] transform(String internalName, byte[] classBytes) {
	return ThreadSessionPropagationTransformer.transform(classBytes, loader);
}
}
