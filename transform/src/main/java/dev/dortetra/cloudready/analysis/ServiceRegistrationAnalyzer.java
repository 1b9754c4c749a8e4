/*
 * Scans every method of a class for calls to BundleContext.registerService. For each call it looks
 * back through a fixed window of preceding instructions to guess the concrete service type and the
 * registered interface names. The concrete type is checked with ClassMutabilityAnalyzer against a
 * ClassRegistry built from all scanned classes. Calls whose type is immutable are dropped. Each
 * remaining interface outside the denylist gives one finding per interface and method name.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Detects OSGi service registrations in a class and reports those whose service type is not
 * known to be immutable as service-scope candidates.
 */
public final class ServiceRegistrationAnalyzer {

    private static final String BUNDLE_CONTEXT = "org/osgi/framework/BundleContext";
    /**
     * The window is counted in instruction-list nodes, not bytecode bytes, and both lookback
     * helpers share it.
     */
    private static final int LOOKBACK = 60;

    /**
     * Types a {@code new} must never be mistaken for. A {@code Hashtable} or string builder
     * built just before {@code registerService} describes the service, it is not the service.
     */
    private static final Set<String> NOT_A_SERVICE_TYPE = Set.of(
        "java/util/Hashtable",
        "java/util/Properties",
        "java/util/HashMap",
        "java/util/Dictionary",
        "java/lang/StringBuilder",
        "java/lang/StringBuffer",
        "org/osgi/framework/Constants");

    /** Service interfaces that are never reported as candidates. */
    private static final Set<String> DENYLIST = Set.of(
        "org.osgi.service.log.LogService",
        "org.osgi.service.log.LoggerFactory",
        "org.osgi.service.log.LogReaderService",
        "org.eclipse.core.runtime.IExtensionRegistry",
        "org.osgi.service.packageadmin.PackageAdmin",
        "org.osgi.service.startlevel.StartLevel",
        "org.osgi.service.condpermadmin.ConditionalPermissionAdmin");

    private ServiceRegistrationAnalyzer() {}

    public static List<Finding> analyze(ClassNode cn, ClassRegistry registry) {
        List<Finding> findings = new ArrayList<>();
        // Deduplication spans the whole class, keyed by interface and method name, so registering
        // the same interface twice in one method, or in two overloads with the same name, gives
        // one finding.
        Set<String> seen = new LinkedHashSet<>();

        for (MethodNode m : cn.methods) {
            AbstractInsnNode[] insns = m.instructions.toArray();
            for (int i = 0; i < insns.length; i++) {
                AbstractInsnNode node = insns[i];
                if (!(node instanceof MethodInsnNode call)) continue;
                // Only calls whose owner is exactly BundleContext count; the call's descriptor is
                // not checked, so every registerService overload is included.
                if (!call.name.equals("registerService") || !call.owner.equals(BUNDLE_CONTEXT)) continue;

                String impl = implType(insns, i, cn);
                // When no type can be recovered the mutability is UNKNOWN, which is still
                // reported.
                Mutability mutability = impl == null ? Mutability.UNKNOWN : ClassMutabilityAnalyzer.of(impl, registry);

                // An immutable service type is safe to share and needs no triage.
                if (mutability == Mutability.IMMUTABLE) continue;

                // A registration with no recognisable interface constant in the window gives no
                // finding at all.
                for (String iface : interfaceNames(insns, i)) {
                    if (DENYLIST.contains(iface)) {
                        continue;
                    }
                    // The key is "interface@method", for example "org.example.Foo@start".
                    if (seen.add(iface + "@" + m.name)) {
                        findings.add(Finding.serviceCandidate(
                            cn.name,
                            iface,
                            "registerService(" + simpleName(iface) + ") in " + m.name + "(); service type " +
                                (impl == null ? "?" : simpleName(dotted(impl))) + " mutability=" + mutability));
                    }
                }
            }
        }
        return findings;
    }

    /**
     * Names of the interface(s) passed to {@code registerService(...)}, recovered from the
     * {@code LDC} instructions within {@link #LOOKBACK} instructions before the call.
     *
     * <p>Both class literals ({@code LDC} of a {@code Type}) and class names as string constants
     * are read; class literals are preferred when any are present.</p>
     */
    private static Set<String> interfaceNames(AbstractInsnNode[] insns, int callIdx) {
        Set<String> classLiterals = new LinkedHashSet<>();
        Set<String> strings = new LinkedHashSet<>();
        // The start is clamped at 0, so a call near the top of a method scans only the
        // instructions it has.
        int from = Math.max(0, callIdx - LOOKBACK);
        for (int p = from; p < callIdx; p++) {
            if (!(insns[p] instanceof LdcInsnNode ldc)) continue;
            // Only object sorts count, so array and method-type constants are skipped.
            if (ldc.cst instanceof Type t && t.getSort() == Type.OBJECT) {
                classLiterals.add(dotted(t.getInternalName()));
            } else if (ldc.cst instanceof String s && looksLikeClassName(s)) {
                strings.add(s);
            }
        }
        // If any class literal is seen, string constants are ignored entirely, even those naming
        // other interfaces.
        return classLiterals.isEmpty() ? strings : classLiterals;
    }

    /**
     * The concrete service type registered in this call: the last {@code NEW} within
     * {@link #LOOKBACK} instructions before it that is not in {@link #NOT_A_SERVICE_TYPE}, else the
     * class itself if {@code this} was loaded, else {@code null} when it cannot be decided.
     */
    private static String implType(AbstractInsnNode[] insns, int callIdx, ClassNode cn) {
        int from = Math.max(0, callIdx - LOOKBACK);
        String newType = null;
        boolean sawAload0 = false;
        for (int p = from; p < callIdx; p++) {
            // The loop runs to the call without stopping, so a later non-excluded NEW replaces an
            // earlier one.
            if (insns[p] instanceof TypeInsnNode t && t.getOpcode() == Opcodes.NEW && !NOT_A_SERVICE_TYPE.contains(t.desc)) {
                newType = t.desc; // the last constructed allocation before the registration
            } else if (insns[p] instanceof VarInsnNode v && v.getOpcode() == Opcodes.ALOAD && v.var == 0) {
                sawAload0 = true;
            }
        }
        if (newType != null) return newType;
        // The type is returned as an internal name with slashes; the caller turns it into dotted
        // form for display.
        return sawAload0 ? cn.name : null;
    }

    /** A dotted class name (has a package separator, capitalised last segment, no spaces). */
    private static boolean looksLikeClassName(String s) {
        int dot = s.lastIndexOf('.');
        // "org.example.Foo" passes; "Foo" has no dot, "org.example.foo" has a lowercase last
        // segment, and "org.example." has nothing after the dot, so all three fail.
        return dot > 0 && s.indexOf(' ') < 0 && Character.isJavaIdentifierStart(s.charAt(0))
            && dot + 1 < s.length() && Character.isUpperCase(s.charAt(dot + 1));
    }

    private static String dotted(String internalName) {
        return internalName.replace('/', '.');
    }

    private static String simpleName(String dotted) {
        int dot = dotted.lastIndexOf('.');
        // With no dot the whole string is the simple name, so "Foo" stays "Foo".
        return dot < 0 ? dotted : dotted.substring(dot + 1);
    }
}
