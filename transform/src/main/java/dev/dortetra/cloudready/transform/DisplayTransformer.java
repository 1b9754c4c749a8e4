/*
 * Rewrites, in every method, static calls to the Display class that take no arguments and return a
 * Display, and that GlobalStateSignatures flags as interfering. Each such call becomes a call to
 * SessionContext.getDisplay(). All other instructions pass through unchanged. The replacement has
 * the same descriptor and stack effect, so no surrounding code needs adjusting.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.GlobalStateSignatures;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Bytecode transformer that redirects static {@code Display} accessors returning a
 * {@code Display}, when {@link GlobalStateSignatures} reports them as interfering, to
 * {@code dev/dortetra/cloudready/transform/rt/SessionContext.getDisplay()}.
 */
public final class DisplayTransformer extends ClassVisitor {

    /** The Display class this transformer intercepts. */
    private static final String DISPLAY_CLASS = "org/eclipse/swt/widgets/Display";

    public static byte[] transform(byte[] classBytes, ClassLoader loader) {
        ClassReader reader = new ClassReader(classBytes);
        // COMPUTE_FRAMES rebuilds stack map frames, and the loader is passed into SafeClassWriter
        // for that recomputation.
        ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        DisplayTransformer transformer = new DisplayTransformer(writer);
        reader.accept(transformer, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    private static final String DISPLAY_DESC = "Lorg/eclipse/swt/widgets/Display;";
    private static final String SESSION_CONTEXT =
            "dev/dortetra/cloudready/transform/rt/SessionContext";

    private DisplayTransformer(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Every method, including constructors and static initializers, is routed through the
        // rewriter.
        return new DisplayCallRewriter(mv);
    }

    private static class DisplayCallRewriter extends MethodVisitor {

        DisplayCallRewriter(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitMethodInsn(
                int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // The owner, the analysis flag and the exact descriptor must all match. For example, a
            // flagged accessor whose descriptor is ()Lorg/eclipse/swt/widgets/Display; is
            // redirected, while a Display method with parameters is left alone.
            if (opcode == Opcodes.INVOKESTATIC
                    && DISPLAY_CLASS.equals(owner)
                    && GlobalStateSignatures.isInterferingCall(owner, name)
                    && ("()" + DISPLAY_DESC).equals(descriptor)) {
                // isInterface is false because SessionContext is called as a class, whatever flag
                // the original call carried.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "getDisplay",
                        "()" + DISPLAY_DESC, false);
            } else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
        }
    }

}
