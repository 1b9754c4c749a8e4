/*
 * Adapts JobSessionPropagationTransformer to ClassTransformer by passing each class's bytes and a
 * fixed class loader. The internal name is not used.
 */
package dev.dortetra.cloudready.transform;

public final class JobSessionPropagationClassTransformer implements ClassTransformer {

	private final ClassLoader loader;

	public JobSessionPropagationClassTransformer() {
		// Defaults to the loader that loaded this class.
		this(JobSessionPropagationClassTransformer.class.getClassLoader());
	}

	public JobSessionPropagationClassTransformer(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public String name() {
		return "job-session-propagation";
	}

	@Override
	public byte[] transform(String internalName, byte[] classBytes) {
		return JobSessionPropagationTransformer.transform(classBytes, loader);
	}
}
