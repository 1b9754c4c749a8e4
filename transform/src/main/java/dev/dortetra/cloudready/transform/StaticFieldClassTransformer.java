/*
 * Isolates static fields per owning class rather than by slot number. prepare maps each class that
 * has TRANSFORM fields to the names and descriptors of those fields. transform then uses that map
 * to decide between rewriting a class as an owner and rewriting only its accesses to other
 * classes' fields. prepare must run first; until it does, the map is empty and classes that are
 * not already transformed come back unchanged.
 */
package dev.dortetra.cloudready.transform;

import java.util.HashMap;
import java.util.Map;

/**
 * Field-isolation transformer backed by {@link StaticFieldTransformer}.
 *
 * <p>{@link #prepare} records which fields each class isolates. {@code transform} then rewrites a
 * class that owns isolated fields with {@link StaticFieldTransformer#transform}, and routes any
 * other class's accesses to isolated fields through
 * {@link StaticFieldTransformer#rewriteCrossClassAccesses}.
 */
public final class StaticFieldClassTransformer implements FieldIsolationTransformer {

    private final ClassLoader loader;
    private final OverrideConfig overrides;

    /**
     * Which classes own isolated fields, and for each the field names and descriptors. Populated by {@link #prepare}.
     */
    private Map<String, Map<String, String>> isolatedFields = Map.of();

    /**
     * No-arg form for reflective instantiation — uses this class's own classloader and no overrides.
     */
    public StaticFieldClassTransformer() {
        this(StaticFieldClassTransformer.class.getClassLoader(), OverrideConfig.EMPTY);
    }

    public StaticFieldClassTransformer(ClassLoader loader, OverrideConfig overrides) {
        this.loader = loader;
        this.overrides = overrides;
    }

    @Override
    public String name() {
        return "static-field-isolation";
    }

    @Override
    public int isolatedClassCount() {
        // Only owners with at least one TRANSFORM field get an entry, so this counts owning
        // classes.
        return isolatedFields.size();
    }

    @Override
    public int isolatedFieldCount() {
        // Sums the field names recorded for each owner.
        return isolatedFields.values().stream().mapToInt(Map::size).sum();
    }

    @Override
    public void prepare(Map<String, byte[]> classes) {
        var global = new HashMap<String, Map<String, String>>();
        for (var e : classes.entrySet()) {
            byte[] content = e.getValue();
            // A class that is already transformed contributes no fields.
            if (StaticFieldTransformer.isAlreadyTransformed(content)) {
                continue;
            }
            // a skipped class owns no isolated fields
            String dotted = e.getKey().replace('/', '.');
            if (overrides.isClassSkipped(dotted)) {
                continue;
            }
            for (var fi : FieldClassifier.classify(content, overrides)) {
                if (fi.classification() == FieldClassification.TRANSFORM) {
                    // computeIfAbsent creates an owner's map only once its first TRANSFORM field
                    // is found, so the map never holds an empty entry.
                    global.computeIfAbsent(e.getKey(), k -> new HashMap<>())
                            .put(fi.fieldName(), fi.fieldDescriptor());
                }
            }
        }
        this.isolatedFields = global;
    }

    @Override
    public byte[] transform(String internalName, byte[] classBytes) {
        if (StaticFieldTransformer.isAlreadyTransformed(classBytes)) {
            return classBytes;
        }
        var own = isolatedFields.get(internalName);
        // An owner of isolated fields gets the full rewrite, and the whole map is passed along
        // with it.
        if (own != null && !own.isEmpty()) {
            return StaticFieldTransformer.transform(classBytes, loader, isolatedFields);
        }
        // Any other class has only its accesses rewritten, and only when something is isolated at
        // all.
        if (!isolatedFields.isEmpty()) {
            return StaticFieldTransformer.rewriteCrossClassAccesses(classBytes, loader, isolatedFields);
        }
        return classBytes;
    }
}
