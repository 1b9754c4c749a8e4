/*
 * The thread-keyed form of field isolation: each isolated static field of an owner is held in a
 * ThreadLocal of the runtime, a public static CloudReady_tl$<field> that the CloudReady_init
 * method, called first by the class initializer, creates with the field's zero value. A store in
 * the class initializer replaces it by a ConstantThreadLocal of the stored value, so every thread
 * starts from it; a reference field with a simple producer that the initializer does not read
 * back gets a SupplierThreadLocal over a CloudReady_supply$<field> method, so each thread starts
 * from its own instance. Any other get or put, in the owner or another class, goes to the
 * ThreadLocal.
 */
package dev.dortetra.cloudready.transform;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * ThreadLocal-backed rewriting of isolated static fields, keyed by owner → field → descriptor.
 */
final class StaticFieldTransformer {

    static final String TL_PREFIX = "CloudReady_tl$";
    private static final String THREAD_LOCAL = "java/lang/ThreadLocal";
    private static final String CONSTANT = "dev/dortetra/cloudready/transform/rt/ConstantThreadLocal";
    private static final String SUPPLIER = "dev/dortetra/cloudready/transform/rt/SupplierThreadLocal";

    private StaticFieldTransformer() {}

    /** Whether the class already holds a {@code CloudReady_tl$} field. */
    static boolean isAlreadyTransformed(byte[] classBytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return cn.fields.stream().anyMatch(f -> f.name.startsWith(TL_PREFIX));
    }

    /** Rewrites an owner of isolated fields: its fields become ThreadLocals, and all isolated accesses use them. */
    static byte[] transform(byte[] classBytes, ClassLoader loader, Map<String, Map<String, String>> isolated) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);
        Map<String, String> own = isolated.getOrDefault(cn.name, Map.of());
        MethodNode clinit = cn.methods.stream().filter(m -> "<clinit>".equals(m.name)).findFirst().orElse(null);
        Set<String> supplied = new LinkedHashSet<>();
        if (clinit != null) {
            Set<String> read = new LinkedHashSet<>();
            for (AbstractInsnNode insn : clinit.instructions)
                if (insn.getOpcode() == Opcodes.GETSTATIC && insn instanceof FieldInsnNode fi && fi.owner.equals(cn.name))
                    read.add(fi.name);
            own.forEach((name, desc) -> {
                if (StaticFieldSlotTransformer.isReference(desc) && !read.contains(name)) supplied.add(name);
            });
        }
        Map<String, InsnList> producers = FieldInitializerExtractor.extract(classBytes, supplied);
        for (MethodNode m : cn.methods)
            rewriteAccesses(cn.name, m, m == clinit, isolated, producers.keySet());

        MethodNode init = new MethodNode(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                StaticFieldSlotTransformer.INIT, "()V", null, null);
        own.forEach((name, desc) -> {
            String tl = TL_PREFIX + name;
            cn.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                    tl, "L" + THREAD_LOCAL + ";", null, null));
            InsnList producer = producers.get(name);
            if (producer != null) {
                String supplier = StaticFieldSlotTransformer.SUPPLY_PREFIX + name;
                MethodNode supply = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        supplier, "()Ljava/lang/Object;", null, null);
                supply.instructions.add(producer);
                supply.instructions.add(new InsnNode(Opcodes.ARETURN));
                cn.methods.add(supply);
                init.visitTypeInsn(Opcodes.NEW, SUPPLIER);
                init.visitInsn(Opcodes.DUP);
                init.visitLdcInsn(Type.getObjectType(cn.name));
                init.visitLdcInsn(supplier);
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, SUPPLIER, "<init>",
                        "(Ljava/lang/Class;Ljava/lang/String;)V", false);
            } else {
                init.visitTypeInsn(Opcodes.NEW, CONSTANT);
                init.visitInsn(Opcodes.DUP);
                if (StaticFieldSlotTransformer.isPrimitive(desc)) {
                    StaticFieldSlotTransformer.pushZero(init, desc.charAt(0));
                    StaticFieldSlotTransformer.box(init, desc.charAt(0));
                } else {
                    init.visitInsn(Opcodes.ACONST_NULL);
                }
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, CONSTANT, "<init>", "(Ljava/lang/Object;)V", false);
            }
            init.visitFieldInsn(Opcodes.PUTSTATIC, cn.name, tl, "L" + THREAD_LOCAL + ";");
        });
        init.visitInsn(Opcodes.RETURN);
        cn.methods.add(init);
        if (clinit == null) {
            clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            clinit.instructions.add(new InsnNode(Opcodes.RETURN));
            cn.methods.add(clinit);
        }
        clinit.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, cn.name,
                StaticFieldSlotTransformer.INIT, "()V", false));
        return write(cn, loader);
    }

    /** Rewrites the isolated accesses of a class that owns none of the isolated fields. */
    static byte[] rewriteCrossClassAccesses(byte[] classBytes, ClassLoader loader,
            Map<String, Map<String, String>> isolated) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);
        boolean changed = false;
        for (MethodNode m : cn.methods)
            changed |= rewriteAccesses(cn.name, m, false, isolated, Set.of());
        return changed ? write(cn, loader) : classBytes;
    }

    private static boolean rewriteAccesses(String className, MethodNode m, boolean isClinit,
            Map<String, Map<String, String>> isolated, Set<String> supplied) {
        boolean changed = false;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof FieldInsnNode fi)
                    || (fi.getOpcode() != Opcodes.GETSTATIC && fi.getOpcode() != Opcodes.PUTSTATIC)
                    || !isolated.getOrDefault(fi.owner, Map.of()).containsKey(fi.name)) continue;
            String tl = TL_PREFIX + fi.name, tlDesc = "L" + THREAD_LOCAL + ";";
            MethodNode code = new MethodNode();
            if (fi.getOpcode() == Opcodes.GETSTATIC) {
                code.visitFieldInsn(Opcodes.GETSTATIC, fi.owner, tl, tlDesc);
                code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, THREAD_LOCAL, "get", "()Ljava/lang/Object;", false);
                StaticFieldSlotTransformer.cast(code, fi.desc);
            } else {
                if (StaticFieldSlotTransformer.isPrimitive(fi.desc))
                    StaticFieldSlotTransformer.box(code, fi.desc.charAt(0));
                if (isClinit && fi.owner.equals(className) && !supplied.contains(fi.name)) {
                    // The class initializer's value is where every thread starts.
                    code.visitTypeInsn(Opcodes.NEW, CONSTANT);
                    code.visitInsn(Opcodes.DUP_X1);
                    code.visitInsn(Opcodes.SWAP);
                    code.visitMethodInsn(Opcodes.INVOKESPECIAL, CONSTANT, "<init>", "(Ljava/lang/Object;)V", false);
                    code.visitFieldInsn(Opcodes.PUTSTATIC, fi.owner, tl, tlDesc);
                } else {
                    code.visitFieldInsn(Opcodes.GETSTATIC, fi.owner, tl, tlDesc);
                    code.visitInsn(Opcodes.SWAP);
                    code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, THREAD_LOCAL, "set", "(Ljava/lang/Object;)V", false);
                }
            }
            m.instructions.insertBefore(fi, code.instructions);
            m.instructions.remove(fi);
            changed = true;
        }
        return changed;
    }

    private static byte[] write(ClassNode cn, ClassLoader loader) {
        ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        cn.accept(writer);
        return writer.toByteArray();
    }
}
