/*
 * Compares the default serialVersionUID of a class before and after a bytecode rewrite and, when
 * it differs, adds the old value as a private static final long field. Both values come from
 * DefaultUid, an ASM SerialVersionUIDAdder used only to compute the number. The field is added in
 * a second read-and-write pass over the transformed bytes.
 */
package dev.dortetra.cloudready.transform;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.SerialVersionUIDAdder;

/**
 * Preserves the serialization identity of rewritten classes: when a class relies on the default
 * {@code serialVersionUID} and the rewrite changes it, the original value is added as an explicit field.
 */
final class SerialVersionUids {

	private static final String FIELD = "serialVersionUID";

	private SerialVersionUids() {}

	/** {@code transformed}, with the uid of {@code original} pinned in when the rewrite moved it. */
	static byte[] preserve(byte[] original, byte[] transformed) {
		// Reference equality: a transformer that made no change returns the same array, so both
		// uid computations are skipped.
		if (original == transformed) {
			return transformed;
		}
		Long before = defaultUid(original);
		// Null means the original declares its own uid or is a record, enum or interface, so there
		// is nothing to pin.
		if (before == null || before.equals(defaultUid(transformed))) {
			return transformed;
		}
		long value = before;
		ClassReader reader = new ClassReader(transformed);
		// Passing the reader lets the writer copy unchanged parts; flags 0 suffice because only a
		// field is added and no code changes.
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public void visitEnd() {
				// The field is emitted before super.visitEnd, because nothing can be added to the
				// class after it is ended.
				super.visitField(
								Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, FIELD, "J", null, value)
						.visitEnd();
				super.visitEnd();
			}
		}, 0);
		return writer.toByteArray();
	}

	// the uid the class would carry by default, or null when it declares one or does not use the default
	private static Long defaultUid(byte[] classBytes) {
		DefaultUid uid = new DefaultUid();
		// The uid depends only on declarations, so code, debug information and frames are skipped.
		new ClassReader(classBytes).accept(uid, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
		return uid.value;
	}

	// computes the default uid without writing a class
	private static final class DefaultUid extends SerialVersionUIDAdder {

		private boolean usesDefault;
		Long value;

		DefaultUid() {
			super(Opcodes.ASM9, null);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			// records, enums and interfaces are not given a default uid here
			usesDefault = (access & (Opcodes.ACC_RECORD | Opcodes.ACC_ENUM | Opcodes.ACC_INTERFACE)) == 0;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public void visitEnd() {
			// hasSVUID is set once the adder has seen a serialVersionUID field. super.visitEnd is
			// not called, so the adder never tries to write a field to its null delegate.
			if (usesDefault && !hasSVUID()) {
				try {
					value = computeSVUID();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}
}
