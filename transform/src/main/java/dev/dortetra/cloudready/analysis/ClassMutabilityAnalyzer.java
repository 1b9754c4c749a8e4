/*
 * Decides whether a class's instances can change state by walking its superclass chain and
 * instance fields recursively through a ClassRegistry. Types listed in GlobalStateSignatures end
 * the walk at once; every other class combines its superclass result and its field results with
 * Mutability.combine, and stops scanning fields once the result is MUTABLE. One visited set is
 * shared across a whole query, so a class reached a second time returns IMMUTABLE, and a depth
 * above MAX_DEPTH returns UNKNOWN.
 */
package dev.dortetra.cloudready.analysis;

import java.util.HashSet;
import java.util.Set;

/**
 * Computes whether instances of a class may change state after construction, from the registry's class models and
 * field-write facts. Classes that cannot be resolved, or that lie too deep in the type graph, yield
 * {@link Mutability#UNKNOWN}.
 */
public final class ClassMutabilityAnalyzer {

	/** Guards against pathological recursion through very deep type graphs. */
	private static final int MAX_DEPTH = 8;

	private ClassMutabilityAnalyzer() {
	}

	/** Analyzes a class in {@link AnalysisScope#OPEN_WORLD} scope. */
	public static Mutability of(String internalName, ClassRegistry registry) {
		return of(internalName, registry, AnalysisScope.OPEN_WORLD);
	}

	/**
	 * Analyzes a class at the chosen scope. Fields of {@link ClassRegistry#isExternal external} classes are always
	 * judged in open world.
	 */
	public static Mutability of(String internalName, ClassRegistry registry, AnalysisScope scope) {
		// Each query starts with an empty visited set and depth 0, so separate queries do not
		// affect each other.
		return analyzeClass(internalName, registry, scope, new HashSet<>(), 0);
	}

	/**
	 * Mutability of an {@code Object}-typed field from the exact types assigned to it: no assignment info means
	 * immutable, indeterminate assignments mean unknown, otherwise the combination of all assigned types.
	 */
	private static Mutability assignedTypesMutability(
			String ownerName, String fieldName, ClassRegistry registry, AnalysisScope scope, Set<String> visited, int depth) {
		var a = registry.assignmentsFor(ownerName, fieldName);
		if (a == null) {
			return Mutability.IMMUTABLE;
		}
		if (a.indeterminate()) {
			return Mutability.UNKNOWN;
		}
		var m = Mutability.IMMUTABLE;
		// Each exact assigned type is analyzed one level deeper with the shared visited set, and
		// the loop returns at the first MUTABLE.
		for (var t : a.exactTypes()) {
			m = m.combine(analyzeClass(t, registry, scope, visited, depth + 1));
			if (m == Mutability.MUTABLE) {
				return Mutability.MUTABLE;
			}
		}
		return m;
	}

	/** Core traversal; {@code visited} guards against cyclic type graphs. */
	private static Mutability analyzeClass(
			String internalName, ClassRegistry registry, AnalysisScope scope, Set<String> visited, int depth) {
		// The descriptor form lets the type be looked up in GlobalStateSignatures' descriptor
		// sets, for example java/lang/Integer becomes Ljava/lang/Integer;.
		var desc = "L" + internalName + ";";
		if (isImmutableBase(internalName) || "Ljava/lang/String;".equals(desc)
				|| GlobalStateSignatures.BOXED_PRIMITIVES.contains(desc)
				|| GlobalStateSignatures.IMMUTABLE_TYPES.contains(desc)) {
			return Mutability.IMMUTABLE;
		}
		// The signature checks run before the depth and visited checks, so known types are still
		// judged past MAX_DEPTH.
		if (GlobalStateSignatures.MUTABLE_TYPES.contains(desc)) {
			return Mutability.MUTABLE;
		}
		// Depth grows by one per superclass step, field type or assigned type, so a class first
		// reached at depth 9 returns UNKNOWN.
		if (depth > MAX_DEPTH) {
			return Mutability.UNKNOWN;
		}
		// Nothing is ever removed from visited, so a class met again anywhere in the same query,
		// not only on a cycle, returns IMMUTABLE.
		if (!visited.add(internalName)) {
			return Mutability.IMMUTABLE; // a type already under analysis: judge the rest, not cycles
		}
		var model = registry.get(internalName);
		if (model == null) {
			return Mutability.UNKNOWN;
		}
		var result = Mutability.IMMUTABLE;
		// Object, Enum and Record contribute nothing, so stepping into them is skipped; null means
		// there is no superclass.
		if (model.superName() != null && !isImmutableBase(model.superName())) {
			result = result.combine(analyzeClass(model.superName(), registry, scope, visited, depth + 1));
		}
		// UNKNOWN keeps the loop going because a later field may still be MUTABLE; only MUTABLE
		// exits early.
		for (var field : model.instanceFields()) {
			result = result.combine(fieldMutability(model, field, registry, scope, visited, depth));
			if (result == Mutability.MUTABLE) {
				break;
			}
		}
		return result;
	}

	/**
	 * A non-final field makes its owner mutable when, in open world, it is neither private nor package-private in a
	 * class that is not package-private, or when it is written after construction, injected, or serialized without
	 * being transient. Otherwise the field's declared type decides; in closed world, {@code Object}-typed fields of
	 * non-external classes are judged by the types assigned to them.
	 */
	private static Mutability fieldMutability(
			ClassModel owner, ClassModel.FieldModel field, ClassRegistry registry, AnalysisScope scope, Set<String> visited, int depth) {
		if (!field.isFinal()) {
			// External classes are judged in open world whatever scope the caller chose.
			var eff = registry.isExternal(owner.name()) ? AnalysisScope.OPEN_WORLD : scope;
			// In closed world writers always count as visible, so only recorded writes make the
			// field mutable; in open world a public non-final field of a public class is MUTABLE
			// at once, while the same field in a package-private class goes on to the write
			// checks.
			var writersVisible =
					(eff == AnalysisScope.CLOSED_WORLD)
							|| field.isPrivate()
							|| field.isPackagePrivate()
							|| owner.isPackagePrivate();
			if (!writersVisible) {
				return Mutability.MUTABLE;
			}
			if (isWritten(owner, field, registry)) {
				return Mutability.MUTABLE;
			}
		}
		// This tests scope rather than eff, but external owners are excluded here, and for all
		// other owners eff equals scope.
		if ("Ljava/lang/Object;".equals(field.desc()) && scope == AnalysisScope.CLOSED_WORLD && !registry.isExternal(owner.name())) {
			return assignedTypesMutability(owner.name(), field.name(), registry, scope, visited, depth);
		}
		// A final field, or a non-final field with no write found, is judged by what its declared
		// type can hold.
		return typeMutability(field.desc(), registry, scope, visited, depth + 1);
	}

	private static boolean isWritten(ClassModel owner, ClassModel.FieldModel field, ClassRegistry registry) {
		// Only reached for non-final fields, so a serializable owner makes each of its non-final,
		// non-transient fields count as written.
		return registry.isWrittenAfterConstruction(owner.name(), field.name())
						|| registry.isInjected(owner.name(), field.name())
						|| (!field.isTransient() && registry.isSerializable(owner.name()));
	}

	/**
	 * Mutability implied by a field's declared type: primitives, strings, boxed primitives and known immutable types
	 * are immutable; arrays, known mutable types and collection interfaces are mutable; other classes are analyzed.
	 */
	private static Mutability typeMutability(String desc, ClassRegistry registry, AnalysisScope scope, Set<String> visited, int depth) {
		if (desc.length() == 1) {
			return Mutability.IMMUTABLE; // primitive
		}
		if (desc.startsWith("[")) {
			return Mutability.MUTABLE; // arrays have mutable contents
		}
		if ("Ljava/lang/Object;".equals(desc)) {
			return Mutability.UNKNOWN; // any instance, mutable or not, may be stored
		}
		if ("Ljava/lang/String;".equals(desc) || GlobalStateSignatures.BOXED_PRIMITIVES.contains(desc)
				|| GlobalStateSignatures.IMMUTABLE_TYPES.contains(desc)) {
			return Mutability.IMMUTABLE;
		}
		// Collection interfaces are MUTABLE from the declared type alone, without looking at which
		// implementation is stored.
		if (GlobalStateSignatures.MUTABLE_TYPES.contains(desc) || GlobalStateSignatures.COLLECTION_INTERFACES.contains(desc)) {
			return Mutability.MUTABLE;
		}
		if (desc.startsWith("L") && desc.endsWith(";")) {
			// For example, La/b/C; is analyzed as a/b/C at the depth fieldMutability has already
			// raised by one.
			return analyzeClass(desc.substring(1, desc.length() - 1), registry, scope, visited, depth);
		}
		return Mutability.IMMUTABLE;
	}

	private static boolean isImmutableBase(String internalName) {
		// A null name covers a class with no superclass, which ends the superclass walk.
		return internalName == null
						|| "java/lang/Object".equals(internalName)
						|| "java/lang/Enum".equals(internalName)
						|| "java/lang/Record".equals(internalName);
	}
}
