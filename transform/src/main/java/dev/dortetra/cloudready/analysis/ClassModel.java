/*
 * Carries a class's name, access flags, superclass, interfaces and instance fields, with tests
 * over JVM access bits. ClassMutabilityAnalyzer follows superName to recurse, walks instanceFields
 * to judge each field, and uses the package-private tests to decide whether outside code could
 * write a field.
 */
package dev.dortetra.cloudready.analysis;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_TRANSIENT;

import java.util.List;

/** Structural model of one analyzed class. */
public record ClassModel(
		String name,
		int access,
		String superName,
		List<String> interfaces,
		List<ClassModel.FieldModel> instanceFields) {

	public boolean isFinal() {
		return (access & ACC_FINAL) != 0;
	}

	public boolean isPackagePrivate() {
		// Package-private means none of the public, private or protected bits is set.
		return (access & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED)) == 0;
	}

	/** One field of an analyzed class. */
	public record FieldModel(String name, String desc, int access) {

		public boolean isFinal() {
			return (access & ACC_FINAL) != 0;
		}

		public boolean isPrivate() {
			return (access & ACC_PRIVATE) != 0;
		}

		public boolean isTransient() {
			return (access & ACC_TRANSIENT) != 0;
		}

		public boolean isPackagePrivate() {
			return (access & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED)) == 0;
		}
	}
}
