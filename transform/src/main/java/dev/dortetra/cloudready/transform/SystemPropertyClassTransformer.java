/*
 * Adapts SystemPropertyTransformer to the ClassTransformer interface by passing every class's
 * bytes, with one fixed loader, to that transformer and ignoring the internal name.
 */
package dev.dortetra.cloudready.transform;

/**
 * {@link ClassTransformer} that delegates to {@link SystemPropertyTransformer#transform}
 * with the configured classloader.
 */
public final class SystemPropertyClassTransformer implements ClassTransformer {

private final ClassLoader loader;

/**
 * The no-argument form uses the loader that loaded this class.
 */
public SystemPropertyClassTransformer() {
	this(SystemPropertyClassTransformer.class.getClassLoader());
}

public SystemPropertyClassTransformer(ClassLoader loader) {
	this.loader = loader;
}

@Override
public String name() {
	return "system-property";
}

@Override
public byte[] transform(String internalName, byte[] classBytes) {
	return SystemPropertyTransformer.transform(classBytes, loader);
}
}
