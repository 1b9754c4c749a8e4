/*
 * Installs, as a Java agent, a rewrite of java.lang.Runtime so that exits pass through a gate
 * class. install writes the gate class into a temporary jar added to the bootstrap search path and
 * loads the patch method. It attaches a retransforming transformer only while Runtime is
 * retransformed, checks the outcome the transformer recorded, then calls arm on the
 * bootstrap-loaded gate. The synchronized install and the installed flag make a repeated call from
 * premain or agentmain return at once after a success. Any failure is printed on stderr and
 * swallowed.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Java agent that retransforms {@code java.lang.Runtime} with {@code RuntimeExitPatch} so that
 * an exit can be routed through the bootstrap-loaded {@code ExitGate}, which is armed once the
 * patch is in place.
 *
 * <p>If anything fails, the agent reports it on {@code stderr} and the JVM keeps its default
 * exit behaviour.
 */
public final class ExitAgent {

	public static final String GATE_CLASS = "dev.dortetra.cloudready.exitgate.ExitGate";
	/**
	 * The internal form with slashes, used below as the entry path inside the gate jar.
	 */
	private static final String GATE_INTERNAL = GATE_CLASS.replace('.', '/');

	/**
	 * Loaded reflectively in patcher, from the nested jar or from this class's loader.
	 */
	private static final String PATCH_CLASS = "dev.dortetra.cloudready.runtime.RuntimeExitPatch";
	static final String PATCH_JAR = "META-INF/cloudready-agent/patch.jar";

	/**
	 * Class names reach transform in internal form, so the match uses slashes.
	 */
	private static final String RUNTIME_INTERNAL = "java/lang/Runtime";

	/** {@code true} once an install completed and the gate is armed. */
	private static boolean installed;

	private ExitAgent() {}

	/** Agent entry point at JVM startup. */
	public static void premain(final String args, final Instrumentation inst) {
		install(inst);
	}

	/** Late attach, for a launcher that instruments a running JVM. */
	public static void agentmain(final String args, final Instrumentation inst) {
		install(inst);
	}

	/**
	 * Synchronized because the installed flag is a plain field, read and written only under this
	 * lock.
	 */
	private static synchronized void install(final Instrumentation inst) {
		if (installed) {
			return;
		}
		try {
			// This must precede the retransformation, so the gate class is reachable from the
			// bootstrap loader before any patched Runtime code runs.
			inst.appendToBootstrapClassLoaderSearch(gateJar());
			// The patched `Runtime` calls `ExitGate`, which must resolve from the bootstrap
			// loader. `appendToBootstrapClassLoaderSearch` puts the jar there.
			final RuntimeExitTransformer transformer = new RuntimeExitTransformer(patcher());
			// The second argument marks the transformer as retransform-capable; without it,
			// retransformClasses would not pass Runtime's bytes to it.
			inst.addTransformer(transformer, true);
			try {
				// Calls transform with Runtime's current class bytes and installs whatever it
				// returns.
				inst.retransformClasses(Runtime.class);
			} finally {
				// Leave no transformer attached to every subsequent class the JVM defines.
				inst.removeTransformer(transformer);
			}
			// A failure recorded inside transform is rethrown here so the catch below reports it.
			if (transformer.failure != null) {
				throw transformer.failure;
			}
			if (!transformer.patched) {
				// retransformClasses returned without the transformer ever patching Runtime.
				throw new IllegalStateException("java.lang.Runtime was not retransformed");
			}
			// Arm the gate as loaded by the bootstrap loader, the one the patched Runtime uses.
			Class.forName(GATE_CLASS, true, null).getMethod("arm").invoke(null);
			// Only after the gate is armed, so a failed install can be attempted again.
			installed = true;
		} catch (Throwable t) {
			// `stderr`, because logging may not be set up this early.
			System.err.println("Cloud Ready: exit agent not installed, a System.exit on a session thread will end the JVM: " + t);
		}
	}

	/**
	 * Copies the gate's class file from this class's loader into a new temporary jar as its only
	 * entry, deleted when the JVM exits.
	 */
	private static JarFile gateJar() throws IOException {
		final String entry = GATE_INTERNAL + ".class";
		final Path jar = Files.createTempFile("cloudready-exit-gate", ".jar");
		jar.toFile().deleteOnExit();
		try (InputStream in = ExitAgent.class.getClassLoader().getResourceAsStream(entry);
			 OutputStream out = Files.newOutputStream(jar);
			 JarOutputStream jos = new JarOutputStream(out)) {
			// The streams are still closed by the try; the empty temporary file remains until
			// exit.
			if (in == null) {
				throw new IOException(entry + " not found next to " + ExitAgent.class.getName());
			}
			jos.putNextEntry(new JarEntry(entry));
			in.transferTo(jos);
			jos.closeEntry();
		}
		// Reopened only after the writer is closed, because closing the JarOutputStream is what
		// completes the jar.
		return new JarFile(jar.toFile());
	}

	/**
	 * Returns {@code RuntimeExitPatch#patch(byte[])}. When the patch ships as a nested jar, that
	 * jar is copied to a temporary file and loaded through its own {@link URLClassLoader};
	 * otherwise the class is loaded from this class's own loader.
	 */
	private static Method patcher() throws IOException, ReflectiveOperationException {
		final ClassLoader own = ExitAgent.class.getClassLoader();
		final URL nested = own.getResource(PATCH_JAR);
		final ClassLoader loader;
		if (nested == null) {
			// Without the nested copy, the class is looked up next to this one.
			loader = own;
		} else {
			final Path jar = Files.createTempFile("cloudready-exit-patch", ".jar");
			jar.toFile().deleteOnExit();
			try (InputStream in = nested.openStream()) {
				Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
			}
			// Parented to the platform loader, so classes from the agent's own loader are not
			// visible to the patch class; it sees only the platform classes and its own jar.
			loader = new URLClassLoader(
				"cloudready-exit-patch",
				new URL[] {jar.toUri().toURL()},
				// Parented to the platform loader, not to this class's loader.
				ClassLoader.getPlatformClassLoader());
		}
		// getMethod finds only public methods, and transform invokes it with a null receiver, so
		// patch must be public and static.
		return loader.loadClass(PATCH_CLASS).getMethod("patch", byte[].class);
	}

	/**
	 * Patches ONLY {@code java.lang.Runtime} through the patch method and records whether the
	 * patch ran or failed.
	 */
	private static final class RuntimeExitTransformer implements ClassFileTransformer {

		/**
		 * The reflective RuntimeExitPatch.patch method.
		 */
		private final Method patch;
		/**
		 * Volatile so that outcomes written during transform are visible to install when it reads
		 * them afterwards.
		 */
		volatile Throwable failure;
		volatile boolean patched;

		RuntimeExitTransformer(final Method patch) {
			this.patch = patch;
		}

		@Override
		public byte[] transform(
			final Module module,
			final ClassLoader loader,
			final String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain domain,
			final byte[] classfile
		) {
			// Every other class is left unchanged by returning null.
			if (!RUNTIME_INTERNAL.equals(className)) {
				return null;
			}
			try {
				// The cast to Object makes the array a single argument, instead of being spread as
				// the varargs array of invoke.
				final byte[] result = (byte[]) patch.invoke(null, (Object) classfile);
				patched = true;
				return result;
			} catch (InvocationTargetException e) {
				// Returning null keeps the original class definition; install reports the failure.
				failure = e.getCause();
				return null;
			} catch (Throwable t) {
				// Covers failures of the call itself, such as IllegalAccessException, or a
				// ClassCastException when patch returns something other than byte[].
				failure = t;
				return null;
			}
		}
	}
}
