/*
 * Walks a root path for .jar and .class files and reads every class in two passes. The first pass
 * adds all class bytes to a ClassRegistry; the second analyzes each class against that completed
 * registry and tallies results in an Accumulator. The registry must be full before analysis,
 * because a verdict can depend on classes read later. Both passes iterate the same sorted input
 * lists, so they see classes in the same order. Classes that fail to parse in the second pass are
 * dropped and counted in skippedClasses, which keeps growing across scan calls on one instance.
 */
package dev.dortetra.cloudready.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;

/**
 * Scans a JAR, a class file, or a directory of them and reports classes whose static state or
 * global-state access could cross-contaminate between sessions in a multi-session runtime.
 *
 * <p>A class is flagged when at least one of its findings is not {@link SessionInterference#SAFE}.
 * Inspects bytecode only — never loads, verifies, or executes any class.
 */
public final class JarInterferenceScanner {

	private final AnalysisScope scope;
	private final boolean isolateOnDoubt;
	/** Classes skipped because they could not be parsed. */
	private int skippedClasses = 0;

	/**
	 * Defaults to OPEN_WORLD without isolate-on-doubt.
	 */
	public JarInterferenceScanner() {
		this(AnalysisScope.OPEN_WORLD, false);
	}

	public JarInterferenceScanner(AnalysisScope scope) {
		this(scope, false);
	}

	public JarInterferenceScanner(AnalysisScope scope, boolean isolateOnDoubt) {
		this.scope = scope;
		this.isolateOnDoubt = isolateOnDoubt;
	}

	public InterferenceReport scan(Path root) throws IOException {
		List<Path> jars = new ArrayList<>();
		List<Path> looseClasses = new ArrayList<>();
		collectInputs(root, jars, looseClasses);

		// Phase 1: register the entire closure, so every declaration is present before any class is analyzed.
		ClassRegistry registry = new ClassRegistry();
		// Each file is read twice rather than held in memory between passes.
		forEachClass(jars, looseClasses, root, (source, bytes) -> registry.add(bytes));

		// Phase 2: analyze each class exactly once, against the completed closure.
		Accumulator acc = new Accumulator();
		forEachClass(jars, looseClasses, root, (source, bytes) -> analyze(bytes, source, registry, acc));

		// isolateOnDoubt folds REVIEW counts into ISOLATE.
		int isolate = isolateOnDoubt ? acc.isolate + acc.review : acc.isolate;
		int review = isolateOnDoubt ? 0 : acc.review;
		// scannedJars counts JAR files only; loose class files are not included.
		return new InterferenceReport(jars.size(), scope, isolateOnDoubt, registry.reflectiveWriterCount(), acc.flagged,
				new InterferenceReport.Summary(acc.scanned, acc.fields, acc.safe, isolate, review, acc.calls));
	}

	/** Classes skipped so far by this scanner because they could not be parsed. */
	public int skippedClasses() {
		return skippedClasses;
	}

	private void analyze(byte[] bytes, String source, ClassRegistry registry, Accumulator acc) {
		final String className;
		final List<Finding> findings;
		try {
			// A RuntimeException from reading the name or from analysis skips the class before the
			// accumulator sees it.
			className = new ClassReader(bytes).getClassName();
			findings = SessionInterferenceAnalyzer.analyze(bytes, registry, scope);
		} catch (RuntimeException malformed) {
			// A malformed or unparseable class is neither flagged nor counted as scanned.
			skippedClasses++;
			return;
		}
		acc.add(source, className, findings);
	}

	/** Streams every class of the closure through {@code consumer}, in a deterministic order. */
	private void forEachClass(List<Path> jars, List<Path> looseClasses, Path root, ClassConsumer consumer)
			throws IOException {
		for (Path jar : jars) {
			// Classes from a JAR are labeled with the JAR's file name only, not its path.
			String jarName = jar.getFileName().toString();
			try (InputStream in = Files.newInputStream(jar); JarInputStream jis = new JarInputStream(in)) {
				JarEntry entry;
				while ((entry = jis.getNextJarEntry()) != null) {
					// Entries not ending in .class, such as resources or nested JARs, are skipped.
					if (!entry.getName().endsWith(".class")) {
						continue;
					}
					consumer.accept(jarName, jis.readAllBytes());
				}
			}
		}
		for (Path classFile : looseClasses) {
			// Loose classes are labeled by their path relative to a directory root, or by file
			// name when the root is the class file itself.
			String source = Files.isDirectory(root)
					? root.relativize(classFile).toString()
					: classFile.getFileName().toString();
			consumer.accept(source, Files.readAllBytes(classFile));
		}
	}

	private static void collectInputs(Path root, List<Path> jars, List<Path> looseClasses) throws IOException {
		if (Files.isRegularFile(root)) {
			if (root.getFileName().toString().endsWith(".jar")) {
				jars.add(root);
			} else if (root.getFileName().toString().endsWith(".class")) {
				looseClasses.add(root);
			} else {
				throw new IOException("Not a .jar or .class file: " + root);
			}
			return;
		}
		if (!Files.isDirectory(root)) {
			throw new IOException("Not a JAR, class file, or directory: " + root);
		}
		try (Stream<Path> stream = Files.walk(root)) {
			// Sorting fixes the order. Other file types inside a directory are ignored, whereas a
			// single-file root must be a .jar or a .class file.
			stream.filter(Files::isRegularFile).sorted().forEach(p -> {
				String name = p.getFileName().toString();
				if (name.endsWith(".jar")) {
					jars.add(p);
				} else if (name.endsWith(".class")) {
					looseClasses.add(p);
				}
			});
		}
	}

	/** Visits one class at a time so a whole dependency closure never has to sit in memory. */
	@FunctionalInterface
	private interface ClassConsumer {
		void accept(String source, byte[] bytes);
	}

	/** Counters plus the flagged-class list, accumulated across the whole scan. */
	private static final class Accumulator {
		final List<ClassFindings> flagged = new ArrayList<>();
		int scanned;
		int fields;
		int safe;
		int isolate;
		int review;
		int calls;

		void add(String source, String className, List<Finding> findings) {
			scanned++;
			boolean hasFlag = false;
			for (Finding f : findings) {
				// Field findings are counted by verdict; call findings are counted only when they
				// are not SAFE.
				if (f.kind() == Finding.Kind.STATIC_FIELD) {
					fields++;
					switch (f.interference()) {
						case SAFE -> safe++;
						case ISOLATE -> isolate++;
						case REVIEW -> review++;
						default -> { }
					}
				} else if (f.interference() != SessionInterference.SAFE) {
					calls++;
				}
				if (f.interference() != SessionInterference.SAFE) {
					hasFlag = true;
				}
			}
			// A flagged class keeps all its findings, including the SAFE ones.
			if (hasFlag) {
				flagged.add(new ClassFindings(source, className, findings));
			}
		}
	}
}
