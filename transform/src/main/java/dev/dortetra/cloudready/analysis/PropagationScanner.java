/*
 * Walks a JAR, a class file or a directory tree and reads every class file it finds with ASM. Each
 * parsed class is passed to PropagationShapeAnalyzer, and classes with at least one finding are
 * returned, tagged with the JAR file name or relative path they came from. The instance keeps
 * running counts of classes attempted and rejected, and a list of JAR names, across every call to
 * scan. Callers read these with the accessors after scanning, and PropagationCoverage.of takes the
 * JAR list's size.
 */
package dev.dortetra.cloudready.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * Runs {@link PropagationShapeAnalyzer} across JAR files or extracted directories.
 *
 * <p>Class files that ASM cannot read are counted rather than silently shrinking the set, and
 * every JAR scanned appears in {@link #scannedJars()} whether or not it had findings.
 */
public final class PropagationScanner {

    /**
     * These counters and the JAR list are never reset, so a second scan on the same instance adds
     * to the first.
     */
    private int skippedClasses = 0;
    private int scannedClasses = 0;
    private final List<String> scannedJars = new ArrayList<>();

    /**
     * Scan JAR files or extracted directories for propagation shapes.
     * Results are sorted by (jar, class) for stable output; classes with no findings are omitted.
     */
    public List<ClassFindings> scan(Path root) throws IOException {
        List<ClassFindings> results = new ArrayList<>();

        // The callback updates the instance counters and the local results list while forEachClass
        // walks the input.
        forEachClass(root, (source, bytes) -> {
            scannedClasses++;
            ClassNode cn = new ClassNode();
            try {
                // Debug info and stack frames are skipped because the analysis reads only
                // instructions, fields and names.
                new ClassReader(bytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (RuntimeException malformed) {
                // Unreadable class files are counted, not reported as findings.
                skippedClasses++;
                return;
            }
            List<Finding> findings = PropagationShapeAnalyzer.analyze(cn);
            if (!findings.isEmpty()) {
                // The source is the JAR file name for JAR entries, which PropagationCoverage later
                // groups on and parses into a bundle id.
                results.add(new ClassFindings(source, cn.name, findings));
            }
        });

        // The sort is by source first, then by internal class name, so output is stable no matter
        // how the filesystem or JAR orders entries.
        results.sort(Comparator.comparing(ClassFindings::jar).thenComparing(ClassFindings::className));
        return results;
    }

    /** Class files rejected by ASM across all scans by this instance. */
    public int skippedClasses() {
        return skippedClasses;
    }

    /** Class files attempted across all scans by this instance, parseable or not. */
    public int scannedClasses() {
        return scannedClasses;
    }

    /** File names of the JARs read across all scans by this instance, in scan order. */
    public List<String> scannedJars() {
        // A copy is returned so that callers cannot change the instance's list.
        return List.copyOf(scannedJars);
    }

    @FunctionalInterface
    private interface ClassConsumer {
        void accept(String source, byte[] bytes);
    }

    private void forEachClass(Path root, ClassConsumer consumer) throws IOException {
        List<Path> jars = new ArrayList<>();
        List<Path> looseClasses = new ArrayList<>();

        collectInputs(root, jars, looseClasses);

        // All JARs are read before any loose class file; a JAR's name is recorded before its
        // entries are opened.
        for (Path jar : jars) {
            String jarName = jar.getFileName().toString();
            scannedJars.add(jarName);
            try (InputStream in = Files.newInputStream(jar); JarInputStream jis = new JarInputStream(in)) {
                JarEntry entry;
                // Entries are read in stream order, and readAllBytes reads only up to the end of
                // the current entry; an entry ending in ".jar" is not opened.
                while ((entry = jis.getNextJarEntry()) != null) {
                    if (entry.getName().endsWith(".class")) {
                        consumer.accept(jarName, jis.readAllBytes());
                    }
                }
            }
        }

        for (Path classFile : looseClasses) {
            // When the root is a directory, a loose class is named by its path relative to the
            // root; when the root is a single class file it is named by its file name.
            String source = Files.isDirectory(root) ? root.relativize(classFile).toString()
                                                    : classFile.getFileName().toString();
            consumer.accept(source, Files.readAllBytes(classFile));
        }
    }

    private static void collectInputs(Path root, List<Path> jars, List<Path> looseClasses) throws IOException {
        // A single-file root must end in ".jar" or ".class"; anything else is an error rather than
        // an empty result.
        if (Files.isRegularFile(root)) {
            String name = root.getFileName().toString();
            if (name.endsWith(".jar")) {
                jars.add(root);
            } else if (name.endsWith(".class")) {
                looseClasses.add(root);
            } else {
                throw new IOException("Not a .jar or .class file: " + root);
            }
            return;
        }
        if (!Files.isDirectory(root)) {
            throw new IOException("Not a JAR, class file, or directory: " + root);
        }
        // The walk is recursive and its paths are sorted so the JAR and class order repeats; files
        // of other types are ignored silently.
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(Files::isRegularFile)
                  .sorted()
                  .forEach(p -> {
                      String name = p.getFileName().toString();
                      if (name.endsWith(".jar")) {
                          jars.add(p);
                      } else if (name.endsWith(".class")) {
                          looseClasses.add(p);
                      }
                  });
        }
    }
}
