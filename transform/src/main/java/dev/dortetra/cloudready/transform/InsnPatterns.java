/*
 * Bytecode helpers for transformers. They find the previous executable instruction, recognise a
 * no-argument constructor call, and emit a SessionScope registration call.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Small instruction-shape helpers shared by the transformers.
 */
final class InsnPatterns {

	private static final String SCOPE = "dev/dortetra/cloudready/transform/rt/SessionScope";

	private InsnPatterns() {}

	/** The closest preceding instruction that is not a label, line number or frame. */
	static AbstractInsnNode previousReal(AbstractInsnNode insn) {
		AbstractInsnNode p = insn.getPrevious();
		// Labels, line numbers and frames report opcode -1, so the loop walks past them. Null
		// means the start of the list was reached.
		while (p != null && p.getOpcode() < 0) {
			p = p.getPrevious();
		}
		return p;
	}

	/** The owner if {@code insn} is an {@code INVOKESPECIAL <init>()V}, otherwise {@code null}. */
	static String noArgConstructorOwner(AbstractInsnNode insn) {
		return insn instanceof MethodInsnNode init
				&& init.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(init.name) && "()V".equals(init.desc)
						? init.owner
						: null;
	}

	/** Pushes {@code type}'s class and calls {@code SessionScope.registerNewInstance(int, Class)}; the int must already be on the stack. */
	static void emitRegisterNewInstance(MethodVisitor mv, String type) {
		// The Class constant goes on top of the caller's int, matching the (int, Class) parameter
		// order of the static call that consumes both.
		mv.visitLdcInsn(Type.getObjectType(type));
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SCOPE, "registerNewInstance", "(ILjava/lang/Class;)V", false);
	}
}
