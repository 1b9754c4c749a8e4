/*
 * Runs an ordered chain of class transformers over a map from class name to class bytes. A run
 * first gives every transformer one prepare call over the whole input. Then each class's bytes
 * pass through the transformers in list order, each receiving the previous one's output. Finally
 * the class's input bytes and its final bytes go to SerialVersionUids.preserve, and that result is
 * what gets stored.
 */
package dev.dortetra.cloudready.transform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransformPipeline {

    private final List<ClassTransformer> transformers;

    public TransformPipeline(List<ClassTransformer> transformers) {
        // List.copyOf rejects null elements and returns an unmodifiable copy, so later edits to
        // the caller's list cannot change the chain, and transformers() can hand the field out
        // directly.
        this.transformers = List.copyOf(transformers);
    }

    public static TransformPipeline defaults() {
        // Order matters here, because each transformer works on the bytes left by the ones before
        // it.
        return new TransformPipeline(List.of(
                new SlotFieldClassTransformer(),
                new SessionCacheClassTransformer(TransformPipeline.class.getClassLoader()),
                new SystemPropertyClassTransformer(),
                new SessionPropagationClassTransformer(),
                new JobSessionPropagationClassTransformer()));
    }

    /** Runs the run-wide {@link #prepare} phase, then the per-class chain, restoring SUIDs. */
    public Map<String, byte[]> run(Map<String, byte[]> classes) {
        // Prepare has to cover the whole input before any class is transformed, since
        // transformOnly never calls it.
        prepare(classes);
        return transformOnly(classes);
    }

    /** The run-wide prepare phase, each transformer's once across the whole input. */
    public void prepare(Map<String, byte[]> classes) {
        for (ClassTransformer t : transformers) {
            t.prepare(classes);
        }
    }

    /**
     * The per-class chain alone, for callers that stage the input and the run-wide prepare themselves.
     * SUID restoration still applies.
     */
    public Map<String, byte[]> transformOnly(Map<String, byte[]> classes) {
        // LinkedHashMap keeps the output in the input map's iteration order.
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : classes.entrySet()) {
            byte[] bytes = e.getValue();
            for (ClassTransformer t : transformers) {
                // Each step reads the previous step's output, while e.getValue() stays the
                // untouched input for the serialVersionUID step below.
                bytes = t.transform(e.getKey(), bytes);
            }
            // Carry the original class's serialVersionUID over to the transformed bytes.
            out.put(e.getKey(), SerialVersionUids.preserve(e.getValue(), bytes));
        }
        return out;
    }

    public List<ClassTransformer> transformers() {
        return transformers;
    }
}
