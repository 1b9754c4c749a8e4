/*
 * Turns FieldStateAnalyzer findings for one class into FieldInfo records. Each interference
 * verdict is mapped to a classification, and the field's final flag is taken from the class bytes.
 * Overrides from OverrideConfig can then replace classifications. The byte-only overloads analyze
 * with an empty registry and the open-world scope, and the one-argument overload applies no
 * overrides.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.AnalysisScope;
import dev.dortetra.cloudready.analysis.ClassRegistry;
import dev.dortetra.cloudready.analysis.FieldStateAnalyzer;
import dev.dortetra.cloudready.analysis.Finding;
import dev.dortetra.cloudready.analysis.SessionInterference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * Classifies the fields reported by {@link FieldStateAnalyzer} into one of three categories:
 * <ul>
 *   <li><b>SHARE</b> — the analyzer found the field safe to share</li>
 *   <li><b>TRANSFORM</b> — the field must be isolated per session</li>
 *   <li><b>FLAG</b> — the field needs review</li>
 * </ul>
 *
 * <p>Overrides can force a field to SHARE or TRANSFORM.
 */
public final class FieldClassifier {

    private FieldClassifier() {}

    public static List<FieldInfo> classify(byte[] classBytes) {
        return classify(classBytes, OverrideConfig.EMPTY);
    }

    public static List<FieldInfo> classify(byte[] classBytes, OverrideConfig overrides) {
        return applyOverrides(classify(classBytes, ClassRegistry.empty(), AnalysisScope.OPEN_WORLD), overrides);
    }

    public static List<FieldInfo> classify(
            byte[] classBytes, ClassRegistry registry, AnalysisScope scope) {
        ClassNode cn = new ClassNode();
        // Debug data plays no part in field access flags or the analysis.
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG);
        Map<String, Boolean> finalByField = new HashMap<>();
        // Keys are field names only. A finding whose location names no declared field is reported
        // as non-final through the getOrDefault below.
        for (FieldNode f : cn.fields) finalByField.put(f.name, (f.access & Opcodes.ACC_FINAL) != 0);
        List<FieldInfo> result = new ArrayList<>();
        for (Finding f : FieldStateAnalyzer.analyze(cn, registry, scope)) {
            result.add(new FieldInfo(f.className(), f.location(), f.descriptor(),
                    finalByField.getOrDefault(f.location(), false), map(f.interference()), f.detail()));
        }
        return result;
    }

    public static List<FieldInfo> applyOverrides(
            List<FieldInfo> classified, OverrideConfig overrides) {
        // When there is nothing to override, the same list instance is returned, not a copy.
        if (overrides == OverrideConfig.EMPTY
                || (overrides.shareFields().isEmpty()
                        && overrides.transformFields().isEmpty())) {
            return classified;
        }
        // Otherwise a new list is built in the same order, with the same size as the input.
        List<FieldInfo> result = new ArrayList<>(classified.size());
        for (FieldInfo f : classified) {
            String qn = f.qualifiedName();
            // Share is checked before transform, so a field listed in both override sets ends up
            // SHARE.
            if (overrides.isOverriddenToShare(qn)) {
                result.add(forced(f, FieldClassification.SHARE));
            } else if (overrides.isOverriddenToTransform(qn)) {
                result.add(forced(f, FieldClassification.TRANSFORM));
            } else {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * All identifying data is kept, but the analyzer's reason is replaced, for example with
     * "Override: forced TRANSFORM".
     */
    private static FieldInfo forced(FieldInfo f, FieldClassification c) {
        return new FieldInfo(
                f.className(), f.fieldName(), f.fieldDescriptor(), f.isFinal(), c,
                "Override: forced " + c);
    }

    private static FieldClassification map(SessionInterference interference) {
        return switch (interference) {
            case ISOLATE -> FieldClassification.TRANSFORM;
            case SAFE -> FieldClassification.SHARE;
            case REVIEW -> FieldClassification.FLAG;
        };
    }

}
