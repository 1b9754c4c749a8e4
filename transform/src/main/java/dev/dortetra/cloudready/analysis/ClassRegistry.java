/*
 * Builds an in-memory index of parsed class files and answers questions about type hierarchy and
 * field writes. Each class passes through parse and then index, which records its model, reverse
 * hierarchy edges, field-write facts, injected fields and reflective-write sites into the shared
 * maps below. Classes from the JDK namespaces are indexed lazily by get, which reads their bytes
 * from the running runtime. These on-demand classes add models, field-write facts and injected
 * fields, but no hierarchy edges, array or collection indexes, reflective writers or static-final
 * fields. Query methods only read these maps, so their answers reflect whatever has been added or
 * looked up so far.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Lazy class registry.
 *
 * <p>Scanned classes are indexed when {@link #add}ed; a class in a JDK namespace that is not scanned is
 * indexed on demand from the running JDK when it is first looked up via {@link #get}. The registry answers
 * graph queries (superclass / interfaces / {@code Serializable}, subtypes, static writes, post-construction
 * writes, observed assignment types, reflective writers) plus the per-array write index supplied by
 * {@link ArrayWriteIndexer}.
 */
public final class ClassRegistry {
    /**
     * Field annotation descriptors checked against both runtime-visible and runtime-invisible
     * annotations; a match on either list marks the field as injected.
     */
    private static final Set<String> INJECT_ANNOTATIONS = Set.of(
            "Ljavax/inject/Inject;", "Ljakarta/inject/Inject;", "Lcom/google/inject/Inject;",
            "Lorg/eclipse/e4/core/di/annotations/Inject;", "Lorg/springframework/beans/factory/annotation/Autowired;");
    /** JDK namespaces gating on-demand indexing. */
    private static final List<String> JDK_PREFIXES = List.of(
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/w3c/", "org/xml/", "org/ietf/");

    /**
     * Holds both added and on-demand classes; adding a class with an already-known internal name
     * replaces its model.
     */
    private final Map<String, ClassModel> models = new HashMap<>();
    /** Classes indexed on demand from the JDK rather than added. */
    private final Set<String> externalNames = new HashSet<>();
    /**
     * Names already attempted by get, including non-JDK names and failed loads, so each missing
     * name is loaded at most once.
     */
    private final Set<String> triedExternal = new HashSet<>();
    /**
     * Reverse type-hierarchy edges of scanned classes: direct subtypes keyed by superclass / superinterface.
     * {@link #subtypesOf} walks this transitively.
     */
    private final Map<String, Set<String>> directChildren = new HashMap<>();
    /** Instance fields ({@code Owner.field}) written outside a constructor or static initializer. */
    private final Set<String> writtenAfterConstruction = new HashSet<>();
    /** Static-field writers: {@code Owner.field} -> the set of classes that {@code putstatic} it. */
    private final Map<String, Set<String>> staticWriters = new HashMap<>();
    /** Per-array mutation index: {@code Owner.field} -> the first recorded mutating site. */
    private final Map<String, String> arrayMutationSites = new HashMap<>();
    /** Array fields ({@code Owner.field}) that escape un-snapshotted. */
    private final Set<String> escapedArrays = new HashSet<>();
    /** Opaque collection mutators: {@code Owner.field} -> the classified mutator call. */
    private final Map<String, String> impureCollectionInserts = new HashMap<>();
    /** Element-provenance deps: {@code Owner.field} -> the field keys the inserted element depends on. */
    private final Map<String, Set<String>> collectionInsertDeps = new HashMap<>();
    /** Static+final field nodes keyed {@code Owner.field}. */
    private final Map<String, FieldNode> staticFinalFields = new HashMap<>();
    /** Fields ({@code Owner.field}) carrying an injection annotation, so a framework writes them. */
    private final Set<String> injectedFields = new HashSet<>();
    /** Classes that mutate fields reflectively, so per-field writes are not statically provable. */
    private final Set<String> reflectiveWriters = new HashSet<>();
    /** Observed-assignment index keyed {@code owner.field}: any write seen, indeterminate writes, exact types. */
    private final Set<String> assignedAny = new HashSet<>();
    /**
     * Keys where at least one write could not be tied to an exact type.
     */
    private final Set<String> assignedIndeterminate = new HashSet<>();
    /**
     * Exact runtime types seen stored into each key, taken from constructor calls and string
     * constants.
     */
    private final Map<String, Set<String>> assignedExactTypes = new HashMap<>();

    /** Observed-assignment facts for one field. {@code indeterminate} means some stored value could not be
     *  pinned to an exact type (a parameter, field load, call result, or a value merged across a label). */
    public record AssignmentInfo(Set<String> exactTypes, boolean indeterminate) {}

    /**
     * Null or malformed bytes make parse return null, so the class is silently skipped.
     */
    public void add(byte[] classBytes) {
        ClassNode cn = parse(classBytes);
        if (cn != null) index(cn, false);
    }

    /**
     * Indexing order matters only for arrayMutationSites, whose merge rule depends on which class
     * arrives first.
     */
    private void index(ClassNode cn, boolean external) {
        List<ClassModel.FieldModel> fields = new ArrayList<>();
        for (FieldNode f : cn.fields) {
            // Only instance fields go into the model, but every field, static or not, is still
            // checked for injection annotations.
            if ((f.access & Opcodes.ACC_STATIC) == 0) {
                fields.add(new ClassModel.FieldModel(f.name, f.desc, f.access));
            }
            if (isInjectAnnotated(f)) injectedFields.add(cn.name + "." + f.name);
        }
        models.put(cn.name, new ClassModel(cn.name, cn.access, cn.superName,
                cn.interfaces == null ? List.of() : cn.interfaces, fields));
        // On-demand classes add no hierarchy edges, so subtypesOf reports scanned subtypes only.
        if (external) {
            externalNames.add(cn.name);
        } else {
            if (cn.superName != null) directChildren.computeIfAbsent(cn.superName, k -> new HashSet<>()).add(cn.name);
            for (String itf : cn.interfaces) directChildren.computeIfAbsent(itf, k -> new HashSet<>()).add(cn.name);
        }
        for (MethodNode m : cn.methods) {
            // Methods without an instruction list contribute nothing.
            if (m.instructions == null) continue;
            boolean clinit = "<clinit>".equals(m.name);
            // A static initializer also counts as construction, so a putfield inside it is not a
            // post-construction write.
            boolean ctor = clinit || "<init>".equals(m.name);
            for (var it = m.instructions.iterator(); it.hasNext();) {
                var insn = it.next();
                if (insn instanceof FieldInsnNode fi) {
                    // A putfield in a method such as setName() marks Owner.name; the same putfield
                    // in <init> is ignored here.
                    if (fi.getOpcode() == Opcodes.PUTFIELD && !ctor) {
                        writtenAfterConstruction.add(fi.owner + "." + fi.name);
                    } else if (fi.getOpcode() == Opcodes.PUTSTATIC) {
                        // A class initializing its own static in <clinit> is not counted as a static writer;
                        // writes from any other method or class still count.
                        boolean selfInit = clinit && cn.name.equals(fi.owner);
                        if (!selfInit) {
                            // The key uses the bytecode owner of the instruction, while the value
                            // records the class containing the write.
                            staticWriters.computeIfAbsent(fi.owner + "." + fi.name, k -> new HashSet<>()).add(cn.name);
                        }
                    }
                    // Assignment facts are gathered from every method, constructors included, and
                    // from on-demand classes as well.
                    if (fi.getOpcode() == Opcodes.PUTFIELD || fi.getOpcode() == Opcodes.PUTSTATIC) {
                        recordAssignment(fi);
                    }
                } else if (!external && insn instanceof MethodInsnNode call && isReflectiveWrite(call)) {
                    // Only scanned classes count, so reflective calls inside JDK code never mark a
                    // writer.
                    reflectiveWriters.add(cn.name);
                }
            }
        }
        // Array/collection write indexes and static-final fields are built only for scanned classes.
        if (!external) {
            // Builds the per-array and per-collection indexes for this class in one pass.
            ArrayWriteIndexer.ArrayWrites writes = ArrayWriteIndexer.index(cn);
            // putIfAbsent keeps the site from the first class indexed, so later classes never
            // replace it.
            writes.mutatedAt().forEach(arrayMutationSites::putIfAbsent);
            escapedArrays.addAll(writes.escaped());
            impureCollectionInserts.putAll(writes.impureInserts());
            // Deps recorded for the same key by a class indexed earlier are kept and added to.
            writes.insertDeps().forEach((key, deps) ->
                    collectionInsertDeps.computeIfAbsent(key, k -> new HashSet<>()).addAll(deps));
            for (FieldNode f : cn.fields) {
                // Both bits must be set; a static non-final or final instance field fails the mask
                // comparison.
                if ((f.access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) == (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) {
                    staticFinalFields.put(cn.name + "." + f.name, f);
                }
            }
        }
    }

    /**
     * Model for {@code internalName}, indexing it on demand if it is in a JDK namespace. Non-JDK classes
     * that are never {@link #add}ed stay absent.
     */
    public ClassModel get(String internalName) {
        // Fast path for classes already added or already loaded on demand.
        ClassModel m = models.get(internalName);
        if (m != null) return m;
        // The name is marked as tried before the namespace test, so a second lookup of an absent
        // class goes straight to the final map read.
        if (triedExternal.add(internalName) && isJdkNamespace(internalName)) {
            ClassNode cn = parse(loadExternalBytes(internalName));
            if (cn != null) index(cn, true);
        }
        // Still null when the load or parse failed or the name lies outside the JDK prefixes.
        return models.get(internalName);
    }

    /** True when {@code internalName} was indexed on demand from the JDK, not {@code add}ed. */
    public boolean isExternal(String internalName) { return externalNames.contains(internalName); }

    /** True when {@code internalName} was {@link #add}ed, as opposed to indexed on demand by {@link #get}. */
    public boolean isScanned(String internalName) { return models.containsKey(internalName) && !externalNames.contains(internalName); }

    /** Transitive subtypes of {@code internalName} among the scanned classes; empty when none are known. */
    public Set<String> subtypesOf(String internalName) {
        // Breadth-first walk over directChildren; the result set also serves as the visited set,
        // so diamonds and cycles add each type once.
        Set<String> result = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(internalName);
        while (!queue.isEmpty()) {
            // For A with child B and grandchild C, the walk yields {B, C}; A itself is included
            // only if a cycle leads back to it.
            for (String c : directChildren.getOrDefault(queue.poll(), Set.of())) {
                if (result.add(c)) queue.add(c);
            }
        }
        return result;
    }

    /** Assignment facts for {@code owner.field}, or {@code null} if no write was observed. */
    public AssignmentInfo assignmentsFor(String owner, String fieldName) {
        String key = owner + "." + fieldName;
        // null means no write was ever seen, which differs from a seen write whose exact-type set
        // is empty.
        if (!assignedAny.contains(key)) return null;
        return new AssignmentInfo(assignedExactTypes.getOrDefault(key, Set.of()),
                assignedIndeterminate.contains(key));
    }

    /**
     * Records a field's observed-assignment type from the instruction preceding the write, skipping line
     * numbers and frames. A preceding label (a merge point) makes the write indeterminate. A constructor call
     * ({@code INVOKESPECIAL <init>}) or an {@code LDC} string gives an exact type; an {@code ACONST_NULL}
     * store records nothing; anything else is indeterminate.
     */
    private void recordAssignment(FieldInsnNode put) {
        // Every putfield and putstatic reaches here, so each written key lands in assignedAny even
        // when no type is recorded.
        String key = put.owner + "." + put.name;
        assignedAny.add(key);
        // At the first instruction of a method getPrevious returns null, which the null branch
        // below treats as indeterminate.
        AbstractInsnNode p = put.getPrevious();
        while (p instanceof LineNumberNode
                || p instanceof FrameNode) p = p.getPrevious();
        // A label means control may join here from elsewhere, so the stored value is not tied to
        // the instruction just before it.
        if (p instanceof LabelNode) { assignedIndeterminate.add(key); return; }
        // For new Foo; dup; invokespecial Foo.<init>; putfield, the previous instruction is the
        // constructor call, so Foo is recorded.
        if (p instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKESPECIAL
                && "<init>".equals(m.name)) {
            assignedExactTypes.computeIfAbsent(key, k -> new HashSet<>()).add(m.owner);
        } else if (p instanceof LdcInsnNode ldc && ldc.cst instanceof String) {
            assignedExactTypes.computeIfAbsent(key, k -> new HashSet<>()).add("java/lang/String");
        } else if (p == null || p.getOpcode() != Opcodes.ACONST_NULL) {
            // Not a recognized producer (parameter, field load, call result, etc.). A null store records no
            // type fact and does not make the field indeterminate.
            assignedIndeterminate.add(key);
        }
    }

    /**
     * True when some code writes this instance field outside a constructor or static initializer. Keyed on
     * the bytecode owner of the write, never walked up the hierarchy.
     */
    public boolean isWrittenAfterConstruction(String owner, String fieldName) {
        // A write through a subclass reference is keyed on that subclass, so querying the
        // superclass name will not match it.
        return writtenAfterConstruction.contains(owner + "." + fieldName);
    }

    /** True when any indexed class {@code putstatic}s {@code owner.fieldName} outside its own-class self-init. */
    public boolean isStaticWritten(String owner, String fieldName) {
        // Any key present in staticWriters has at least one writer, because entries are created
        // only when a writer is added.
        return staticWriters.containsKey(owner + "." + fieldName);
    }

    /** Classes that {@code putstatic} {@code owner.fieldName}; empty if none. */
    public Set<String> staticWriters(String owner, String fieldName) {
        // The returned empty set is immutable, so callers must not add to it.
        return staticWriters.getOrDefault(owner + "." + fieldName, Set.of());
    }

    /** True when any class that writes fields reflectively matches {@code scope}. */
    public boolean hasReflectiveFieldWriterIn(Predicate<String> scope) {
        // Stops at the first match; an empty set of writers always gives false.
        for (String c : reflectiveWriters) if (scope.test(c)) return true;
        return false;
    }

    /** Recorded mutating site for the array field {@code owner.fieldName}, or {@code null} if none. */
    public String arrayMutationSite(String owner, String fieldName) {
        // Holds the site from the first indexed class that mutates this array, regardless of later
        // classes.
        return arrayMutationSites.get(owner + "." + fieldName);
    }

    /** True when the array field {@code owner.fieldName} escapes un-snapshotted. */
    public boolean isArrayEscaped(String owner, String fieldName) {
        // Only scanned classes contribute entries, so arrays in JDK classes are never marked
        // escaped.
        return escapedArrays.contains(owner + "." + fieldName);
    }

    /** Classified opaque collection mutator on {@code owner.fieldName}, or {@code null} if none. */
    public String impureCollectionInsert(String owner, String fieldName) {
        // Like the other index lookups, built only from scanned classes and null when no mutator
        // was classified.
        return impureCollectionInserts.get(owner + "." + fieldName);
    }

    /** Element-provenance deps for {@code owner.fieldName}; empty when none were recorded. */
    public Set<String> collectionInsertDeps(String owner, String fieldName) {
        // The value reflects the most recently indexed class that recorded deps for this key.
        return collectionInsertDeps.getOrDefault(owner + "." + fieldName, Set.of());
    }

    /** Static+final field node by {@code Owner.field}, or {@code null}. */
    public FieldNode staticFinalField(String key) { return staticFinalFields.get(key); }

    /** True when {@code owner.fieldName} carries an injection annotation, so a framework writes it. */
    public boolean isInjected(String owner, String fieldName) {
        // Keyed on the declaring class, so an injected field inherited by a subclass is found only
        // under the superclass name.
        return injectedFields.contains(owner + "." + fieldName);
    }

    /** True when this class or a superclass directly implements {@code java.io.Serializable}. */
    public boolean isSerializable(String internalName) {
        // Walks the superclass chain through get, which can load JDK superclasses on demand along
        // the way.
        for (String cur = internalName; cur != null;) {
            ClassModel m = get(cur);
            // An unknown class anywhere in the chain ends the walk with false, even if a higher
            // ancestor might implement Serializable.
            if (m == null) return false;
            // Only direct interfaces are checked, so a class implementing an interface that itself
            // extends Serializable gives false.
            if (m.interfaces().contains("java/io/Serializable")) return true;
            cur = m.superName();
        }
        return false;
    }

    /** Number of classes that write fields reflectively. */
    public int reflectiveWriterCount() { return reflectiveWriters.size(); }

    /** True when any indexed class mutates a field reflectively. */
    public boolean hasReflectiveFieldWriters() { return !reflectiveWriters.isEmpty(); }

    /**
     * Counts scanned classes and JDK classes loaded so far, so it can grow after calls to get.
     */
    public int size() { return models.size(); }

    private static ClassNode parse(byte[] classBytes) {
        if (classBytes == null) return null;
        try {
            ClassNode cn = new ClassNode();
            // SKIP_DEBUG drops debug information such as line numbers and local variable tables,
            // while frames and labels remain.
            new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG);
            return cn;
        } catch (RuntimeException malformed) {
            // Malformed class bytes make ASM throw; reporting null lets callers skip the class
            // without failing the whole scan.
            return null;
        }
    }

    private static boolean isJdkNamespace(String internalName) {
        // Plain prefix test on internal names, so java/lang/String matches the java/ prefix.
        for (String p : JDK_PREFIXES) if (internalName.startsWith(p)) return true;
        return false;
    }

    private static byte[] loadExternalBytes(String internalName) {
        try {
            // initialize=false loads the class without running its static initializer; the lookup
            // only decides which module holds the resource.
            Class<?> c = Class.forName(internalName.replace('/', '.'), false, ClassRegistry.class.getClassLoader());
            try (var in = c.getModule().getResourceAsStream(internalName + ".class")) {
                // The bytes come from the module that owns the class, using the internal name plus
                // .class as the resource path.
                return in == null ? null : in.readAllBytes();
            }
        } catch (Throwable notResolvable) {
            // A class that cannot be resolved or read is treated as absent.
            return null;
        }
    }

    private static boolean isInjectAnnotated(FieldNode f) {
        // A field counts as injected when either annotation list holds a matching descriptor.
        return annotationsContain(f.visibleAnnotations) || annotationsContain(f.invisibleAnnotations);
    }

    private static boolean annotationsContain(List<AnnotationNode> annotations) {
        // ASM leaves these lists null when a field has no annotations of that kind.
        if (annotations == null) return false;
        for (AnnotationNode a : annotations) if (INJECT_ANNOTATIONS.contains(a.desc)) return true;
        return false;
    }

    /**
     * Reflective field-write sites that make per-field safety non-provable: {@code Field.set*},
     * {@code Unsafe.put*}, and {@code VarHandle.set*}/{@code compareAndSet*}/{@code weakCompareAndSet*}/
     * {@code getAndSet*}.
     */
    private static boolean isReflectiveWrite(MethodInsnNode call) {
        String owner = call.owner;
        String name = call.name;
        // Names are matched by prefix, so set, setInt and the other set-prefixed calls on Field
        // all count.
        if ("java/lang/reflect/Field".equals(owner) && name.startsWith("set")) return true;
        if (("sun/misc/Unsafe".equals(owner) || "jdk/internal/misc/Unsafe".equals(owner))
                && name.startsWith("put")) return true;
        // Matching goes by the owner in the instruction, so a call whose owner is a subclass or
        // wrapper of these types is not matched.
        return "java/lang/invoke/VarHandle".equals(owner)
                && (name.startsWith("set") || name.startsWith("compareAndSet")
                        || name.startsWith("weakCompareAndSet") || name.startsWith("getAndSet"));
    }

    /**
     * Each element goes through add in iteration order, so null or malformed entries are skipped
     * and order affects the first-wins array sites.
     */
    public static ClassRegistry of(Iterable<byte[]> classes) {
        var r = new ClassRegistry();
        for (byte[] c : classes) r.add(c);
        return r;
    }

    /**
     * The registry starts with no scanned classes but can still load JDK classes through get.
     */
    public static ClassRegistry empty() {
        return new ClassRegistry();
    }
}
