/*
 * Finds static fields of one class that look like singleton holders, by checking each method's
 * instructions against four fixed shapes. For each eligible static field, analyze asks
 * collectEvidence to scan every method of the class. Each shape that matches adds a human-readable
 * evidence string to a shared ordered set. A field becomes a finding only when that set is
 * non-empty, and all evidence strings are joined into the finding's detail. The shape checks use
 * only single-instruction lookahead or lookbehind over the flattened instruction array, not
 * data-flow analysis.
 */
package dev.dortetra.cloudready.analysis;

import static org.objectweb.asm.Opcodes.ACC_ENUM;
import static org.objectweb.asm.Opcodes.ACC_NATIVE;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACC_SYNTHETIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.IFNONNULL;
import static org.objectweb.asm.Opcodes.IFNULL;
import static org.objectweb.asm.Opcodes.PUTSTATIC;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Detects <em>framework-singleton holder</em> candidates: static fields of a mutable type that are
 * reached through one of four common singleton-holder shapes.
 *
 * <p>This is a TRIAGE heuristic for catalog entries, not an automatic transform trigger; it
 * over-flags ordinary holders behind a static accessor, which are meant to be discarded after
 * triage.
 *
 * <h3>Four detection shapes</h3>
 * <ol>
 *   <li><b>Static accessor</b> &mdash; a static method that reads the field without writing it,
 *       where the read flows straight into an {@code ARETURN} (see {@link #flowsToAreturn}).
 *   <li><b>Lazy-init</b> &mdash; a method that reads the field, writes it, and contains a null
 *       check.
 *   <li><b>Constructor-assign (self-registration)</b> &mdash; a constructor that writes {@code
 *       this} into the static field.
 *   <li><b>Lifecycle-assign</b> &mdash; a {@code BundleActivator.start()} or an OSGi {@code
 *       @Activate} method that assigns the static field.
 * </ol>
 *
 * <p>Synthetic and enum-constant fields are skipped, as are immutable field types (primitives,
 * {@code String}, and the boxed primitives / immutable types catalogued in
 * {@link GlobalStateSignatures}). Classes declaring a native method are skipped wholesale.
 */
public final class SingletonFieldAnalyzer {

    /**
     * start(BundleContext) is recognised only by method name plus this single parameter type. The
     * class's interfaces are not checked.
     */
    private static final String BUNDLE_CONTEXT_DESC = "Lorg/osgi/framework/BundleContext;";

    /** {@code @Activate} annotation descriptors (OSGi DS + Felix SCR). */
    private static final Set<String> ACTIVATE_ANNOTATIONS = Set.of(
            "Lorg/osgi/service/component/annotations/Activate;",
            "Lorg/apache/felix/scr/annotations/Activate;"
    );

    private SingletonFieldAnalyzer() {
    }

    /**
     * Analyzes a single class and returns the singleton-holder candidate fields found.
     *
     * @param cn the class to analyze
     * @return one singleton finding per candidate static field, carrying the collected evidence
     *         in its detail
     */
    public static List<Finding> analyze(ClassNode cn) {
        // A class with a native method is never reported as a candidate.
        boolean hasNative = cn.methods.stream().anyMatch(m -> (m.access & ACC_NATIVE) != 0);
        // Returning before the field loop means none of this class's static fields can appear,
        // however they are used.
        if (hasNative) {
            return List.of();
        }

        List<Finding> findings = new ArrayList<>();

        for (FieldNode field : cn.fields) {
            // Instance fields are never candidates; only static fields can hold a JVM-wide
            // singleton.
            if ((field.access & ACC_STATIC) == 0) {
                continue;
            }
            if ((field.access & (ACC_SYNTHETIC | ACC_ENUM)) != 0) {
                continue;
            }
            // Array descriptors such as "[I" are two characters or more, so they are not treated
            // as immutable and are still examined.
            if (isClearlyImmutable(field.desc)) {
                continue;
            }

            // The set is ordered and removes duplicates. Two constructors that both assign this to
            // the field therefore add "constructor assigns this to the holder" only once.
            Set<String> evidence = new LinkedHashSet<>();
            for (MethodNode m : cn.methods) {
                // Every method of the class, including static initializers and constructors,
                // contributes evidence to this field.
                collectEvidence(cn, field, m, evidence);
            }
            // Evidence strings are joined with "; " in the order the methods were scanned, for
            // example "static accessor getDefault(); lazy-initialized in getDefault()".
            if (!evidence.isEmpty()) {
                findings.add(Finding.singleton(
                        cn.name, field.name, field.desc, String.join("; ", evidence)));
            }
        }
        return findings;
    }

    /**
     * Scans one method for any of the four holder shapes involving {@code field} and records
     * evidence strings. A single method may contribute several.
     */
    private static void collectEvidence(ClassNode cn, FieldNode field, MethodNode m,
                                        Set<String> evidence) {
        // Being static matters only for the accessor shape; the other shapes accept instance
        // methods too.
        boolean isStatic = (m.access & ACC_STATIC) != 0;

        boolean getsField = false; // reads the static field (GETSTATIC)
        boolean putsField = false; // writes the static field (PUTSTATIC)
        boolean hasNullBranch = false; // IFNULL / IFNONNULL anywhere in the method
        boolean ctorSelfAssign = false; // ALOAD_0; PUTSTATIC(field) in a constructor
        boolean returnsField = false; // a GETSTATIC of the field flows straight into an ARETURN

        // Copying to an array allows indexed lookahead and lookbehind around each matching field
        // instruction.
        AbstractInsnNode[] insns = m.instructions.toArray();
        for (int i = 0; i < insns.length; i++) {
            AbstractInsnNode insn = insns[i];
            // A match needs the owner to be exactly this class and the same field name. The
            // descriptor is not compared, and an access written against another owner, such as a
            // subclass, is not counted.
            if (insn instanceof FieldInsnNode fi
                    && fi.owner.equals(cn.name) && fi.name.equals(field.name)) {
                if (fi.getOpcode() == GETSTATIC) {
                    getsField = true;
                    // One returning read is enough; other reads of the field in the same method do
                    // not cancel it.
                    if (flowsToAreturn(insns, i)) {
                        returnsField = true;
                    }
                } else if (fi.getOpcode() == PUTSTATIC) {
                    putsField = true;
                    // A constructor storing ALOAD_0 stores `this` into the holder.
                    if ("<init>".equals(m.name) && prevRealIsAload0(insns, i)) {
                        ctorSelfAssign = true;
                    }
                }
            } else if (insn instanceof JumpInsnNode j
                    && (j.getOpcode() == IFNULL || j.getOpcode() == IFNONNULL)) {
                // The null check is tracked for the whole method and is not tied to this field. A
                // method that null-checks a parameter, reads the field and writes it still counts
                // as lazy-init.
                hasNullBranch = true;
            }
        }

        // A method that never touches the field cannot match any shape, so the checks below are
        // skipped.
        if (!getsField && !putsField) {
            return;
        }

        // Shape 1 — static accessor: a static method that only reads the field and returns it.
        if (isStatic && !putsField && returnsField) {
            // Each shape is tested independently, so one method can add several evidence strings.
            // A static getter that also lazily creates the value is not counted as an accessor,
            // because it writes the field.
            evidence.add("static accessor " + methodLabel(m));
        }
        // Shape 2 — lazy-init: read + null-check + write in the same method.
        if (getsField && putsField && hasNullBranch) {
            evidence.add("lazy-initialized in " + methodLabel(m));
        }
        // Shape 3 — constructor self-registration: ctor writes `this` into the static field.
        if (ctorSelfAssign) {
            evidence.add("constructor assigns this to the holder");
        }
        // Shape 4 — lifecycle assignment: BundleActivator.start() or a @Activate method sets it.
        if (putsField && isActivatorStart(m)) {
            evidence.add("set in BundleActivator.start()");
        }
        if (putsField && hasActivateAnnotation(m)) {
            evidence.add("set in @Activate method " + methodLabel(m));
        }
    }

    /**
     * A cheap type pre-filter for field types that are unmistakably immutable: primitives,
     * {@code java.lang.String}, and the boxed primitives / immutable types catalogued in
     * {@link GlobalStateSignatures}.
     */
    private static boolean isClearlyImmutable(String desc) {
        // Every one-character descriptor is a primitive, because object and array descriptors are
        // always longer.
        if (desc.length() == 1) {
            return true; // primitive descriptor: I Z J D F B S C
        }
        if ("Ljava/lang/String;".equals(desc)) {
            return true;
        }
        // Only exact descriptor matches against the two catalogues count; subclasses or wrappers
        // of these types are still examined.
        return GlobalStateSignatures.BOXED_PRIMITIVES.contains(desc)
                || GlobalStateSignatures.IMMUTABLE_TYPES.contains(desc);
    }

    /**
     * Whether the first real instruction after index {@code opcodeIndex}, skipping labels, line
     * numbers, frames and {@code CHECKCAST}s, is an {@code ARETURN}.
     */
    private static boolean flowsToAreturn(AbstractInsnNode[] insns, int opcodeIndex) {
        // The scan starts just after the GETSTATIC and stops at the first real instruction, so
        // only a read immediately followed by a return (casts aside) qualifies.
        for (int k = opcodeIndex + 1; k < insns.length; k++) {
            AbstractInsnNode insn = insns[k];
            if (insn instanceof LabelNode || insn instanceof LineNumberNode
                    || insn instanceof FrameNode) {
                continue; // not real instructions
            }
            // For GETSTATIC; CHECKCAST; ARETURN, the cast is skipped and the method returns true.
            if (insn.getOpcode() == CHECKCAST) {
                continue; // a cast on the returned value is still "flowing to the return"
            }
            // GETSTATIC; DUP; IFNONNULL gives false here, because DUP is the first real
            // instruction.
            return insn.getOpcode() == ARETURN;
        }
        // Reaching the end of the method without a real instruction means nothing follows the
        // read, so it cannot flow into a return.
        return false;
    }

    /** Whether the method is {@code start(BundleContext)}. */
    private static boolean isActivatorStart(MethodNode m) {
        // The name is checked first, so the descriptor is parsed only for methods named start.
        if (!"start".equals(m.name)) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(m.desc);
        // Only the parameter list is checked. Any return type and any access flags are accepted.
        return args.length == 1 && BUNDLE_CONTEXT_DESC.equals(args[0].getDescriptor());
    }

    /** Whether the method carries an OSGi {@code @Activate} annotation (DS or Felix SCR). */
    private static boolean hasActivateAnnotation(MethodNode m) {
        // Both retention kinds are checked, since the DS and SCR annotations may be stored as
        // invisible (class-retention) annotations.
        return containsAny(m.visibleAnnotations) || containsAny(m.invisibleAnnotations);
    }

    private static boolean containsAny(List<AnnotationNode> annotations) {
        // ASM leaves the annotation lists null, not empty, when a method has no annotations of
        // that kind.
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode a : annotations) {
            if (ACTIVATE_ANNOTATIONS.contains(a.desc)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the instruction immediately before index {@code idx} (skipping non-code) is {@code ALOAD_0}. */
    private static boolean prevRealIsAload0(AbstractInsnNode[] insns, int idx) {
        // The walk goes backwards and stops at the first real instruction, so only the value
        // pushed immediately before the PUTSTATIC is checked.
        for (int k = idx - 1; k >= 0; k--) {
            AbstractInsnNode insn = insns[k];
            if (insn instanceof LabelNode || insn instanceof LineNumberNode
                    || insn instanceof FrameNode) {
                continue;
            }
            // In ASM's tree form, the short aload_0 instruction appears as a VarInsnNode with
            // opcode ALOAD and var 0. In a constructor, local 0 is this.
            return insn instanceof VarInsnNode v && v.getOpcode() == ALOAD && v.var == 0;
        }
        return false;
    }

    private static String methodLabel(MethodNode m) {
        // Overloaded methods share this label, so their evidence strings are identical and the set
        // keeps only one.
        return m.name + "()";
    }
}
