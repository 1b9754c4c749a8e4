/*
 * Gives each isolated static field a slot number that is shared across the whole set of classes
 * being prepared, and passes that numbering to StaticFieldSlotTransformer when each class is
 * rewritten. prepare has to run first. It fills slotOf, typeOf, aliasOf, noReplaySlots and
 * foreignKeys, and transform only reads these. Until prepare runs, slotOf is empty and transform
 * returns its input unchanged. Slots are numbered densely, starting with the host's own TRANSFORM
 * fields, then foreign keys, then declaring-class keys reached through inherited accesses. The two
 * count methods report only the host's own slots.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.AnalysisScope;
import dev.dortetra.cloudready.analysis.ClassRegistry;
import dev.dortetra.cloudready.analysis.GlobalStateSignatures;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;

/**
 * Slot-table field isolation as a {@link ClassTransformer}, backed by
 * {@link StaticFieldSlotTransformer}.
 *
 * <p>{@link #prepare} builds the global slot map, adds slots for already-transformed owners
 * outside the given classes, resolves inherited static accesses onto their declaring class's
 * slot, and collects the slots that are not replayed.
 */
public final class SlotFieldClassTransformer implements FieldIsolationTransformer {

    private final ClassLoader loader;
    private final OverrideConfig overrides;

    /// The registry used for classification, or {@code null} to classify against an empty
    /// registry in the open world.
    private final ClassRegistry registry;

    private final AnalysisScope scope;

    /// Record every candidate's verdict in {@link #prepare}, including those of class-skipped classes.
    private boolean trackClassifierVerdicts;

    /// Every candidate's verdict, recorded only when verdict tracking is on.
    private Map<String, FieldInfo> classifierVerdicts = Map.of();

    /**
     * Keys are "Owner.field" with slash-separated internal owner names, which is why prepare
     * converts '/' to '.' before it consults the overrides.
     */
    private Map<String, Integer> slotOf = Map.of();
    /**
     * The field descriptor for each slotted key, whether the key is the host's own, foreign, or
     * alias-registered.
     */
    private Map<String, String> typeOf = Map.of();
    /**
     * Slot numbers, not keys, whose fields are excluded from replay.
     */
    private Set<Integer> noReplaySlots = Set.of();
    /**
     * Slotted keys whose owners lie outside the prepared classes; isolatedClassCount leaves them
     * out.
     */
    private Set<String> foreignKeys = Set.of();

    /// Inherited accesses redirected onto a declaring class's slot (inherited key → foreign key).
    private Map<String, String> aliasOf = Map.of();

    /// Slots this host's own classes declared, before foreign discovery appended any.
    private int ownSlotCount;

    public SlotFieldClassTransformer() {
        this(SlotFieldClassTransformer.class.getClassLoader(), OverrideConfig.EMPTY);
    }

    public SlotFieldClassTransformer(ClassLoader loader) {
        this(loader, OverrideConfig.EMPTY);
    }

    public SlotFieldClassTransformer(ClassLoader loader, OverrideConfig overrides) {
        this(loader, overrides, null, AnalysisScope.OPEN_WORLD);
    }

    /// @param registry the registry used for classification, or {@code null}
    /// @param scope    the analysis scope used with {@code registry}
    public SlotFieldClassTransformer(
            ClassLoader loader,
            OverrideConfig overrides,
            ClassRegistry registry,
            AnalysisScope scope) {
        this.loader = loader;
        this.overrides = overrides;
        this.registry = registry;
        this.scope = scope;
    }

    /**
     * Record every candidate's verdict during {@link #prepare}, including candidates of
     * class-skipped classes, which are still never slotted.
     */
    public SlotFieldClassTransformer trackingClassifierVerdicts() {
        trackClassifierVerdicts = true;
        return this;
    }

    /**
     * The verdicts the last {@link #prepare} recorded for candidates classified as
     * {@code TRANSFORM} or overridden either way, keyed by {@code "Owner.field"}. Empty unless
     * {@linkplain #trackingClassifierVerdicts() tracking} was on.
     */
    public Map<String, FieldInfo> classifierVerdicts() {
        return classifierVerdicts;
    }

    @Override
    public String name() {
        return "static-field-slot";
    }

    /** The slot map ({@code "Owner.field" → slot}). */
    public Map<String, Integer> slots() {
        return slotOf;
    }

    @Override
    public int isolatedFieldCount() {
        // This is the size of the slot map before foreign discovery, so foreign and
        // alias-registered slots are not counted.
        return ownSlotCount;
    }

    @Override
    public int isolatedClassCount() {
        // The owner is the key up to its last dot, and the linked set removes duplicates: "a/B.x"
        // and "a/B.y" count as one class.
        var owners = new LinkedHashSet<String>();
        for (String key : slotOf.keySet())
            if (!foreignKeys.contains(key))
                owners.add(key.substring(0, key.lastIndexOf('.')));
        return owners.size();
    }

    /** The foreign slots discovered in {@link #prepare}. */
    public Set<String> foreignSlots() {
        return foreignKeys;
    }

    @Override
    public void prepare(Map<String, byte[]> classes) {
        var slots = new LinkedHashMap<String, Integer>();
        var types = new HashMap<String, String>();
        var verdicts = new LinkedHashMap<String, FieldInfo>();
        // A single counter means the host's own slots are 0 to n-1 in the order the map iterates,
        // with no gaps.
        int next = 0;
        for (var e : classes.entrySet()) {
            byte[] content = e.getValue();
            // A class that is already slot-transformed gets no new slots here.
            if (StaticFieldSlotTransformer.isAlreadyTransformed(content)) continue;
            // Skipped classes are still classified when verdicts are tracked, but never slotted.
            boolean skipped =
                    overrides.isClassSkipped(e.getKey().replace('/', '.'));
            // Interfaces are never classified. A skipped class is classified only when verdicts
            // are tracked.
            if ((skipped && !trackClassifierVerdicts) || isInterface(content)) continue;
            // With a null registry, classification uses an empty registry and the open world,
            // whatever the scope field holds.
            var classified =
                    registry == null
                            ? FieldClassifier.classify(content, ClassRegistry.empty(), AnalysisScope.OPEN_WORLD)
                            : FieldClassifier.classify(content, registry, scope);
            if (trackClassifierVerdicts) {
                for (var fi : classified) {
                    var qn = fi.qualifiedName();
                    // Verdicts are recorded before overrides are applied, so they show the
                    // classifier's own classification. putIfAbsent keeps the first verdict when a
                    // key repeats.
                    if (fi.classification() == FieldClassification.TRANSFORM
                            || overrides.isOverriddenToShare(qn)
                            || overrides.isOverriddenToTransform(qn)) {
                        verdicts.putIfAbsent(fi.className() + "." + fi.fieldName(), fi);
                    }
                }
            }
            if (skipped) continue;
            for (var fi : FieldClassifier.applyOverrides(classified, overrides)) {
                if (fi.classification() != FieldClassification.TRANSFORM) continue;
                var key = fi.className() + "." + fi.fieldName();
                // A key that repeats keeps its first slot, and next advances only for a new key.
                if (!slots.containsKey(key)) {
                    slots.put(key, next++);
                    types.put(key, fi.fieldDescriptor());
                }
            }
        }
        // ownSlotCount is taken before foreign discovery appends any entries to the same map.
        ownSlotCount = slots.size();
        // Foreign discovery has to come first. This lets an inherited access alias onto a foreign
        // slot that already exists, and both helpers continue numbering from slots.size().
        var foreign = discoverForeignSlots(classes, slots, types);
        aliasOf = discoverInheritedAccesses(classes, slots, types, foreign);
        foreignKeys = foreign;
        this.slotOf = slots;
        this.typeOf = types;
        this.classifierVerdicts = verdicts;

        // A slot is excluded from replay when its field is seeded at STARTUP or when the overrides
        // list it, in dotted form, as having no supplier.
        var noReplay = new HashSet<Integer>();
        for (var e : slots.entrySet()) {
            // STARTUP-seeded fields and fields without a supplier are not replayed
            int dot = e.getKey().lastIndexOf('.');
            // The key is split at its last dot into the owner's internal name and the field name.
            if (GlobalStateSignatures.seedStrategy(e.getKey().substring(0, dot), e.getKey().substring(dot + 1))
                            == GlobalStateSignatures.SeedStrategy.STARTUP
                    || overrides.noSupplierFields().contains(e.getKey().replace('/', '.')))
                noReplay.add(e.getValue());
        }
        this.noReplaySlots = noReplay;
    }

    /**
     * Find static fields accessed on owners outside {@code classes} whose classpath bytes are
     * already slot-transformed, and append a slot for each accessed key on the owner's marker
     * list. Returns the keys added.
     */
    private Set<String> discoverForeignSlots(
            Map<String, byte[]> classes,
            Map<String, Integer> slots,
            Map<String, String> types) {
        // Groups each static get or put on an owner outside the prepared classes by that owner.
        // putIfAbsent keeps the first descriptor seen for each key.
        Map<String, Map<String, String>> foreignAccesses = new LinkedHashMap<>();
        for (var content : classes.values()) {
            var cn = new ClassNode();
            // Only the instructions are needed, so debug information and frames are skipped.
            new ClassReader(content).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (var m : cn.methods)
                for (var insn : m.instructions)
                    if (insn.getOpcode() == Opcodes.GETSTATIC || insn.getOpcode() == Opcodes.PUTSTATIC) {
                        var fi = (FieldInsnNode) insn;
                        if (classes.containsKey(fi.owner)) continue;
                        foreignAccesses
                                .computeIfAbsent(fi.owner, k -> new LinkedHashMap<>())
                                .putIfAbsent(fi.owner + "." + fi.name, fi.desc);
                    }
        }
        var foreign = new LinkedHashSet<String>();
        // Foreign slots are numbered after the host's own slots.
        int next = slots.size();
        for (var e : foreignAccesses.entrySet()) {
            byte[] owner = classBytesOf(e.getKey());
            // Owners the loader cannot find, and owners that are not slot-transformed, get no
            // foreign slots.
            if (owner == null || !StaticFieldSlotTransformer.isAlreadyTransformed(owner)) continue;
            for (String key : StaticFieldSlotTransformer.ownSlottedKeys(owner)) {
                String desc = e.getValue().get(key);
                // A key gets a slot only when the owner slots it and the host actually accesses
                // it. Its descriptor comes from the access site.
                if (desc == null || slots.containsKey(key)) continue;
                slots.put(key, next++);
                types.put(key, desc);
                foreign.add(key);
            }
        }
        return foreign;
    }

    /**
     * Find static accesses whose named owner does not itself declare the field, resolve the class
     * in its hierarchy that does, and alias the access onto that class's slot. A declaring class
     * outside {@code classes} that is slotted on the classpath gets a foreign slot added here.
     */
    private Map<String, String> discoverInheritedAccesses(
            Map<String, byte[]> classes,
            Map<String, Integer> slots,
            Map<String, String> types,
            Set<String> foreign) {
        var aliases = new LinkedHashMap<String, String>();
        // headers caches parsed classes, including null for classes that cannot be found.
        // unresolved remembers keys already found to be unaliasable, so each key is resolved at
        // most once.
        var headers = new HashMap<String, ClassNode>();
        var unresolved = new HashSet<String>();
        int next = slots.size();
        for (var content : classes.values()) {
            var cn = new ClassNode();
            new ClassReader(content).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (var m : cn.methods)
                for (var insn : m.instructions) {
                    if (insn.getOpcode() != Opcodes.GETSTATIC && insn.getOpcode() != Opcodes.PUTSTATIC) {
                        continue;
                    }
                    var fi = (FieldInsnNode) insn;
                    // An owner that starts with '[' is an array descriptor, which has no hierarchy
                    // to walk.
                    if (fi.owner.startsWith("[")) continue;
                    var key = fi.owner + "." + fi.name;
                    if (slots.containsKey(key) || aliases.containsKey(key) || unresolved.contains(key)) {
                        continue;
                    }
                    // javac encodes the qualifier, not the declaring class: resolve it by walking the hierarchy.
                    String declaring = declaringClass(fi.owner, fi.name, classes, headers);
                    var resolved = declaring == null ? null : declaring + "." + fi.name;
                    // A null result means the walk hit a class that cannot be found or ran out of
                    // ancestors. A result equal to the key means the named owner declares the
                    // field itself, so there is nothing to alias.
                    if (resolved == null || resolved.equals(key)) {
                        unresolved.add(key);
                        continue;
                    }
                    // When the declaring key already has a slot, whether own or foreign, the
                    // access is aliased onto it directly.
                    if (!slots.containsKey(resolved)) {
                        var owner = header(declaring, classes, headers);
                        // Only a declaring class outside this host that is already slotted can be aliased.
                        if (classes.containsKey(declaring) || owner == null
                                || !isSlottedHere(owner, resolved)) {
                            unresolved.add(key);
                            continue;
                        }
                        // Register the declaring class's slot host-side.
                        slots.put(resolved, next++);
                        types.put(resolved, fi.desc);
                        foreign.add(resolved);
                    }
                    // For example, code that reads Sub.X where X is declared in Base records
                    // "Sub.X" mapped to "Base.X".
                    aliases.put(key, resolved);
                }
        }
        return aliases;
    }

    /** The first class in {@code owner}'s hierarchy that declares {@code field}, or null. */
    private String declaringClass(
            String owner, String field, Map<String, byte[]> classes, Map<String, ClassNode> headers) {
        // At each class, the walk checks the class's own fields first, then searches its
        // interfaces depth-first, and only then moves to the superclass. A class that cannot be
        // found ends the whole search with null.
        for (String c = owner; c != null; ) {
            var cn = header(c, classes, headers);
            if (cn == null) {
                return null;
            }
            if (declares(cn, field)) {
                return c;
            }
            for (String iface : cn.interfaces) {
                var found = declaringInterface(iface, field, classes, headers);
                if (found != null) {
                    return found;
                }
            }
            // When the current class has no superclass, superName is null and the loop ends.
            c = cn.superName;
        }
        return null;
    }

    private String declaringInterface(
            String iface, String field, Map<String, byte[]> classes, Map<String, ClassNode> headers) {
        // Searches superinterfaces recursively and depth-first, and returns the first interface
        // that declares the field.
        var cn = header(iface, classes, headers);
        if (cn == null) {
            return null;
        }
        if (declares(cn, field)) {
            return iface;
        }
        for (String parent : cn.interfaces) {
            var found = declaringInterface(parent, field, classes, headers);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean declares(ClassNode cn, String field) {
        // a slotted owner's marker list also counts as a declaration
        return cn.fields.stream().anyMatch(f -> f.name.equals(field))
                || isSlottedHere(cn, cn.name + "." + field);
    }

    private static boolean isSlottedHere(ClassNode cn, String key) {
        // A class counts as slot-transformed only if it declares a field named CloudReady_slotted.
        // The key must then appear among that class's own slotted keys.
        boolean transformed = cn.fields.stream().anyMatch(f -> StaticFieldSlotTransformer.MARKER.equals(f.name));
        if (!transformed) return false;
        return StaticFieldSlotTransformer.ownSlottedKeys(cn).contains(key);
    }

    private ClassNode header(
            String internalName, Map<String, byte[]> classes, Map<String, ClassNode> headers) {
        // The containsKey check means cached nulls are returned without trying to load the class
        // again.
        if (headers.containsKey(internalName)) return headers.get(internalName);
        byte[] bytes = classes.get(internalName);
        // Bytes from the prepared classes take precedence over anything the loader can find.
        if (bytes == null) bytes = classBytesOf(internalName);
        ClassNode cn = null;
        if (bytes != null) {
            cn = new ClassNode();
            new ClassReader(bytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
        headers.put(internalName, cn);
        return cn;
    }

    /** A class's bytes from the loader: an already-transformed copy is preferred over the first one read. */
    private byte[] classBytesOf(String internalName) {
        byte[] first = null;
        try {
            // Every copy on the loader's path is read in turn. The first copy that is already
            // transformed is returned straight away; otherwise the first copy read is remembered.
            var copies = loader.getResources(internalName + ".class");
            while (copies.hasMoreElements()) {
                byte[] bytes;
                try (InputStream in = copies.nextElement().openStream()) {
                    bytes = in.readAllBytes();
                }
                if (StaticFieldSlotTransformer.isAlreadyTransformed(bytes)) return bytes;
                if (first == null) first = bytes;
            }
        } catch (IOException e) {
            // An I/O failure partway through the scan returns the first copy read so far, which
            // may be null.
            return first;
        }
        if (first != null) return first;
        // This fallback runs only when getResources produced no copy at all.
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Interfaces are neither slotted nor rewritten. */
    private static boolean isInterface(byte[] classBytes) {
        return (new ClassReader(classBytes).getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    @Override
    public byte[] transform(String internalName, byte[] classBytes) {
        // Classes pass through unchanged when no slots were prepared, when they are interfaces, or
        // when they are already slot-transformed.
        if (slotOf.isEmpty()) return classBytes;
        if (isInterface(classBytes)) return classBytes;
        if (StaticFieldSlotTransformer.isAlreadyTransformed(classBytes)) return classBytes;
        return StaticFieldSlotTransformer.transform(classBytes, loader, slotOf, typeOf, noReplaySlots, aliasOf);
    }
}
