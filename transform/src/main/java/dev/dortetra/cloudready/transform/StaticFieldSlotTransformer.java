/*
 * Moves a class's isolated static fields into per-session slots of the runtime's SessionScope and
 * routes every static access to a slotted key, in this class or another, through that scope.
 * Each owned key gets a public static int CloudReady_slot$<field> holding its runtime slot index,
 * filled by the CloudReady_init method that the class initializer calls first; the owned keys are
 * listed in the CloudReady_slotted constant, which marks the class as transformed. A class
 * initializer's store becomes the slot's default, shared by the sessions. A reference field whose
 * initial value is a simple producer (see FieldInitializerExtractor), that the initializer does not
 * read back and that is replayed, gets a CloudReady_supply$<field> method instead, so each
 * session starts from its own instance. A primitive slot defaults to its zero value.
 */
package dev.dortetra.cloudready.transform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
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
 * Slot-table rewriting of static fields, driven by the slot map of {@link SlotFieldClassTransformer}.
 */
public final class StaticFieldSlotTransformer {

    static final String MARKER = "CloudReady_slotted";
    static final String SLOT_PREFIX = "CloudReady_slot$";
    static final String INIT = "CloudReady_init";
    static final String SUPPLY_PREFIX = "CloudReady_supply$";
    private static final String SCOPE = "dev/dortetra/cloudready/transform/rt/SessionScope";

    private StaticFieldSlotTransformer() {}

    /** Whether the class already carries the {@code CloudReady_slotted} marker. */
    public static boolean isAlreadyTransformed(byte[] classBytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return cn.fields.stream().anyMatch(f -> MARKER.equals(f.name));
    }

    /** The keys ({@code "Owner.field"}) that a transformed class slots itself; empty for any other class. */
    public static Set<String> ownSlottedKeys(byte[] classBytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return ownSlottedKeys(cn);
    }

    public static Set<String> ownSlottedKeys(ClassNode cn) {
        Set<String> keys = new LinkedHashSet<>();
        for (FieldNode f : cn.fields)
            if (MARKER.equals(f.name) && f.value instanceof String list && !list.isEmpty())
                for (String field : list.split(","))
                    keys.add(cn.name + "." + field);
        return keys;
    }

    /**
     * Rewrites {@code classBytes}: the keys of {@code slotOf} owned by this class become slots, and
     * every static access to a key of {@code slotOf}, directly or through {@code aliasOf}, reads or
     * writes the slot. Returns the input when nothing is slotted or accessed.
     */
    public static byte[] transform(byte[] classBytes, ClassLoader loader, Map<String, Integer> slotOf,
            Map<String, String> typeOf, Set<Integer> noReplaySlots, Map<String, String> aliasOf) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);
        List<FieldNode> own = new ArrayList<>();
        for (FieldNode f : cn.fields)
            if ((f.access & Opcodes.ACC_STATIC) != 0 && slotOf.containsKey(cn.name + "." + f.name))
                own.add(f);
        MethodNode clinit = cn.methods.stream().filter(m -> "<clinit>".equals(m.name)).findFirst().orElse(null);
        Set<String> readInClinit = new LinkedHashSet<>();
        if (clinit != null)
            for (AbstractInsnNode insn : clinit.instructions)
                if (insn.getOpcode() == Opcodes.GETSTATIC && insn instanceof FieldInsnNode fi && fi.owner.equals(cn.name))
                    readInClinit.add(fi.name);

        boolean rewritten = false;
        for (MethodNode m : cn.methods)
            rewritten |= rewriteAccesses(cn.name, m, m == clinit, slotOf, aliasOf);
        if (own.isEmpty() && !rewritten) return classBytes;

        if (!own.isEmpty()) {
            // Suppliers: replayed reference fields with a simple producer that the initializer never reads back.
            Set<String> supplied = new LinkedHashSet<>();
            for (FieldNode f : own)
                if (isReference(f.desc) && !readInClinit.contains(f.name)
                        && !noReplaySlots.contains(slotOf.get(cn.name + "." + f.name)))
                    supplied.add(f.name);
            Map<String, InsnList> producers = FieldInitializerExtractor.extract(classBytes, supplied);
            MethodNode init = new MethodNode(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, INIT, "()V", null, null);
            List<String> names = new ArrayList<>();
            for (FieldNode f : own) {
                String key = cn.name + "." + f.name, slotField = SLOT_PREFIX + f.name;
                names.add(f.name);
                cn.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        slotField, "I", null, null));
                init.visitLdcInsn(key);
                init.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "slotFor", "(Ljava/lang/String;)I", false);
                init.visitFieldInsn(Opcodes.PUTSTATIC, cn.name, slotField, "I");
                if (isPrimitive(f.desc)) {
                    init.visitFieldInsn(Opcodes.GETSTATIC, cn.name, slotField, "I");
                    pushZero(init, f.desc.charAt(0));
                    box(init, f.desc.charAt(0));
                    init.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "setDefault", "(ILjava/lang/Object;)V", false);
                }
                InsnList producer = producers.get(f.name);
                if (producer != null) {
                    String supplier = SUPPLY_PREFIX + f.name;
                    MethodNode supply = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                            supplier, "()Ljava/lang/Object;", null, null);
                    supply.instructions.add(producer);
                    supply.instructions.add(new InsnNode(Opcodes.ARETURN));
                    cn.methods.add(supply);
                    init.visitFieldInsn(Opcodes.GETSTATIC, cn.name, slotField, "I");
                    init.visitLdcInsn(Type.getObjectType(cn.name));
                    init.visitLdcInsn(supplier);
                    init.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "registerSupplier",
                            "(ILjava/lang/Class;Ljava/lang/String;)V", false);
                }
            }
            init.visitInsn(Opcodes.RETURN);
            cn.methods.add(init);
            cn.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                    MARKER, "Ljava/lang/String;", null, String.join(",", names)));
            if (clinit == null) {
                clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                clinit.instructions.add(new InsnNode(Opcodes.RETURN));
                cn.methods.add(clinit);
            }
            clinit.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, cn.name, INIT, "()V", false));
        }
        ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        cn.accept(writer);
        return writer.toByteArray();
    }

    /** Replaces each static get or put of a slotted key in {@code m}; true when any was replaced. */
    private static boolean rewriteAccesses(String className, MethodNode m, boolean isClinit,
            Map<String, Integer> slotOf, Map<String, String> aliasOf) {
        boolean changed = false;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof FieldInsnNode fi)
                    || (fi.getOpcode() != Opcodes.GETSTATIC && fi.getOpcode() != Opcodes.PUTSTATIC)) continue;
            String key = fi.owner + "." + fi.name;
            String target = aliasOf.getOrDefault(key, key);
            if (!slotOf.containsKey(target)) continue;
            int dot = target.lastIndexOf('.');
            String owner = target.substring(0, dot), slotField = SLOT_PREFIX + target.substring(dot + 1);
            MethodNode code = new MethodNode();
            if (fi.getOpcode() == Opcodes.GETSTATIC) {
                code.visitFieldInsn(Opcodes.GETSTATIC, owner, slotField, "I");
                code.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "get", "(I)Ljava/lang/Object;", false);
                cast(code, fi.desc);
            } else {
                if (isPrimitive(fi.desc)) box(code, fi.desc.charAt(0));
                code.visitFieldInsn(Opcodes.GETSTATIC, owner, slotField, "I");
                if (isClinit && owner.equals(className)) {
                    // The class initializer's value is where every session starts.
                    code.visitInsn(Opcodes.SWAP);
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "setDefault", "(ILjava/lang/Object;)V", false);
                } else {
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "set", "(Ljava/lang/Object;I)V", false);
                }
            }
            m.instructions.insertBefore(fi, code.instructions);
            m.instructions.remove(fi);
            changed = true;
        }
        return changed;
    }

    static void cast(MethodVisitor mv, String desc) {
        if (isPrimitive(desc)) unbox(mv, desc.charAt(0));
        else if (!"Ljava/lang/Object;".equals(desc))
            mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getType(desc).getInternalName());
    }

    static boolean isReference(String desc) {
        return !isPrimitive(desc) && !"Ljava/lang/String;".equals(desc);
    }

    /** Whether {@code desc} is a primitive field descriptor. */
    public static boolean isPrimitive(String desc) {
        return desc.length() == 1 && "ZBCSIJFD".indexOf(desc.charAt(0)) >= 0;
    }

    static void pushZero(MethodVisitor mv, char type) {
        switch (type) {
            case 'J' -> mv.visitInsn(Opcodes.LCONST_0);
            case 'F' -> mv.visitInsn(Opcodes.FCONST_0);
            case 'D' -> mv.visitInsn(Opcodes.DCONST_0);
            default -> mv.visitInsn(Opcodes.ICONST_0);
        }
    }

    /** Boxes the primitive of {@code type} on top of the stack. */
    public static void box(MethodVisitor mv, char type) {
        String wrapper = wrapper(type);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf",
                "(" + type + ")L" + wrapper + ";", false);
    }

    /** Casts the object on top of the stack to the wrapper of {@code type} and unboxes it. */
    public static void unbox(MethodVisitor mv, char type) {
        String wrapper = wrapper(type);
        mv.visitTypeInsn(Opcodes.CHECKCAST, wrapper);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper,
                Type.getType(String.valueOf(type)).getClassName() + "Value", "()" + type, false);
    }

    private static String wrapper(char type) {
        return switch (type) {
            case 'Z' -> "java/lang/Boolean";
            case 'B' -> "java/lang/Byte";
            case 'C' -> "java/lang/Character";
            case 'S' -> "java/lang/Short";
            case 'I' -> "java/lang/Integer";
            case 'J' -> "java/lang/Long";
            case 'F' -> "java/lang/Float";
            case 'D' -> "java/lang/Double";
            default -> throw new IllegalArgumentException("not a primitive: " + type);
        };
    }
}
