/*
 * Checks classes by replaying each one through ASM's CheckClassAdapter into a ClassWriter and
 * turning any exception into an invalid result. verifyJar streams a jar's .class entries into
 * verifyClass, and failures keeps only the invalid results, in input order.
 */
package dev.dortetra.cloudready.transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Structural verification of transformed classes.
 */
public final class TransformVerifier {

    /**
     * error holds the exception message and is null for valid classes.
     */
    public record VerifyResult(String className, boolean valid, String error) {}

    /** Verifies a transformed jar file. Returns a list of verification results. */
    public static List<VerifyResult> verifyJar(File jarFile) throws IOException {
        List<VerifyResult> results = new ArrayList<>();

        try (FileInputStream in = new FileInputStream(jarFile); JarInputStream jis = new JarInputStream(in)) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (entry.getName().endsWith(".class")) {
                    byte[] classBytes = jis.readAllBytes();
                    // For example "com/acme/Foo.class" becomes "com.acme.Foo".
                    String className = entry.getName().substring(0, entry.getName().length() - ".class".length())
                            .replace('/', '.');
                    results.add(verifyClass(className, classBytes));
                }
            }
        }

        return results;
    }

    /** Verifies a single class's bytecode. */
    public static VerifyResult verifyClass(String className, byte[] classBytes) {
        try {
            ClassReader reader = new ClassReader(classBytes);

            // Flags 0 mean nothing is recomputed, so the class's own max stack and locals are what
            // the data-flow check sees.
            ClassWriter cw = new ClassWriter(0);
            // The true flag adds basic data-flow checks on each method on top of the structural
            // checks.
            CheckClassAdapter checker = new CheckClassAdapter(cw, true);

            // Debug attributes are skipped and not checked; stack map frames are still read.
            reader.accept(checker, ClassReader.SKIP_DEBUG);

            return new VerifyResult(className, true, null);
        } catch (Exception e) {
            return new VerifyResult(className, false, e.getMessage());
        }
    }

    /** Filters results to only failures. */
    public static List<VerifyResult> failures(List<VerifyResult> results) {
        return results.stream().filter(r -> !r.valid()).toList();
    }
}
