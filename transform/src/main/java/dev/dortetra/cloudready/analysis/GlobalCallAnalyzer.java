/*
 * Scans every method body of a class for direct method calls whose owner.name key appears in one
 * of two signature tables. A RUNTIME_HANDLED_CALLS match yields a SAFE finding, and an
 * INTERFERING_CALLS match yields an ISOLATE finding. Calls found in neither table produce nothing.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class GlobalCallAnalyzer {

    private GlobalCallAnalyzer() {}

    public static List<Finding> analyze(ClassNode cn) {
        List<Finding> findings = new ArrayList<>();
        for (MethodNode method : cn.methods) {
            String enclosing = method.name + method.desc;  // method + signature, like "run()V"
            for (var it = method.instructions.iterator(); it.hasNext(); ) {
                AbstractInsnNode insn = it.next();
                // Only MethodInsnNode calls are matched; invokedynamic sites are not examined
                // here.
                if (!(insn instanceof MethodInsnNode call)) continue;
                // The key omits the descriptor, so all overloads of a name share one table entry.
                String key = call.owner + "." + call.name;
                // Calls handled by the runtime are reported as SAFE.
                String handled = GlobalStateSignatures.RUNTIME_HANDLED_CALLS.get(key);
                // The runtime-handled table is checked first, so a key present in both tables is
                // reported SAFE.
                if (handled != null) {
                    findings.add(Finding.call(cn.name, enclosing, call.desc, key,
                            SessionInterference.SAFE, handled));
                    continue;
                }
                String reason = GlobalStateSignatures.INTERFERING_CALLS.get(key);
                if (reason != null) {
                    findings.add(Finding.call(cn.name, enclosing, call.desc, key,
                            SessionInterference.ISOLATE, reason));
                }
            }
        }
        return findings;
    }
}
