/*
 * Weaves a single class for per-session isolation and returns the new bytes, or null when the
 * class should be left as it is. The weaver first collects the owners of static fields the class
 * reads or writes. It passes the class and the accepted, untransformed owners to a fresh
 * pipeline's prepare step, then transforms only the class itself. Output is returned only if it
 * still mentions the runtime package. The configured activator may also gain a marker field.
 */
package dev.dortetra.cloudready.transform;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class BundleWeaver {
    public static final String SESSION_ACTIVATOR_FIELD = "CloudReady_sessionActivator";

    private static final String RUNTIME_PACKAGE = "dev/dortetra/cloudready/transform/rt/";
    private final String isolation;
    private final OverrideConfig overrides;
    private final BytecodeHierarchy classes;
    private final Predicate<String> wovenOwner;
    private final String activator;

    public BundleWeaver(
            String isolation,
            OverrideConfig overrides,
            BytecodeHierarchy classes,
            Predicate<String> wovenOwner,
            String activator) {
        this.isolation = isolation;
        this.overrides = overrides;
        this.classes = classes;
        this.wovenOwner = wovenOwner;
        this.activator = activator;
    }

    public byte[] weave(String internalName, byte[] bytes) {
        // Null tells the caller to keep the input bytes, so a class is never woven twice.
        if (StaticFieldSlotTransformer.isAlreadyTransformed(bytes)) return null;

        // Prepare the pipeline with this class and the not yet transformed owners of
        // the static fields it uses, then transform only this class.
        Map<String, byte[]> prepared = new LinkedHashMap<>();
        // The class goes in first, and the LinkedHashMap keeps it ahead of its owners in the
        // prepare map.
        prepared.put(internalName, bytes);
        for (String owner : staticOwners(internalName, bytes)) {
            // Owners the predicate rejects are still used by this class, but the pipeline never
            // sees them.
            if (!wovenOwner.test(owner)) continue;
            byte[] ownerBytes = classes.classBytes(owner);
            // Owners that cannot be found, or that were already woven, are left out so that
            // prepare only inspects untouched bytes.
            if (ownerBytes == null || StaticFieldSlotTransformer.isAlreadyTransformed(ownerBytes)) continue;
            prepared.put(owner, ownerBytes);
        }
        // A new pipeline is built on each call, so state from one prepare step never leaks into
        // another class.
        TransformPipeline pipeline = pipeline();
        pipeline.prepare(prepared);
        // Owners only inform prepare; transformOnly is given just this class, so only its bytes
        // come back.
        byte[] woven = pipeline.transformOnly(Map.of(internalName, bytes)).get(internalName);

        // Never persist output that no longer references the runtime.
        if (!references(woven, RUNTIME_PACKAGE)) return null;
        // All three conditions must hold for the marker to be added. The dotted form is what the
        // exclusion list is checked against, so the activator a/b/Act is looked up as a.b.Act.
        if (internalName.equals(activator) && TransformCli.declaresIsolatedField(woven)
                && !overrides.noActivatorReplay().contains(internalName.replace('/', '.'))) {
            woven = withSessionActivatorMarker(woven);
        }
        return woven;
    }

    private TransformPipeline pipeline() {
        // Any isolation value other than threadlocal or none falls through to the slot-based field
        // transformer. The chosen field transformer always runs first, ahead of the four fixed
        // steps.
        FieldIsolationTransformer fields = switch (isolation) {
            case "threadlocal" -> new StaticFieldClassTransformer(classes, overrides);
            case "none" -> new NoFieldIsolationTransformer();
            default -> new SlotFieldClassTransformer(classes, overrides);
        };
        return new TransformPipeline(List.of(
                fields,
                new SessionCacheClassTransformer(classes, overrides),
                new SessionPropagationClassTransformer(classes),
                new ThreadSessionPropagationClassTransformer(classes),
                new JobSessionPropagationClassTransformer(classes)));
    }

    /**
     * Collects owners in first-seen order, without duplicates. The class itself and array types
     * (names starting with "[") are excluded. Example: GETSTATIC a/B.x twice and PUTSTATIC a/C.y
     * give [a/B, a/C].
     */
    private static List<String> staticOwners(String internalName, byte[] bytes) {
        ClassNode node = new ClassNode();
        // Frames and debug data are not needed to find field instructions, so skipping them makes
        // parsing cheaper.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        Set<String> owners = new LinkedHashSet<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if ((insn.getOpcode() == Opcodes.GETSTATIC || insn.getOpcode() == Opcodes.PUTSTATIC)
                        && insn instanceof FieldInsnNode field
                        && !field.owner.equals(internalName) && !field.owner.startsWith("[")) {
                    owners.add(field.owner);
                }
            }
        }
        return List.copyOf(owners);
    }

    private static boolean references(byte[] classBytes, String packagePrefix) {
        // ISO-8859-1 maps every byte to exactly one char, so an ASCII prefix stored in the
        // constant pool is found by a plain substring search over the raw class file.
        return new String(classBytes, StandardCharsets.ISO_8859_1).contains(packagePrefix);
    }

    private static byte[] withSessionActivatorMarker(byte[] classBytes) {
        // Flags of 0 mean no frames or maxima are recomputed. Adding a field changes no method
        // code, so the existing frames and maxima stay valid.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                // The field is added at visitEnd so that it follows every existing member. Its
                // constant value 1 is stored as a ConstantValue attribute, which makes the boolean
                // read as true.
                super.visitField(
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_FINAL,
                        SESSION_ACTIVATOR_FIELD, "Z", null, 1).visitEnd();
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
