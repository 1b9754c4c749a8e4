/*
 * Collects every class file from a JAR, a directory tree or a single class file, parses each one
 * and keeps the classes where SingletonFieldAnalyzer finds candidates. collectInputs first sorts
 * the inputs into JARs and loose class files. forEachClass then feeds each class's bytes, with a
 * source label, to the callback in scan. Classes whose bytecode fails to parse are counted in the
 * skippedClasses field instead of stopping the scan.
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
 * Walks a JAR / directory / {@code .class} and runs {@link SingletonFieldAnalyzer} on each class,
 * returning class-grouped <em>framework-singleton holder candidates</em> for catalog triage.
 *
 * <p>A JAR is scanned entry-by-entry, a directory is scanned recursively across its nested JARs
 * and {@code .class} files, and a single loose {@code .class} is analyzed directly. A class is
 * returned only when it has at least one candidate field.
 */
public final class SingletonScanner {

    /**
     * The counter is never reset, so calling scan twice on one instance adds both runs together.
     */
    private int skippedClasses = 0;

    /**
     * Scans a JAR, directory, or {@code .class} file for framework-singleton holder candidates.
     *
     * @param root path to a .jar, a directory of .jars, or a loose .class file
     * @return class-grouped findings, sorted by class name
     */
    public List<ClassFindings> scan(Path root) throws IOException {
        List<ClassFindings> results = new ArrayList<>();
        forEachClass(root, (source, bytes) -> {
            ClassNode cn;
            try {
                cn = new ClassNode();
                // Method bodies are needed for the shape checks; debug info and frames are not.
                new ClassReader(bytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (RuntimeException malformed) {
                skippedClasses++; // unparseable bytecode skipped, not fatal
                return;
            }
            List<Finding> findings = SingletonFieldAnalyzer.analyze(cn);
            if (!findings.isEmpty()) {
                results.add(new ClassFindings(source, cn.name, findings));
            }
        });
        // The sort is stable, so classes with the same name from different jars keep their
        // encounter order.
        results.sort(Comparator.comparing(ClassFindings::className));
        return results;
    }

    /** Classes skipped because their bytecode could not be parsed. */
    public int skippedClasses() {
        return skippedClasses;
    }

    /**
     * Enumerates every {@code .class} under {@code root}, handing each one's source label and raw
     * bytes to {@code consumer}. JARs are read entry-by-entry, loose {@code .class} files directly.
     */
    private static void forEachClass(Path root, ClassConsumer consumer) throws IOException {
        List<Path> jars = new ArrayList<>();
        List<Path> looseClasses = new ArrayList<>();
        collectInputs(root, jars, looseClasses);

        // All JARs are processed before any loose class file, each group in the order
        // collectInputs found it.
        for (Path jar : jars) {
            String jarName = jar.getFileName().toString();
            // JARs nested inside a JAR are not opened; only entries whose names end in .class are
            // read.
            try (InputStream in = Files.newInputStream(jar); JarInputStream jis = new JarInputStream(in)) {
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    if (!entry.getName().endsWith(".class")) {
                        continue;
                    }
                    // readAllBytes on the JarInputStream reads only up to the end of the current
                    // entry.
                    consumer.accept(jarName, jis.readAllBytes());
                }
            }
        }
        for (Path classFile : looseClasses) {
            // Under a directory root the label is the path relative to that root, such as
            // "com/x/Foo.class". For a single file it is just the file name.
            String source = Files.isDirectory(root) ? root.relativize(classFile).toString()
                    : classFile.getFileName().toString();
            consumer.accept(source, Files.readAllBytes(classFile));
        }
    }

    /**
     * Sorts {@code root} into discrete {@code .jar} files and loose {@code .class} files; a
     * directory is walked in sorted order.
     */
    private static void collectInputs(Path root, List<Path> jars, List<Path> looseClasses)
            throws IOException {
        if (Files.isRegularFile(root)) {
            String name = root.getFileName().toString();
            if (name.endsWith(".jar")) {
                jars.add(root);
            } else if (name.endsWith(".class")) {
                looseClasses.add(root);
            } else {
                // A regular file with any other extension is rejected rather than ignored, so the
                // caller sees the error.
                throw new IOException("Not a .jar or .class file: " + root);
            }
            return;
        }
        if (!Files.isDirectory(root)) {
            throw new IOException("Not a JAR, class file, or directory: " + root);
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Sorting the walked paths makes the processing order the same on every run. Files
            // that are neither .jar nor .class are ignored.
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

    @FunctionalInterface
    private interface ClassConsumer {
        void accept(String source, byte[] bytes);
    }
}
