/*
 * Routes a class's System.getProperty and System.setProperty calls to SessionContext, whose
 * methods of the same names and shapes give each session its own view of the properties. A class
 * with no such call is returned as it came.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites {@code System.getProperty(String[, String])} and {@code System.setProperty(String, String)}
 * into the session-aware calls of {@code SessionContext}.
 */
final class SystemPropertyTransformer {

    private static final String SYSTEM = "java/lang/System";
    private static final String CONTEXT = "dev/dortetra/cloudready/transform/rt/SessionContext";

    private SystemPropertyTransformer() {}

    static byte[] transform(byte[] classBytes, ClassLoader loader) {
        if (!callsProperties(classBytes)) return classBytes;
        // The replacement has the same stack effect, so frames and maxima stay as they are.
        ClassWriter writer = new SafeClassWriter(0, loader);
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9,
                        super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc,
                            boolean itf) {
                        if (isPropertyCall(opcode, owner, method, desc)) owner = CONTEXT;
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    private static boolean isPropertyCall(int opcode, String owner, String name, String desc) {
        if (opcode != Opcodes.INVOKESTATIC || !SYSTEM.equals(owner)) return false;
        return ("getProperty".equals(name) && ("(Ljava/lang/String;)Ljava/lang/String;".equals(desc)
                        || "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;".equals(desc)))
                || ("setProperty".equals(name)
                        && "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;".equals(desc));
    }

    private static boolean callsProperties(byte[] classBytes) {
        boolean[] found = {false};
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc,
                            boolean itf) {
                        found[0] |= isPropertyCall(opcode, owner, method, desc);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }
}
