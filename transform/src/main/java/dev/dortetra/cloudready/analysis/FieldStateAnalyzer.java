/*
 * Assigns a session-interference verdict to each non-synthetic static field of a bytecode class
 * and reports one STATIC_FIELD finding per field. analyze first applies class-wide shortcuts in a
 * fixed order: catalogued framework singleton holder, compile-time constant, class with native
 * methods, NLS string field, and enum constant. Any field these do not settle goes to classify,
 * which judges it by its declared type, by array-specific checks, or by the instruction in
 * <clinit> that produced the stored value. Proving that a non-final static is never written relies
 * on the ClassRegistry's write index and its reflective-writer records. Closed-world scope counts
 * scanned writers anywhere, while open-world scope counts only writers inside the field's
 * visibility. Collections that would be ISOLATE get a second check as read-only constants, and a
 * shared visiting set stops statics that depend on each other from recursing forever.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Stateless holder of static analysis routines; the private constructor prevents instances.
 */
public final class FieldStateAnalyzer {

    private FieldStateAnalyzer() {}

    /** Convenience overload: classifies with an empty {@link ClassRegistry} in open-world scope. */
    public static List<Finding> analyze(ClassNode cn) {
        return analyze(cn, ClassRegistry.empty(), AnalysisScope.OPEN_WORLD);
    }

    /**
     * Uses open-world scope, where public fields and protected fields of non-final classes are
     * never proven unwritten.
     */
    public static List<Finding> analyze(ClassNode cn, ClassRegistry registry) {
        return analyze(cn, registry, AnalysisScope.OPEN_WORLD);
    }

    public static List<Finding> analyze(ClassNode cn, ClassRegistry registry, AnalysisScope scope) {
        // Computed once per class because a native method makes every field that reaches this
        // branch REVIEW, whatever its type.
        boolean hasNative =
                cn.methods.stream().anyMatch(m -> (m.access & Opcodes.ACC_NATIVE) != 0);
        // Set only when the direct superclass is in NLS_SUPERCLASSES, so a class further down an
        // NLS hierarchy does not get the String shortcut.
        boolean isNls = cn.superName != null
                && GlobalStateSignatures.NLS_SUPERCLASSES.contains(cn.superName);

        List<Finding> findings = new ArrayList<>();
        for (FieldNode field : cn.fields) {
            if ((field.access & Opcodes.ACC_STATIC) == 0) continue;  // only static fields
            if ((field.access & Opcodes.ACC_SYNTHETIC) != 0) continue;  // compiler noise

            boolean isFinal = (field.access & Opcodes.ACC_FINAL) != 0;

            SessionInterference verdict;
            String detail;
            // The order of these branches decides the verdict. A catalogued holder is ISOLATE even
            // if it has a constant value, and a constant stays SAFE even in a class with native
            // methods.
            if (GlobalStateSignatures.isFrameworkSingletonField(cn.name, field.name)) {
                verdict = SessionInterference.ISOLATE;
                detail = "catalogued per-session framework singleton holder";
            } else if (isFinal && field.value != null) {
                verdict = SessionInterference.SAFE;
                detail = "compile-time constant — inlined at every use site";
            } else if (hasNative) {
                verdict = SessionInterference.REVIEW;
                detail = "class declares native method(s) — JNI-backed state is opaque";
            } else if (isNls && "Ljava/lang/String;".equals(field.desc)) {
                verdict = SessionInterference.SAFE;
                detail = "NLS message field — populated by reflection, shared by design";
            } else if ((field.access & Opcodes.ACC_ENUM) != 0) {
                // Enum constants are treated as immutable shared singletons.
                verdict = SessionInterference.SAFE;
                detail = "enum constant — immutable shared singleton";
            } else {
                // The fallback for ordinary statics. Its verdict can still be SAFE, REVIEW or
                // ISOLATE.
                Verdict v = classify(cn, field, isFinal, registry, scope);
                verdict = v.interference;
                detail = v.detail;
            }
            // Instance and synthetic fields were skipped above and produce no finding, while SAFE
            // statics are still reported.
            findings.add(Finding.field(cn.name, field.name, field.desc, verdict, detail));
        }
        return findings;
    }

    /**
     * Whether a primitive or String field is never written by any scanned code that can see it.
     */
    private static boolean isUnwrittenWithinVisibility(ClassNode cn, FieldNode field,
                                                       ClassRegistry registry) {
        String desc = field.desc;
        // Only primitives and Strings qualify. In open-world scope, classifyByType therefore makes
        // any other non-final, non-array static ISOLATE, however rarely it is written.
        return (isPrimitive(desc) || "Ljava/lang/String;".equals(desc))
                && isUnreassignedWithinVisibility(cn, field, registry);
    }

    /**
     * Whether the field's reference is never reassigned by scanned code within its visibility, and no
     * reflective field writer exists there. Public and volatile fields never qualify; protected fields
     * qualify only when the declaring class is final.
     */
    private static boolean isUnreassignedWithinVisibility(ClassNode cn, FieldNode field,
                                                          ClassRegistry registry) {
        // Without a scan of the owning class, the registry holds no write information for the
        // field, so nothing can be proven.
        if (!registry.isScanned(cn.name)) return false;  // not our code — nothing to prove
        int access = field.access;
        boolean isProtected = (access & Opcodes.ACC_PROTECTED) != 0;
        // A protected field of a non-final class could be assigned by a subclass in any package,
        // so it is rejected like a public one.
        if ((access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE)) != 0
                || (isProtected && (cn.access & Opcodes.ACC_FINAL) == 0)) {
            return false;
        }
        Predicate<String> visibleFrom;
        if ((access & Opcodes.ACC_PRIVATE) != 0) {
            // For a private field, the nest host plus every name starting with host + "$" counts
            // as in scope. With host a/B, writer a/B$Inner matches but a/BX does not.
            String host = cn.nestHostClass != null ? cn.nestHostClass : cn.name;
            visibleFrom = c -> c.equals(host) || c.startsWith(host + "$");
        } else {
            // Package-private, or protected in a final class: only the same package can reach it.
            String pkg = packageOf(cn.name);
            // Visibility here is an exact package match: a/b/C sees a/b/D but not a/b/c/E.
            visibleFrom = c -> packageOf(c).equals(pkg);
        }
        // Both conditions must hold: no recorded PUTSTATIC writer inside the visible classes, and
        // no reflective field writer among them.
        return registry.staticWriters(cn.name, field.name).stream().noneMatch(visibleFrom)
                && !registry.hasReflectiveFieldWriterIn(visibleFrom);
    }

    private static String packageOf(String internalName) {
        // Takes the text before the last slash, so "a/b/C" gives "a/b" and a default-package "C"
        // gives "".
        int slash = internalName.lastIndexOf('/');
        return slash < 0 ? "" : internalName.substring(0, slash);
    }

    /**
     * Pairs the verdict with the human-readable reason that becomes the finding's detail.
     */
    private record Verdict(SessionInterference interference, String detail) {}

    /**
     * Whether the field is safe to treat as single-assignment state. {@code final} always is. In
     * closed-world scope a non-final static qualifies when it is not volatile, no scanned code writes
     * it and no reflective field writers exist; in open-world scope the visibility-scoped check decides.
     */
    private static boolean isEffectivelyFinal(ClassNode cn, FieldNode field, boolean isFinal,
                                              ClassRegistry registry, AnalysisScope scope) {
        // A declared final field qualifies without any registry lookup.
        if (isFinal) return true;
        // In closed-world scope, a public field can qualify, but any scanned writer anywhere, or
        // any reflective field writer in the registry, disqualifies it.
        return scope == AnalysisScope.CLOSED_WORLD
                    ? (field.access & Opcodes.ACC_VOLATILE) == 0
                            && !registry.isStaticWritten(cn.name, field.name)
                            && !registry.hasReflectiveFieldWriters()
                : isUnreassignedWithinVisibility(cn, field, registry);
    }

    /**
     * Produces the per-field session-interference verdict. Anything whose immutability can't be
     * established becomes {@code REVIEW} or {@code ISOLATE}, never {@code SAFE}.
     */
    private static Verdict classify(ClassNode cn, FieldNode field, boolean isFinal,
                                    ClassRegistry registry, AnalysisScope scope) {
        // Each top-level field starts with a fresh visiting set, so cycle detection covers only
        // one chain of dependencies.
        return classify(cn, field, isFinal, registry, scope, new HashSet<>());
    }

    private static Verdict classify(ClassNode cn, FieldNode field, boolean isFinal,
                                    ClassRegistry registry, AnalysisScope scope, Set<String> visiting) {
        Verdict v = classifyByType(cn, field, isFinal, registry, scope);
        // Only an ISOLATE verdict on a collection-typed field is reconsidered. SAFE and REVIEW
        // verdicts, and ISOLATE on other types, are returned unchanged.
        if (v.interference == SessionInterference.ISOLATE && isMutableCollection(field.desc)) {
            Verdict readOnly = readOnlyCollection(cn, field, isFinal, registry, scope, visiting);
            if (readOnly != null) return readOnly;
        }
        return v;
    }

    /**
     * Whether the declared type is a collection interface, or a catalogued mutable
     * {@code java.util} collection type.
     */
    private static boolean isMutableCollection(String desc) {
        // && binds tighter than ||. A COLLECTION_INTERFACES entry is enough on its own, but a
        // MUTABLE_TYPES entry must also match the java.util pattern.
        // "Ljava/util/concurrent/ConcurrentHashMap;" passes through the optional concurrent/
        // group, while "Ljava/lang/StringBuilder;" never does.
        return GlobalStateSignatures.COLLECTION_INTERFACES.contains(desc)
                || GlobalStateSignatures.MUTABLE_TYPES.contains(desc)
                   && desc.matches("Ljava/util/(concurrent/)?\\w*(List|Map|Set|Queue|Deque|Vector|Stack|Hashtable|Properties);");
    }

    /**
     * Returns a SAFE verdict for a collection that is populated only in {@code <clinit>} with
     * constant values, never reassigned, never mutated elsewhere and never handed out; otherwise null.
     */
    private static Verdict readOnlyCollection(ClassNode cn, FieldNode field, boolean isFinal,
                                              ClassRegistry registry, AnalysisScope scope, Set<String> visiting) {
        // Statics can depend on each other; the visiting set stops cycles.
        if (!visiting.add(cn.name + "." + field.name)) return null;
        // A collection that is not scanned or not provably single-assignment keeps its ISOLATE
        // verdict.
        if (!registry.isScanned(cn.name) || !isEffectivelyFinal(cn, field, isFinal, registry, scope)) {
            return null;
        }
        boolean exposed = (field.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
        if (exposed && scope == AnalysisScope.OPEN_WORLD) return null;  // outsiders can insert
        // The registry's mutation-site and escape records for this field are checked as they are
        // for arrays. Any recorded element store or hand-out rejects the collection.
        if (registry.arrayMutationSite(cn.name, field.name) != null
                || registry.isArrayEscaped(cn.name, field.name)) {
            return null;
        }
        // Any non-null answer disqualifies the field; the returned text is not used here.
        String bad = registry.impureCollectionInsert(cn.name, field.name);
        if (bad != null) return null;
        // Every static the inserted values depend on must itself be shareable.
        for (String dep : registry.collectionInsertDeps(cn.name, field.name)) {
            // Each dependency gets a copy of the visiting set, so it holds only the chain that
            // leads to it: two dependencies on the same static both judge it. For a cycle where A.x
            // inserts A.y and A.y inserts A.x, the second visit to A.x returns null, so A.x
            // classifies as ISOLATE. A.y is then not shareable, and both fields stay ISOLATE.
            if (!isShareableStatic(dep, cn, registry, scope, new HashSet<>(visiting))) return null;
        }
        // Reached only after every rejection above has been passed.
        return new Verdict(SessionInterference.SAFE,
                "collection populated only in <clinit> with constants — read-only afterwards, never handed out");
    }

    /**
     * Whether a static referenced by a collection's inserts is safe to share. Statics of the same
     * class are classified recursively; others are judged from the registry's static final field by
     * constant value, enum flag or type.
     */
    private static boolean isShareableStatic(String key, ClassNode cn, ClassRegistry registry,
                                             AnalysisScope scope, Set<String> visiting) {
        // Dependency keys have the form internal-owner + "." + field, for example "a/B.CACHE";
        // only static fields of the current class match.
        for (FieldNode own : cn.fields) {
            if (key.equals(cn.name + "." + own.name) && (own.access & Opcodes.ACC_STATIC) != 0) {
                boolean ownFinal = (own.access & Opcodes.ACC_FINAL) != 0;
                // A same-class dependency gets the full classify treatment, including its own
                // read-only collection check, but not the shortcuts applied in analyze.
                return classify(cn, own, ownFinal, registry, scope, visiting).interference
                        == SessionInterference.SAFE;
            }
        }
        // A dependency in another class must be a static final known to the registry; anything
        // else counts as not shareable.
        FieldNode f = registry.staticFinalField(key);
        if (f == null) return false;
        String d = f.desc;
        // Acceptance is by constant value, enum flag or declared type alone. A final field holding
        // an instance of some other immutable class is still rejected.
        return f.value != null || (f.access & Opcodes.ACC_ENUM) != 0
                || isPrimitive(d) || GlobalStateSignatures.BOXED_PRIMITIVES.contains(d)
                || "Ljava/lang/String;".equals(d)
                || GlobalStateSignatures.IMMUTABLE_TYPES.contains(d);
    }

    private static Verdict classifyByType(ClassNode cn, FieldNode field, boolean isFinal,
                                          ClassRegistry registry, AnalysisScope scope) {
        String desc = field.desc;
        // Array descriptors start with "[", so arrays never reach the primitive and type checks
        // below.
        if (desc.startsWith("[")) {
            return classifyArray(cn, field, isFinal, registry, scope);
        }
        if (!isFinal) {
            // A non-final static counts as final only if no code writes it: in closed world per
            // isEffectivelyFinal (not volatile, no scanned or reflective writer), in open world per
            // the visibility-scoped check.
            boolean effectivelyFinal = scope == AnalysisScope.CLOSED_WORLD
                    ? isEffectivelyFinal(cn, field, false, registry, scope)
                    : isUnwrittenWithinVisibility(cn, field, registry);
            // A non-final static that may be written is ISOLATE whatever its type, before any type
            // check.
            if (!effectivelyFinal) {
                return new Verdict(SessionInterference.ISOLATE,
                        "non-final static — a mutable reference shared by every session");
            }
        }
        // Also reached by effectively-final fields, which still get the "final" wording in the
        // detail.
        if (isPrimitive(desc)) {
            return new Verdict(SessionInterference.SAFE, "final primitive constant");
        }
        if ("Ljava/lang/String;".equals(desc) || GlobalStateSignatures.BOXED_PRIMITIVES.contains(desc)) {
            return new Verdict(SessionInterference.SAFE, "final immutable value: " + typeName(desc));
        }
        if (GlobalStateSignatures.IMMUTABLE_TYPES.contains(desc)) {
            return new Verdict(SessionInterference.SAFE, "final immutable type: " + typeName(desc));
        }
        // The final modifier only fixes the reference, so a catalogued mutable type stays ISOLATE.
        if (GlobalStateSignatures.MUTABLE_TYPES.contains(desc)) {
            return new Verdict(SessionInterference.ISOLATE, "final but mutable shared state: " + typeName(desc));
        }
        // Other types are judged by what the initializer produces.
        return fromInitializer(cn, field, desc, registry, scope);
    }

    private static Verdict classifyArray(ClassNode cn, FieldNode field, boolean isFinal,
                                         ClassRegistry registry, AnalysisScope scope) {
        // Unlike the open-world check in classifyByType, isEffectivelyFinal has no
        // primitive-or-String requirement, so a non-final array can still pass in open world.
        if (!isEffectivelyFinal(cn, field, isFinal, registry, scope)) {
            return new Verdict(SessionInterference.ISOLATE,
                    "non-final static array — a mutable reference shared by every session");
        }
        // A zero-length array (anewarray or newarray with a constant 0) holds nothing to mutate.
        if (producesEmptyArray(cn, field)) {
            // For example, new String[0] and an empty {} initializer both compile to ICONST_0
            // followed by ANEWARRAY or NEWARRAY.
            return new Verdict(SessionInterference.SAFE, "empty array constant — zero length, nothing to mutate");
        }
        // Element writes are only known when the owning class was scanned.
        if (!registry.isScanned(cn.name)) {
            return new Verdict(SessionInterference.REVIEW,
                    "array — owning class is outside the scanned universe, element writes unknown");
        }
        // A public/protected array can be written by code outside the scan in open-world scope.
        boolean exposed = (field.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
        if (exposed && scope == AnalysisScope.OPEN_WORLD) {
            return new Verdict(SessionInterference.REVIEW,
                    "public final array — code outside the scan could store into it; "
                            + "re-run closed-world to judge from actual writes");
        }
        // A non-null result names where elements are stored and is quoted in the detail.
        String site = registry.arrayMutationSite(cn.name, field.name);
        if (site != null) {
            return new Verdict(SessionInterference.ISOLATE,
                    "array — element stores in " + site + " are shared by every session");
        }
        // Another holder of the reference could write elements from code that was not analyzed.
        if (registry.isArrayEscaped(cn.name, field.name)) {
            // Escape yields REVIEW rather than ISOLATE because no element store was actually
            // found.
            return new Verdict(SessionInterference.REVIEW,
                    "array — handed out of the class (returned, stored, passed or captured); "
                            + "holders could write it");
        }
        // Reached only when the array is effectively final, non-empty, scanned, not exposed in
        // open world, never stored into and never escaped.
        return new Verdict(SessionInterference.SAFE,
                "array never reassigned — read-only in the scanned closure");
    }

    /**
     * Judges a field from its {@code <clinit>} initializer — what the field actually holds, not what
     * its declared type promises.
     */
    private static Verdict fromInitializer(ClassNode cn, FieldNode field, String desc,
                                           ClassRegistry registry, AnalysisScope scope) {
        // Interface-typed fields cannot fall back on the declared type at the end, because an
        // interface says nothing about the held object.
        boolean isInterface = GlobalStateSignatures.COLLECTION_INTERFACES.contains(desc);
        String declaredInternal = objectInternalName(desc);
        // Null when the class has no <clinit> or <clinit> never stores this field. In that case
        // every instanceof check fails and the declared-type or REVIEW fallback applies.
        AbstractInsnNode producer = producerOf(cn, field);
        // Non-capturing lambdas are stateless function objects.
        if (producer instanceof InvokeDynamicInsnNode indy && isNonCapturingLambda(indy)) {
            // A lambda with no captured arguments holds no fields of its own, so sharing it shares
            // no state.
            return new Verdict(SessionInterference.SAFE, "non-capturing lambda — a stateless function object");
        }
        if (producer instanceof MethodInsnNode m) {
            String key = m.owner + "." + m.name;
            // The key is internal owner + "." + method name with no descriptor, so every overload
            // of a catalogued factory is accepted.
            if (m.getOpcode() == Opcodes.INVOKESTATIC && GlobalStateSignatures.IMMUTABLE_FACTORIES.contains(key)) {
                return new Verdict(SessionInterference.SAFE,
                        "initialized from immutable factory " + key.replace('/', '.') + "()");
            }
            // For a constructor producer, the PUTSTATIC directly follows the <init> call, so
            // m.owner is the exact runtime class of the stored object.
            if (m.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(m.name)) {
                String ownerDesc = "L" + m.owner + ";";
                if (GlobalStateSignatures.MUTABLE_TYPES.contains(ownerDesc)) {
                    return new Verdict(SessionInterference.ISOLATE,
                            "initialized with new " + m.owner.replace('/', '.')
                                    + "() — a mutable instance shared by every session");
                }
                // Passing exactType=true skips the subtype checks, since the constructed class is
                // known exactly.
                return verdictForHeldType(m.owner, true, registry, scope);
            }
            // Any other producer (factory method, getter…): judge the declared type.
            if (declaredInternal != null) {
                // A factory or getter may return any subtype of the declared class, so the
                // declared type is judged as inexact.
                return verdictForHeldType(declaredInternal, false, registry, scope);
            }
            return new Verdict(SessionInterference.REVIEW,
                    "initialized from " + key.replace('/', '.') + "() of unknown result mutability — needs review");
        }
        // The store follows an ldc, so the field receives the constant loaded from the constant
        // pool.
        if (producer instanceof LdcInsnNode) {
            return new Verdict(SessionInterference.SAFE, "final constant value");
        }
        // A concrete declared type with no recognised producer is still judged by its class, as an
        // inexact type.
        if (!isInterface && declaredInternal != null) {
            return verdictForHeldType(declaredInternal, false, registry, scope);
        }
        return new Verdict(SessionInterference.REVIEW,
                isInterface
                        ? "final collection with no discoverable initializer — assigned elsewhere"
                        : "final field of type " + typeName(desc)
                        + " with an opaque initializer — needs review");
    }

    /**
     * Verdict for a held object of class {@code internalName}. When the type is exact, the class's
     * own mutability decides; otherwise an immutable class must also be final, or in closed-world
     * scope have only immutable subtypes, else REVIEW.
     */
    private static Verdict verdictForHeldType(String internalName, boolean exactType,
                                              ClassRegistry registry, AnalysisScope scope) {
        // MUTABLE and UNKNOWN are handled first; every other result is treated as immutable below.
        Mutability mut = ClassMutabilityAnalyzer.of(internalName, registry, scope);
        String name = internalName.replace('/', '.');
        if (mut == Mutability.MUTABLE) {
            return new Verdict(SessionInterference.ISOLATE,
                    "analyzed " + name + " — mutable state shared by every session");
        }
        if (mut == Mutability.UNKNOWN) {
            return new Verdict(SessionInterference.REVIEW,
                    "mutability of " + name + " unknown — bytecode not available to analyze");
        }
        // An exactly known class needs no subtype analysis, because no subclass instance can be
        // held.
        if (exactType) {
            return new Verdict(SessionInterference.SAFE,
                    "analyzed " + name + " — all fields final/effectively-final and immutable");
        }
        ClassModel m = registry.get(internalName);
        // The registry may have no model for the class, in which case finality cannot be shown and
        // the subtype path decides.
        if (m != null && m.isFinal()) {
            return new Verdict(SessionInterference.SAFE,
                    "analyzed " + name + " (final class) — immutable");
        }
        // A non-final class could have mutable subtypes. In closed-world scope check every scanned
        // subtype: any mutable ⇒ ISOLATE, all immutable ⇒ SAFE, otherwise REVIEW.
        if (scope == AnalysisScope.CLOSED_WORLD && registry.isScanned(internalName)) {
            // With no scanned subtypes, combined stays the class's own immutable result and the
            // verdict is SAFE, reporting 0 subtype(s).
            Set<String> subtypes = registry.subtypesOf(internalName);
            Mutability combined = mut;
            String mutableSubtype = null;
            for (String sub : subtypes) {
                Mutability sm = ClassMutabilityAnalyzer.of(sub, registry, scope);
                combined = combined.combine(sm);
                // The loop stops at the first mutable subtype and records its dot-qualified name
                // for the ISOLATE detail.
                if (sm == Mutability.MUTABLE) { mutableSubtype = sub.replace('/', '.'); break; }
            }
            if (combined == Mutability.IMMUTABLE) {
                return new Verdict(SessionInterference.SAFE,
                        "analyzed " + name + " and its " + subtypes.size() + " subtype(s) in the closure — all immutable");
            }
            if (combined == Mutability.MUTABLE) {
                return new Verdict(SessionInterference.ISOLATE,
                        "subtype " + mutableSubtype + " of " + name + " is mutable");
            }
            return new Verdict(SessionInterference.REVIEW,
                    name + " is immutable but a subtype's mutability is unknown");
        }
        return new Verdict(SessionInterference.REVIEW,
                name + " is immutable but not final — a subtype could add mutable state; review");
    }

    /** Internal class name for a plain object descriptor, else null. */
    private static String objectInternalName(String desc) {
        // For example, "Ljava/util/List;" gives "java/util/List", while "[I" and "I" give null.
        if (desc.startsWith("L") && desc.endsWith(";")) {
            return desc.substring(1, desc.length() - 1);
        }
        return null;
    }

    private static boolean isNonCapturingLambda(InvokeDynamicInsnNode indy) {
        // Captured values become arguments of the invokedynamic call site. An empty argument list
        // in indy.desc therefore means nothing was captured, while a bound method reference such
        // as obj::m would carry obj.
        return indy.bsm != null
                && "java/lang/invoke/LambdaMetafactory".equals(indy.bsm.getOwner())
                && Type.getArgumentTypes(indy.desc).length == 0;  // no captured args
    }

    /**
     * The instruction that produced the field's value in {@code <clinit>}: the real instruction
     * immediately preceding the first matching {@code PUTSTATIC}.
     */
    private static AbstractInsnNode producerOf(ClassNode cn, FieldNode field) {
        // Only the first <clinit> in the method list is searched.
        MethodNode clinit = cn.methods.stream()
                .filter(m -> "<clinit>".equals(m.name))
                .findFirst().orElse(null);
        if (clinit == null) return null;
        // Scanning stops at the first PUTSTATIC that matches owner, name and descriptor; later
        // stores to the same field in <clinit> are not examined.
        for (var it = clinit.instructions.iterator(); it.hasNext(); ) {
            AbstractInsnNode insn = it.next();
            if (insn.getOpcode() == Opcodes.PUTSTATIC
                    && insn instanceof FieldInsnNode f
                    && f.owner.equals(cn.name) && f.name.equals(field.name)
                    && f.desc.equals(field.desc)) {
                // For static final Foo F = new Foo(), the sequence is NEW, DUP, INVOKESPECIAL
                // <init>, PUTSTATIC, so the producer is the INVOKESPECIAL.
                return previousReal(insn);
            }
        }
        return null;
    }

    /**
     * Whether the field's initializer creates an array whose length is a compile-time 0.
     */
    private static boolean producesEmptyArray(ClassNode cn, FieldNode field) {
        AbstractInsnNode producer = producerOf(cn, field);
        if (producer == null) return false;
        int op = producer.getOpcode();
        // new String[]{"a"} ends with AASTORE before the PUTSTATIC, so it fails this check and is
        // never taken for an empty array.
        if (op != Opcodes.ANEWARRAY && op != Opcodes.NEWARRAY) return false;
        AbstractInsnNode size = previousReal(producer);  // the length operand
        // Only a literal ICONST_0 counts. A length from BIPUSH, a local or a field yields false
        // even when its value is 0.
        return size != null && size.getOpcode() == Opcodes.ICONST_0;
    }

    /**
     * Looks back to the nearest instruction that is real code, skipping labels, line numbers and
     * frames.
     */
    private static AbstractInsnNode previousReal(AbstractInsnNode node) {
        // Labels, line numbers and frames are pseudo-instructions with opcode -1, and would
        // otherwise hide the real producer.
        AbstractInsnNode p = node.getPrevious();
        while (p != null && (p instanceof LabelNode
                || p instanceof LineNumberNode
                || p instanceof FrameNode)) {
            p = p.getPrevious();
        }
        return p;
    }

    private static boolean isPrimitive(String desc) {
        // Single-letter descriptors of the eight primitive types pass. "V" is excluded, and "[I"
        // fails on length.
        return desc.length() == 1 && "ZBCSIJFD".indexOf(desc.charAt(0)) >= 0;
    }

    private static String typeName(String desc) {
        // Plain object descriptors read as dot-qualified names; everything else stays a descriptor.
        if (desc.startsWith("L") && desc.endsWith(";")) {
            // For example, "Ljava/util/HashMap;" reads as "java.util.HashMap", while "[I" is
            // returned unchanged.
            return desc.substring(1, desc.length() - 1).replace('/', '.');
        }
        return desc;
    }
}
