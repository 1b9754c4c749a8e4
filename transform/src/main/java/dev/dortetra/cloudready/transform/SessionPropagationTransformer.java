/*
 * Rewrites a class so that every call which PropagationShapes.taskArgIndex reports as handing off
 * a task receives that task after it has gone through SessionContext.inSession. transform reads
 * the class with expanded frames. visitMethod buffers each surviving method in a MethodNode. When
 * the method ends, wrapSubmitSites inserts the wrapping instructions before each matching call,
 * and only then is the buffered method replayed into the writer. The writer recomputes stack map
 * frames, so the inserted stores, calls and loads need no hand-written frames.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Moves a session across every async hand-off by wrapping the hand-off call site, instead of the
 * closure. For each call that {@link PropagationShapes#taskArgIndex} recognises as submitting a
 * task, the transformer spills the trailing arguments into fresh locals, passes the task through
 * {@code SessionContext.inSession(task)}, and reloads the trailing arguments on top of the result.
 */
public final class SessionPropagationTransformer extends ClassVisitor {

    private static final String SESSION_CONTEXT = "dev/dortetra/cloudready/transform/rt/SessionContext";

    public static byte[] transform(byte[] classBytes, ClassLoader loader) {
        var reader = new ClassReader(classBytes);
        // COMPUTE_FRAMES makes the writer rebuild frames around the inserted instructions, with
        // the given loader passed to the writer. EXPAND_FRAMES hands the MethodNode uncompressed
        // frames.
        var writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        reader.accept(new SessionPropagationTransformer(writer), ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    private SessionPropagationTransformer(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String name, String descriptor, String signature, String[] exceptions) {
        var delegate = super.visitMethod(access, name, descriptor, signature, exceptions);
        // A null delegate means the downstream visitor drops this method, so there is nothing to
        // buffer or rewrite.
        if (delegate == null) {
            return null;
        }
        // Buffer the method so a whole hand-off site can be rewritten with a scratch local.
        return new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
            @Override
            public void visitEnd() {
                // The rewrite has to run before accept, because accept streams the finished
                // instruction list to the writer.
                wrapSubmitSites(this);
                accept(delegate);
            }
        };
    }

    private static void wrapSubmitSites(MethodNode mn) {
        // Scratch locals start at the method's old maxLocals, so they cannot overlap a slot the
        // method already uses. Each site takes fresh slots, and slots are never shared between
        // sites.
        int nextLocal = mn.maxLocals;
        // Iterating a snapshot array keeps the newly inserted instructions out of the scan.
        for (AbstractInsnNode insn : mn.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode call)) {
                continue;
            }
            int taskIdx = PropagationShapes.taskArgIndex(call.owner, call.desc);
            // A negative index means the call is not a recognised hand-off.
            if (taskIdx < 0) {
                continue;
            }
            var args = Type.getArgumentTypes(call.desc);
            String taskDesc = args[taskIdx].getDescriptor();
            // The inSession descriptor takes and returns the task's own type, so the wrapped value
            // can stand in for the argument without a cast; a Runnable task gives
            // (Ljava/lang/Runnable;)Ljava/lang/Runnable;.
            String inSession = "(" + taskDesc + ")" + taskDesc;
            // For a descriptor (Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;) with the
            // task at index 0, trailing is 3 - 1 - 0 = 2.
            int trailing = args.length - 1 - taskIdx;

            var pre = new InsnList();
            if (trailing == 0) {
                // The task is on top of the stack: wrap it in place.
                pre.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC, SESSION_CONTEXT, "inSession", inSession, false));
            } else {
                // Park the end-aligned arguments so the task surfaces on top, wrap it, then rebuild
                // the arguments in order above the wrapped task.
                int[] slot = new int[trailing];
                // The stores run from the last argument to the first, because the last argument
                // sits on top of the stack. slot[j] stays in declaration order so that the
                // ascending reload loop restores the original order; a long or double advances
                // nextLocal by 2.
                for (int j = trailing - 1; j >= 0; j--) {
                    var ty = args[taskIdx + 1 + j];
                    slot[j] = nextLocal;
                    nextLocal += ty.getSize();
                    // getOpcode picks the typed store for the argument, such as LSTORE for a long
                    // or ASTORE for a reference; the matching ILOAD mapping below picks the typed
                    // load.
                    pre.add(new VarInsnNode(ty.getOpcode(Opcodes.ISTORE), slot[j]));
                }
                pre.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC, SESSION_CONTEXT, "inSession", inSession, false));
                for (int j = 0; j < trailing; j++) {
                    var ty = args[taskIdx + 1 + j];
                    pre.add(new VarInsnNode(ty.getOpcode(Opcodes.ILOAD), slot[j]));
                }
            }
            // The spill, wrap and reload sequence goes directly before the call, so the call still
            // finds its arguments in their original order with the wrapped task in place of the
            // original.
            mn.instructions.insertBefore(call, pre);
        }
        // This keeps the buffered method's maxLocals large enough to cover every scratch slot
        // handed out above.
        mn.maxLocals = Math.max(mn.maxLocals, nextLocal);
    }
}
