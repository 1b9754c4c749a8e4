/*
 * Runs the field-state analysis and the global-call analysis on one class and returns their
 * findings in a single list. The overloads differ only in what they default: bytes are parsed into
 * a tree first, a missing registry becomes a registry of just this class or an empty one, and a
 * missing scope becomes open world.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * Facade over the session-interference analyses: combines the field-state findings of
 * {@link FieldStateAnalyzer} with the global-call findings of {@link GlobalCallAnalyzer}.
 */
public final class SessionInterferenceAnalyzer {

    private SessionInterferenceAnalyzer() {
    }

    public static List<Finding> analyze(byte[] classBytes) {
        // The registry is built from this one class alone, so the field analysis cannot see writes
        // made from any other class.
        return analyze(classBytes, ClassRegistry.of(List.of(classBytes)));
    }

    public static List<Finding> analyze(byte[] classBytes, ClassRegistry registry) {
        return analyze(classBytes, registry, AnalysisScope.OPEN_WORLD);
    }

    public static List<Finding> analyze(byte[] classBytes, ClassRegistry registry,
                                        AnalysisScope scope) {
        ClassNode cn = new ClassNode();
        // SKIP_DEBUG drops line numbers and local-variable names, but method bodies and stack-map
        // frames are kept for the analyzers.
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG);
        return analyze(cn, registry, scope);
    }

    public static List<Finding> analyze(ClassNode cn) {
        // An empty registry gives the field analysis no class information at all, not even this
        // class's own entry.
        return analyze(cn, ClassRegistry.empty(), AnalysisScope.OPEN_WORLD);
    }

    public static List<Finding> analyze(ClassNode cn, ClassRegistry registry) {
        return analyze(cn, registry, AnalysisScope.OPEN_WORLD);
    }

    public static List<Finding> analyze(ClassNode cn, ClassRegistry registry, AnalysisScope scope) {
        // Field findings come first, then global-call findings, and the two lists are concatenated
        // with no deduplication.
        List<Finding> findings = new ArrayList<>();
        findings.addAll(FieldStateAnalyzer.analyze(cn, registry, scope));
        findings.addAll(GlobalCallAnalyzer.analyze(cn));
        return findings;
    }
}
