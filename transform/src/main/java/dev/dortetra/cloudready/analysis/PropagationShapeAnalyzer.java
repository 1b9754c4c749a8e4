/*
 * Inspects one parsed class for two kinds of propagation site and returns them as Finding objects.
 * The first is a Thread subclass, decided by PropagationShapes from the class name, its
 * superclass, whether it declares run()V and whether it has a field named "CloudReady_session".
 * The second is any method call that PropagationShapes says takes a task argument, recorded with
 * its enclosing method, descriptor and call target.
 */
package dev.dortetra.cloudready.analysis;

import dev.dortetra.cloudready.transform.PropagationShapes;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Finds code shapes whose execution leaves the thread that opened the HTTP session: calls that
 * hand a task to another thread, and {@code Thread} subclasses that override {@code run()}.
 *
 * <p>It reports, it does not veto: the result is a list of candidates, not a build failure.
 */
public final class PropagationShapeAnalyzer {

    private PropagationShapeAnalyzer() {}

    /** Every propagation site found in one class, in method order. */
    public static List<Finding> analyze(ClassNode cn) {
        List<Finding> findings = new ArrayList<>();

        // A thread-subclass finding is added at most once per class, with location "run()V" and no
        // descriptor or target, ahead of any call-site findings.
        if (PropagationShapes.isThreadSubclass(cn.name, cn.superName, declaresRun(cn), hasSessionField(cn))) {
            findings.add(Finding.propagationSite(
                cn.name,
                "run()V",
                null,
                null,
                PropagationShapes.Form.THREAD_SUBCLASS.label(),
                "extends Thread and overrides run() — no task argument to wrap, so the "
                    + "session has to be stored at construction"));
        }

        for (MethodNode method : cn.methods) {
            // The enclosing method is stored as name plus descriptor, for example
            // "submit(Ljava/lang/Runnable;)V", so overloads stay distinct.
            String enclosing = method.name + method.desc;
            for (var it = method.instructions.iterator(); it.hasNext(); ) {
                var insn = it.next();
                if (!(insn instanceof MethodInsnNode call)) {
                    continue;
                }
                // A negative index means the call is not a task handoff; otherwise it indexes the
                // call's parameters.
                int taskIdx = PropagationShapes.taskArgIndex(call.owner, call.desc);
                if (taskIdx < 0) {
                    continue;
                }
                // The index picks the task's parameter type from the descriptor; for
                // "(Ljava/lang/Runnable;)V" and index 0 this is Runnable.
                Type task = Type.getArgumentTypes(call.desc)[taskIdx];
                findings.add(Finding.propagationSite(
                    cn.name,
                    enclosing,
                    call.desc,
                    call.owner + "." + call.name,
                    PropagationShapes.formOf(call.owner).label(),
                    "hands a " + simpleName(task) + " to " + dotted(call.owner) + "." + call.name
                        + " — the task runs on a thread the submitting session does not own"));
            }
        }
        return findings;
    }

    private static boolean declaresRun(ClassNode cn) {
        return cn.methods.stream().anyMatch(m -> "run".equals(m.name) && "()V".equals(m.desc));
    }

    private static boolean hasSessionField(ClassNode cn) {
        // ASM may leave the fields list null, so the null check comes before the stream.
        return cn.fields != null
            && cn.fields.stream().anyMatch(f -> PropagationShapes.SESSION_FIELD.equals(f.name));
    }

    private static String simpleName(Type type) {
        String internal = type.getInternalName();
        return internal.substring(internal.lastIndexOf('/') + 1);
    }

    private static String dotted(String internalName) {
        return internalName.replace('/', '.');
    }
}
