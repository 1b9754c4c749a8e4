/*
 * Rewrites a class so that listed instance fields live in per-session slots of SessionScope rather
 * than in the object. transform first scans for any getfield or putfield on a listed key, whatever
 * its owner, and returns the input array unchanged when there is none. It then runs
 * constructorSeeds on a tree view of the constructors, which may reject the class. Finally it
 * streams the class through Rewriter and adds seed registration to the class initializer. Keys are
 * "pkg/Class.field" strings, and every emitted access looks up its slot by that same key through
 * slotFor, so the registered seed and later reads and writes meet in one slot.
 */
package dev.dortetra.cloudready.transform;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes the configured instance fields per session: every {@code getfield}/{@code putfield} of such a
 * field is redirected to a session slot, and a field that a constructor assigns with a no-arg
 * {@code new} gets a fresh instance of that type registered for its slot in the class initializer.
 *
 * <p>A constructor assignment that cannot be seeded this way (anything but a no-arg {@code new} or a
 * default value, a read of the field after the assignment, or constructors that seed different types)
 * rejects the class with an {@link IllegalStateException}.
 */
public final class SessionCacheTransformer {

	private static final String SCOPE = "dev/dortetra/cloudready/transform/rt/SessionScope";

	private SessionCacheTransformer() {}

	/**
	 * Seeds are worked out before any output is produced, so a rejected class throws without
	 * leaving partial bytes. COMPUTE_FRAMES is needed because the rewrite changes stack contents
	 * and adds branches; SafeClassWriter resolves the types that frame merging asks about.
	 */
	public static byte[] transform(byte[] classBytes, ClassLoader loader, Set<String> cacheKeys) {
		if (cacheKeys.isEmpty() || !touchesAny(classBytes, cacheKeys)) {
			return classBytes;
		}
		Map<String, String> seeds = constructorSeeds(classBytes, cacheKeys);
		ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
		new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {

			// Becomes true once the existing class initializer has been given the seed
			// registration.
			private boolean sawClinit;

			// every method gets the field rewrite; an existing class initializer also registers the seeds
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
				if (mv == null) {
					return null;
				}
				// A class initializer is wrapped only when there is something to seed, and
				// Rewriter still sits outermost, so field accesses inside it are rewritten too.
				boolean seedHere = "<clinit>".equals(name) && !seeds.isEmpty();
				sawClinit |= seedHere;
				MethodVisitor visitor = seedHere ? new SeedingVisitor(mv, seeds) : mv;
				return new Rewriter(visitor, cacheKeys);
			}

			@Override
			public void visitEnd() {
				if (!sawClinit && !seeds.isEmpty()) {
					// no class initializer to register the seeds in: add one
					MethodVisitor clinit = super.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
					clinit.visitCode();
					registerSeeds(clinit, seeds);
					clinit.visitInsn(Opcodes.RETURN);
					clinit.visitMaxs(0, 0);
					clinit.visitEnd();
				}
				super.visitEnd();
			}
		}, 0);
		return writer.toByteArray();
	}

	/** Registers a new instance of each seed type for its field's slot. */
	private static void registerSeeds(MethodVisitor mv, Map<String, String> seeds) {
		// TreeMap order makes the registration sequence depend only on the keys. Each entry leaves
		// the int slot on the stack for emitRegisterNewInstance, which also receives the seed
		// type.
		seeds.forEach((key, type) -> {
			mv.visitLdcInsn(key);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "slotFor", "(Ljava/lang/String;)I", false);
			InsnPatterns.emitRegisterNewInstance(mv, type);
		});
	}

	// registers the seeds at the start of the existing class initializer
	private static final class SeedingVisitor extends MethodVisitor {

		private final Map<String, String> seeds;

		SeedingVisitor(MethodVisitor target, Map<String, String> seeds) {
			super(Opcodes.ASM9, target);
			this.seeds = seeds;
		}

		@Override
		public void visitCode() {
			// Registration goes right after visitCode, ahead of the original static initialization
			// code.
			super.visitCode();
			registerSeeds(mv, seeds);
		}
	}

	/**
	 * Per cache field of this class that a constructor assigns with a no-arg {@code new}, the type of
	 * that instance. Assignments of a default value are ignored; anything that cannot be seeded throws.
	 */
	static Map<String, String> constructorSeeds(byte[] classBytes, Set<String> cacheKeys) {
		ClassNode cn = new ClassNode();
		// Only instructions are examined, so debug information and stack map frames are left out.
		new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		Map<String, String> seeds = new TreeMap<>();
		for (MethodNode m : cn.methods) {
			if (!"<init>".equals(m.name)) {
				continue;
			}
			Iterator<AbstractInsnNode> iterator = m.instructions.iterator();
			while (iterator.hasNext()) {
				AbstractInsnNode insn = iterator.next();
				if (insn.getOpcode() != Opcodes.PUTFIELD) {
					continue;
				}
				FieldInsnNode put = (FieldInsnNode) insn;
				String key = put.owner + "." + put.name;
				// Only assignments to this class's own listed fields seed; a constructor writing
				// another class's listed field is still rewritten later but never seeded.
				if (!put.owner.equals(cn.name) || !cacheKeys.contains(key)) {
					continue;
				}
				// null marks a default-value assignment, which needs no seed because an unset slot
				// already reads as null or zero.
				String type = seedOf(put, key);
				if (type == null) {
					continue;
				}
				// The scan runs linearly to the end of the constructor, not along control flow, so
				// a read at any later instruction counts, even one in another branch.
				if (readsAfter(put, key)) {
					throw new IllegalStateException("session-cache field " + key.replace('/', '.')
							+ " is filled by the constructor after new " + type + "(), so later sessions would get it empty; isolate its owner instead");
				}
				// putIfAbsent keeps the first type seen; the same type from a second constructor
				// is accepted.
				String previous = seeds.putIfAbsent(key, type);
				// the slot gets a single seed, so all constructors must agree on its type
				if (previous != null && !previous.equals(type)) {
					throw new IllegalStateException("session-cache field " + key.replace('/', '.')
							+ " is seeded with new " + previous + "() and new " + type + "() by different constructors; there is no single per-session value");
				}
			}
		}
		return seeds;
	}

	// true if the field is read after this assignment in the same constructor
	private static boolean readsAfter(FieldInsnNode put, String key) {
		// A matching GETFIELD counts whatever object it reads from.
		for (AbstractInsnNode n = put.getNext(); n != null; n = n.getNext()) {
			if (n.getOpcode() == Opcodes.GETFIELD
					&& n instanceof FieldInsnNode get
					&& key.equals(get.owner + "." + get.name)) {
				return true;
			}
		}
		return false;
	}

	// the type of a `this.field = new T()` assignment, null for `this.field = <default value>`;
	// any other assignment is rejected
	private static String seedOf(FieldInsnNode put, String key) {
		// Works backwards from the putfield over real instructions. Example: this.cache = null
		// compiles to aload_0, aconst_null, putfield and gives null; this.cache = new HashMap()
		// compiles to aload_0, new, dup, invokespecial <init>()V, putfield and gives
		// java/util/HashMap; this.count = 5 pushes iconst_5, matches neither pattern and throws.
		AbstractInsnNode value = InsnPatterns.previousReal(put);
		if (value != null && DEFAULT_VALUES.contains(value.getOpcode())
				&& isLoadThis(InsnPatterns.previousReal(value))) {
			return null;
		}
		String type = InsnPatterns.noArgConstructorOwner(value);
		if (type != null) {
			AbstractInsnNode dup = InsnPatterns.previousReal(value);
			AbstractInsnNode alloc = dup == null ? null : InsnPatterns.previousReal(dup);
			// expect: aload_0, new T, dup, invokespecial T.<init>()V
			if (dup != null && dup.getOpcode() == Opcodes.DUP
					&& alloc instanceof TypeInsnNode newInsn
					&& newInsn.getOpcode() == Opcodes.NEW && newInsn.desc.equals(type)
					&& isLoadThis(InsnPatterns.previousReal(alloc))) {
				return type;
			}
		}
		throw new IllegalStateException("session-cache field " + key.replace('/', '.')
				+ " is assigned in a constructor with something other than a no-arg new or its default value, so later sessions would read null; remove it from session-cache or isolate its owner instead");
	}

	// aconst_null and the zero constant of each primitive kind
	private static final Set<Integer> DEFAULT_VALUES = Set.of(
			Opcodes.ACONST_NULL,
			Opcodes.ICONST_0,
			Opcodes.LCONST_0,
			Opcodes.FCONST_0,
			Opcodes.DCONST_0);

	/**
	 * In an instance method local 0 holds this, so aload_0 marks the receiver of the putfield.
	 */
	private static boolean isLoadThis(AbstractInsnNode insn) {
		return insn instanceof VarInsnNode load
				&& load.getOpcode() == Opcodes.ALOAD && load.var == 0;
	}

	private static boolean touchesAny(byte[] classBytes, Set<String> cacheKeys) {
		// A one-element array lets the anonymous visitor set a flag that this method can read
		// afterwards.
		boolean[] found = new boolean[1];
		new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitFieldInsn(int opcode, String owner, String field, String desc) {
						// The owner is whatever class the instruction names, so code in other
						// classes that touches a listed field also triggers the rewrite; static
						// accesses never do.
						if ((opcode == Opcodes.GETFIELD || opcode == Opcodes.PUTFIELD)
								&& cacheKeys.contains(owner + "." + field)) {
							found[0] = true;
						}
					}
				};
			}
		}, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		return found[0];
	}

	private static final class Rewriter extends MethodVisitor {

		private final Set<String> cacheKeys;

		Rewriter(MethodVisitor mv, Set<String> cacheKeys) {
			super(Opcodes.ASM9, mv);
			this.cacheKeys = cacheKeys;
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			String key = owner + "." + name;
			// Static accesses and unlisted fields pass through untouched.
			if (!cacheKeys.contains(key)
					|| (opcode != Opcodes.GETFIELD && opcode != Opcodes.PUTFIELD)) {
				super.visitFieldInsn(opcode, owner, name, descriptor);
				return;
			}
			if (opcode == Opcodes.GETFIELD) {
				// get takes only the slot, so the object reference that getfield would have
				// consumed is discarded first.
				mv.visitInsn(Opcodes.POP); // the receiver
				pushSlot(key);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "get", "(I)Ljava/lang/Object;", false);
				cast(descriptor);
			} else {
				// The stack starts as receiver then value, but set expects the value then the int
				// slot, so the receiver is removed and the slot is pushed last.
				dropReceiverUnderValue(descriptor);
				if (StaticFieldSlotTransformer.isPrimitive(descriptor)) {
					StaticFieldSlotTransformer.box(mv, descriptor.charAt(0));
				}
				pushSlot(key);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "set", "(Ljava/lang/Object;I)V", false);
			}
		}

		private void pushSlot(String key) {
			mv.visitLdcInsn(key);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "slotFor", "(Ljava/lang/String;)I", false);
		}

		// removes the receiver that sits below the value, leaving only the value (stack top on the right)
		private void dropReceiverUnderValue(String descriptor) {
			// A long or double fills two stack words, which SWAP cannot move, hence the DUP2_X1
			// and POP2 sequence.
			if (Type.getType(descriptor).getSize() == 2) {
				mv.visitInsn(Opcodes.DUP2_X1); // r v -> v r v
				mv.visitInsn(Opcodes.POP2); // v r
				mv.visitInsn(Opcodes.POP); // v
			} else {
				mv.visitInsn(Opcodes.SWAP); // r v -> v r
				mv.visitInsn(Opcodes.POP); // v
			}
		}

		private void cast(String descriptor) {
			if (StaticFieldSlotTransformer.isPrimitive(descriptor)) {
				unboxOrZero(descriptor.charAt(0));
			} else if (descriptor.startsWith("[")) {
				// An array descriptor such as "[I" is already the operand form CHECKCAST takes; an
				// object descriptor like "Ljava/util/Map;" loses its L and ; to become
				// java/util/Map.
				mv.visitTypeInsn(Opcodes.CHECKCAST, descriptor);
			} else {
				mv.visitTypeInsn(Opcodes.CHECKCAST, descriptor.substring(1, descriptor.length() - 1));
			}
		}

		// an unset slot reads as the primitive's zero value
		private void unboxOrZero(char type) {
			Label unset = new Label();
			Label done = new Label();
			// DUP keeps the slot value because IFNULL consumes its operand; both paths end with
			// one primitive on the stack, which the computed frames merge at done.
			mv.visitInsn(Opcodes.DUP);
			mv.visitJumpInsn(Opcodes.IFNULL, unset);
			StaticFieldSlotTransformer.unbox(mv, type);
			mv.visitJumpInsn(Opcodes.GOTO, done);
			mv.visitLabel(unset);
			mv.visitInsn(Opcodes.POP);
			switch (type) {
				case 'J' -> mv.visitInsn(Opcodes.LCONST_0);
				case 'F' -> mv.visitInsn(Opcodes.FCONST_0);
				case 'D' -> mv.visitInsn(Opcodes.DCONST_0);
				// Boolean, byte, char, short and int all live as int on the JVM stack, so they
				// share ICONST_0.
				default -> mv.visitInsn(Opcodes.ICONST_0);
			}
			mv.visitLabel(done);
		}
	}
}
