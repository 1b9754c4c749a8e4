/*
 * Instruments classes that PropagationShapes.isThreadSubclass accepts, so that each instance
 * captures the session current at construction and restores it when run() starts. transform first
 * probes the class with two header-only scans, declaresRun and hasSessionField, and feeds the
 * results into that predicate. One rewriting pass then adds a public volatile synthetic Object
 * field, stores SessionContext.current() into it right after the Thread super-constructor call,
 * and calls SessionContext.setCurrent with it at the top of run(). A class the predicate rejects
 * comes back as the same array it was given.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Round-trips the session across {@link Thread}'s own seam: the constructor stores the current
 * session on the instance and {@code run()} makes it current when it starts.
 */
public final class ThreadSessionPropagationTransformer {

    private static final String SESSION_CONTEXT = "dev/dortetra/cloudready/transform/rt/SessionContext";
    private static final String SESSION_HANDLE = "dev/dortetra/cloudready/transform/rt/SessionHandle";
    /**
     * The descriptor of SessionContext.current(), which takes no arguments and returns a
     * SessionHandle.
     */
    private static final String CURRENT_DESC = "()L" + SESSION_HANDLE + ";";
    /**
     * The descriptor of SessionContext.setCurrent, which takes a SessionHandle and returns void.
     */
    private static final String SET_CURRENT_DESC = "(L" + SESSION_HANDLE + ";)V";
    private static final String THREAD = "java/lang/Thread";

    /**
     * hasSessionField reports whether this name is already present, and that answer goes to
     * PropagationShapes.isThreadSubclass.
     */
    static final String SESSION_FIELD = "CloudReady_session";
    /**
     * The field is typed Object, so run() must cast it to SessionHandle before it calls
     * setCurrent.
     */
    private static final String SESSION_FIELD_DESC = "Ljava/lang/Object;";

    private ThreadSessionPropagationTransformer() {}

    public static byte[] transform(byte[] classBytes, ClassLoader loader) {
        // One reader supplies the class name, the superclass and both probe scans, since a
        // ClassReader can be accepted repeatedly.
        var probe = new ClassReader(classBytes);
        if (!PropagationShapes.isThreadSubclass(
                probe.getClassName(),
                probe.getSuperName(),
                declaresRun(probe),
                hasSessionField(probe))) {
            return classBytes;
        }
        // The owner is captured here for the GETFIELD and PUTFIELD instructions that the anonymous
        // visitors emit.
        final String owner = probe.getClassName();
        var writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        new ClassReader(classBytes)
                .accept(
                        new ClassVisitor(Opcodes.ASM9, writer) {
                            @Override
                            public MethodVisitor visitMethod(
                                    int access,
                                    String name,
                                    String desc,
                                    String signature,
                                    String[] exceptions) {
                                var mv = super.visitMethod(access, name, desc, signature, exceptions);
                                // A null visitor means the writer drops this method, so nothing is
                                // inserted.
                                if (mv == null) return null;
                                // Only the no-argument void run() is instrumented; an overload
                                // such as run(String) is left alone.
                                if ("run".equals(name) && "()V".equals(desc)) {
                                    return new MethodVisitor(Opcodes.ASM9, mv) {
                                        @Override
                                        public void visitCode() {
                                            // Emitting right after visitCode makes these the first
                                            // instructions of the body. A null field value passes
                                            // CHECKCAST unchanged and reaches setCurrent as null.
                                            super.visitCode();
                                            // make the stored session current before the body runs
                                            super.visitVarInsn(Opcodes.ALOAD, 0);
                                            super.visitFieldInsn(
                                                    Opcodes.GETFIELD,
                                                    owner,
                                                    SESSION_FIELD,
                                                    SESSION_FIELD_DESC);
                                            super.visitTypeInsn(Opcodes.CHECKCAST, SESSION_HANDLE);
                                            super.visitMethodInsn(
                                                    Opcodes.INVOKESTATIC,
                                                    SESSION_CONTEXT,
                                                    "setCurrent",
                                                    SET_CURRENT_DESC,
                                                    false);
                                        }
                                    };
                                }
                                // Every constructor gets this visitor, but a store is emitted only
                                // after an INVOKESPECIAL of java/lang/Thread.<init>. A constructor
                                // that delegates through this(...) therefore gets none.
                                if ("<init>".equals(name)) {
                                    return new MethodVisitor(Opcodes.ASM9, mv) {
                                        // This flag limits each constructor to the first matching
                                        // call, so a later new Thread(...) in the body adds no
                                        // further store.
                                        private boolean stored;

                                        @Override
                                        public void visitMethodInsn(
                                                int opcode,
                                                String methodOwner,
                                                String methodName,
                                                String methodDesc,
                                                boolean isInterface) {
                                            // The original call is emitted first, so the store
                                            // that follows runs after the Thread constructor has
                                            // returned.
                                            super.visitMethodInsn(
                                                    opcode, methodOwner, methodName, methodDesc, isInterface);
                                            // the instance is uninitialized until super() runs: store AFTER the Thread ctor
                                            if (!stored
                                                    && opcode == Opcodes.INVOKESPECIAL
                                                    && "<init>".equals(methodName)
                                                    && THREAD.equals(methodOwner)) {
                                                stored = true;
                                                // The stack is built as this, then current(), which
                                                // is the order PUTFIELD consumes.
                                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                                super.visitMethodInsn(
                                                        Opcodes.INVOKESTATIC,
                                                        SESSION_CONTEXT,
                                                        "current",
                                                        CURRENT_DESC,
                                                        false);
                                                super.visitFieldInsn(
                                                        Opcodes.PUTFIELD,
                                                        owner,
                                                        SESSION_FIELD,
                                                        SESSION_FIELD_DESC);
                                            }
                                        }
                                    };
                                }
                                return mv;
                            }

                            @Override
                            public void visitEnd() {
                                // Adding the field in visitEnd declares it exactly once per
                                // rewritten class. Because it is volatile, each read in run() sees
                                // the most recent write.
                                super.visitField(
                                                Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC,
                                                SESSION_FIELD,
                                                SESSION_FIELD_DESC,
                                                null,
                                                null)
                                        .visitEnd();
                                super.visitEnd();
                            }
                        },
                        ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    private static boolean declaresRun(ClassReader reader) {
        // A one-element array lets the anonymous visitor hand its result back to this method.
        final boolean[] found = {false};
        reader.accept(
                new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(
                            int access,
                            String name,
                            String descriptor,
                            String signature,
                            String[] exceptions) {
                        if ("run".equals(name) && "()V".equals(descriptor)) {
                            found[0] = true;
                        }
                        // Returning null means no method body is visited, since only names and
                        // descriptors matter here.
                        return null;
                    }
                },
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    private static boolean hasSessionField(ClassReader reader) {
        final boolean[] found = {false};
        reader.accept(
                new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public FieldVisitor visitField(
                            int access, String name, String descriptor, String signature, Object value) {
                        if (SESSION_FIELD.equals(name)) {
                            found[0] = true;
                        }
                        // Returning null skips field attributes; only the field's name is checked.
                        return null;
                    }
                },
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }
}
