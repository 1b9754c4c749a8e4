/*
 * Finds OSGi service registrations in a JAR, a class file or a directory tree, in two passes. The
 * first pass reads every class file's bytes and its source, and all bytes go into one
 * ClassRegistry. The second pass parses each class again and runs ServiceRegistrationAnalyzer with
 * that registry. Classes with findings are returned sorted by class name, and a running count of
 * unparseable classes is kept on the instance.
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
 * Analyzes classes in JAR files or extracted directories to find OSGi service
 * registrations whose service type is not known to be immutable.
 */
public final class ServiceRegistrationScanner {

    /**
     * This counter accumulates across scans on the same instance and counts only pass-2 parse
     * failures.
     */
    private int skippedClasses = 0;

    public List<ClassFindings> scan(Path root) throws IOException {
        // Pass 1 collects the class bytes so that pass 2 can classify mutability
        // against every class in the input.
        List<byte[]> classes = new ArrayList<>();
        // The two lists stay aligned by index, so sources.get(i) is always the origin of
        // classes.get(i).
        List<String> sources = new ArrayList<>();
        forEachClass(root, (source, bytes) -> { classes.add(bytes); sources.add(source); });

        ClassRegistry registry = new ClassRegistry();
        // Every class goes into the registry before any analysis starts, so the mutability check
        // for a registration can look up classes that come later in the input.
        for (byte[] bytes : classes) registry.add(bytes);

        List<ClassFindings> results = new ArrayList<>();
        for (int i = 0; i < classes.size(); i++) {
            ClassNode cn;
            try {
                cn = new ClassNode();
                // Classes are parsed again here, with debug info and frames skipped because the
                // analyzer needs only instructions and names.
                new ClassReader(classes.get(i)).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (RuntimeException malformed) {
                skippedClasses++;
                continue;
            }
            List<Finding> findings = ServiceRegistrationAnalyzer.analyze(cn, registry);
            if (!findings.isEmpty()) {
                results.add(new ClassFindings(sources.get(i), cn.name, findings));
            }
        }
        // Only the class name is sorted on; the sort is stable, so classes with the same name from
        // different JARs keep their input order.
        results.sort(Comparator.comparing(ClassFindings::className));
        return results;
    }

    /** Class files rejected by ASM across all scans by this instance. */
    public int skippedClasses() { return skippedClasses; }

    @FunctionalInterface
    private interface ClassConsumer {
        void accept(String source, byte[] bytes);
    }

    private static void forEachClass(Path root, ClassConsumer consumer) throws IOException {
        List<Path> jars = new ArrayList<>();
        List<Path> looseClasses = new ArrayList<>();
        collectInputs(root, jars, looseClasses);

        for (Path jar : jars) {
            String jarName = jar.getFileName().toString();
            // Entries are read one after another from the stream, only ".class" entries are passed
            // on, and JARs inside the JAR are not opened.
            try (InputStream in = Files.newInputStream(jar); JarInputStream jis = new JarInputStream(in)) {
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    if (entry.getName().endsWith(".class")) {
                        consumer.accept(jarName, jis.readAllBytes());
                    }
                }
            }
        }
        for (Path classFile : looseClasses) {
            // A loose class is named by its path relative to a directory root, or by its file name
            // when the root is that single file.
            String source = Files.isDirectory(root) ? root.relativize(classFile).toString()
                                                    : classFile.getFileName().toString();
            consumer.accept(source, Files.readAllBytes(classFile));
        }
    }

    private static void collectInputs(Path root, List<Path> jars, List<Path> looseClasses) throws IOException {
        // A single-file root must be a JAR or class file; any other file is an error.
        if (Files.isRegularFile(root)) {
            String name = root.getFileName().toString();
            if (name.endsWith(".jar")) jars.add(root);
            else if (name.endsWith(".class")) looseClasses.add(root);
            else throw new IOException("Not a .jar or .class file: " + root);
            return;
        }
        if (!Files.isDirectory(root)) {
            throw new IOException("Not a JAR, class file, or directory: " + root);
        }
        // The recursive walk is sorted so the input order repeats; other file types are ignored.
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(Files::isRegularFile)
                  .sorted()
                  .forEach(p -> {
                      String name = p.getFileName().toString();
                      if (name.endsWith(".jar")) jars.add(p);
                      else if (name.endsWith(".class")) looseClasses.add(p);
                  });
        }
    }

}
