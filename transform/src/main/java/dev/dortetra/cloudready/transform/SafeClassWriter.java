/*
 * Gives ASM's frame computation a caller-chosen class loader and keeps it from failing when a type
 * cannot be resolved. A loader that is also a BytecodeHierarchy answers common-superclass queries
 * itself; other loaders go through ClassWriter's default lookup. On any failure a FrameClassLoader
 * loader is told what went unresolved, and the answer becomes a guess from the type names.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.ClassWriter;

/**
 * A {@link ClassWriter} whose frame computation resolves reference types against a given class
 * loader, falling back to name heuristics when a type cannot be resolved.
 */
final class SafeClassWriter extends ClassWriter {

	private final ClassLoader loader;

	SafeClassWriter(int flags, ClassLoader loader) {
		super(flags);
		this.loader = loader;
	}

	/**
	 * ClassWriter's default getCommonSuperClass loads types through this method, so overriding it
	 * points that lookup at the given loader.
	 */
	@Override
	protected ClassLoader getClassLoader() {
		return loader;
	}

	/**
	 * Uses the loader's own hierarchy when it has one. When resolution fails, the unresolved type is
	 * reported to a {@link FrameClassLoader}, and the answer widens to {@code Exception},
	 * {@code Throwable} or {@code Object} by the names of the two types.
	 */
	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		// Throwable is caught so that linkage errors raised while loading, not only exceptions,
		// reach the fallback.
		try {
			return loader instanceof BytecodeHierarchy hierarchy
					? hierarchy.commonSuperClass(type1, type2)
					// Delegate to ClassWriter's default implementation (loader-aware via getClassLoader()).
					: super.getCommonSuperClass(type1, type2);
		} catch (Throwable e) {
			if (loader instanceof FrameClassLoader frames) {
				frames.unresolved(e instanceof TypeNotPresentException missing
						? missing.typeName() : type1 + " or " + type2 + " (" + e + ")");
			}
			// Example: "com/x/ParseException" with "java/io/IOException" gives Exception;
			// "com/x/ParseException" with "com/x/WireFault" gives Throwable; a pair where either
			// name lacks such a suffix gives Object.
			if (isLikelyThrowable(type1) && isLikelyThrowable(type2)) {
				return isExceptionOrSubtype(type1) && isExceptionOrSubtype(type2)
						? "java/lang/Exception" : "java/lang/Throwable";
			}
			return "java/lang/Object";
		}
	}

	/** Heuristic: ends with Exception / Error / Throwable / Fault, or is one of the well-known roots. */
	private static boolean isLikelyThrowable(String internalName) {
		String simple = internalName.substring(internalName.lastIndexOf('/') + 1);
		return simple.endsWith("Exception")
				|| simple.endsWith("Error")
				|| simple.endsWith("Throwable")
				|| simple.endsWith("Fault")
				|| internalName.equals("java/lang/Throwable")
				|| internalName.equals("java/lang/Exception")
				|| internalName.equals("java/lang/Error");
	}

	/** Heuristic: is {@code Exception} or is named like one of its subtypes. */
	private static boolean isExceptionOrSubtype(String internalName) {
		return internalName.equals("java/lang/Exception") || internalName.endsWith("Exception");
	}
}
