/*
 * Streams the class through an ASM visitor chain and prepends one static call at the start of each
 * matching method's code. It counts the matches and returns the rewritten bytes only when exactly
 * two methods were patched.
 */
package dev.dortetra.cloudready.runtime;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites {@code Runtime.exit(int)} and {@code Runtime.halt(int)} so that each first
 * calls the exit gate with the status code and then runs its original body. Both are
 * patched since either one ends the process.
 */
public final class RuntimeExitPatch {

    /**
     * ASM expects the internal class name, with slashes in place of dots.
     */
    private static final String GATE_INTERNAL = ExitAgent.GATE_CLASS.replace('.', '/');

    private RuntimeExitPatch() {}

    public static byte[] patch(byte[] runtimeClass) {
        ClassReader reader = new ClassReader(runtimeClass);
        // Flag 0 means ASM computes neither frames nor max sizes. The injected call has no
        // branches, so existing frames stay valid, and visitMaxs below adjusts the stack size by
        // hand.
        ClassWriter writer = new ClassWriter(reader, 0);
        // A one-element array lets the anonymous visitor increment the count.
        int[] patched = {0};
        reader.accept(
                new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(
                            int access, String name, String descriptor, String signature, String[] exceptions) {
                        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                        if (!isExit(access, name, descriptor)) {
                            return mv;
                        }
                        patched[0]++;
                        return new MethodVisitor(Opcodes.ASM9, mv) {
                            @Override
                            public void visitCode() {
                                super.visitCode();
                                // For these instance methods slot 0 holds this, so slot 1 is the
                                // int status.
                                super.visitVarInsn(Opcodes.ILOAD, 1);
                                super.visitMethodInsn(
                                        Opcodes.INVOKESTATIC, GATE_INTERNAL, "check", "(I)V", false);
                            }

                            @Override
                            public void visitMaxs(int maxStack, int maxLocals) {
                                // The pushed int needs one stack slot, so a body whose own max
                                // stack is 0 would otherwise be too small.
                                super.visitMaxs(Math.max(maxStack, 1), maxLocals);
                            }
                        };
                    }
                },
                0);
        if (patched[0] != 2) {
            throw new IllegalStateException(
                    "expected Runtime.exit(int) and Runtime.halt(int), patched " + patched[0]);
        }
        return writer.toByteArray();
    }

    private static boolean isExit(int access, String name, String descriptor) {
        return (access & Opcodes.ACC_STATIC) == 0
                && ("exit".equals(name) || "halt".equals(name))
                && "(I)V".equals(descriptor);
    }
}
