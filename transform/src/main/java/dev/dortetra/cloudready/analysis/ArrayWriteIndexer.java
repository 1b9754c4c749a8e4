/*
 * Runs ASM's dataflow analyzer with a SourceInterpreter over every non-empty method of one class,
 * so each stack slot and local records which instructions may have produced it, then walks the
 * instructions looking for array stores, returns, field writes and method and invokedynamic calls.
 * The operands these touch are traced backwards through loads, stores, casts, dups and element
 * loads to GETSTATIC instructions, which names the static fields involved. index creates four
 * result containers and hands the same ones to one MethodPass per method, so facts from every
 * method of the class merge, and putIfAbsent keeps the first site or class seen for each field.
 * Inside <clinit>, changes to the class's own fields are not counted as mutations, and the
 * arguments of calls on its own collection fields are classified as shareable or not.
 */
package dev.dortetra.cloudready.analysis;

import static org.objectweb.asm.Opcodes.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Single scan of each class answering the array- and collection-mutation questions for static fields.
 * Records, per field:
 *
 * <ul>
 * <li><b>mutatedAt</b> - a mutation of its array/collection contents (array store,
 * {@code arraycopy}/{@code Arrays.fill}-style mutator, or any instance call on a collection that is
 * not a known read or view), excluding writes inside its own class's static initializer.
 * <li><b>escaped</b> - the field's value is passed on raw: returned, stored into a field or an array,
 * passed as a call argument, captured by an {@code invokedynamic}, or a live view of it is taken.
 * <li><b>impureInserts</b> / <b>insertDeps</b> - for inserts into a collection field in its own
 * class's {@code <clinit>}: whether the inserted arguments are shareable, and which static fields
 * they were read from.
 * </ul>
 */
final class ArrayWriteIndexer {

	/**
	 * @param mutatedAt field -> location of a contents mutation
	 * @param escaped fields whose contents are passed on raw
	 * @param impureInserts field -> class whose {@code <clinit>} inserted an argument into it that could not
	 * be shown shareable
	 * @param insertDeps per collection field, the static fields whose values were inserted into it by its
	 * own class's {@code <clinit>}
	 */
	record ArrayWrites(Map<String, String> mutatedAt, Set<String> escaped, Map<String, String> impureInserts,
			Map<String, Set<String>> insertDeps) {
	}

	/** {@code java.util.Arrays} methods that mutate their first ({@code T[]}) argument. */
	private static final Set<String> ARRAYS_MUTATORS = Set.of("fill", "sort", "parallelSort",
			"setAll", "parallelSetAll", "parallelPrefix");

	/**
	 * Collection methods that only read their receiver. Any other instance call on a collection is treated as a
	 * mutation of it.
	 */
	private static final Set<String> COLLECTION_READS = Set.of(
			// reads & non-aliasing bulk ops
			"get", "getOrDefault", "getFirst", "getLast", "size", "isEmpty", "contains", "containsAll",
			"containsKey", "containsValue", "indexOf", "lastIndexOf", "stream", "parallelStream", "forEach",
			"spliterator",
			"toArray", "peek", "peekFirst", "peekLast", "element",
			// sorted collections
			"first", "last", "firstKey", "lastKey", "firstEntry", "lastEntry", "floor", "ceiling", "higher",
			"lower", "floorKey", "ceilingKey", "higherKey", "lowerKey", "floorEntry", "ceilingEntry", "higherEntry",
			"lowerEntry",
			// legacy Vector
			"elementAt", "firstElement", "lastElement", "capacity",
			// other read-only receivers
			"comparator", "getProperty", "stringPropertyNames", "propertyNames", "keys", "mappingCount",
			// Object-inherited methods
			"equals", "hashCode", "toString", "getClass", "clone");

	/**
	 * Methods returning live views of the receiver collection. The receiver is treated as escaped rather than
	 * mutated.
	 */
	private static final Set<String> COLLECTION_VIEWS = Set.of("iterator", "listIterator", "subList", "entrySet",
			"keySet", "values",
			// advanced java.util live views
			"descendingMap", "headMap", "tailMap", "subMap", "headSet", "tailSet", "subSet", "descendingSet",
			"descendingKeySet", "navigableKeySet", "reversed", "sequencedKeySet", "sequencedValues",
			"sequencedEntrySet",
			// legacy Vector / Enumeration
			"elements", "descendingIterator");

	/**
	 * {@code java.util} methods whose result counts as shareable when their receiver and arguments are.
	 */
	private static final Set<String> READS =
			Set.of("iterator", "next", "hasNext", "get", "getKey", "getValue", "getFirst", "getLast", "entrySet",
					"keySet", "values");

	/** Boxing classes whose {@code valueOf} of a primitive yields a shareable value. */
	private static final Set<String> BOXES = Set.of("java/lang/Integer", "java/lang/Long", "java/lang/Short",
			"java/lang/Byte", "java/lang/Character", "java/lang/Boolean", "java/lang/Float", "java/lang/Double");

	/**
	 * Static-only holder, never instantiated.
	 */
	private ArrayWriteIndexer() {
	}

	/** Indexes all methods of {@code cn}. */
	static ArrayWrites index(ClassNode cn) {
		// These containers are shared by every MethodPass created below, so the ArrayWrites
		// returned holds the merged results of all methods of cn.
		var mutatedAt = new HashMap<String, String>();
		var escaped = new HashSet<String>();
		var insertDeps = new HashMap<String, Set<String>>();
		var impure = new HashMap<String, String>();
		for (var m : cn.methods) {
			// Methods with no instructions, such as abstract or native ones, are skipped because
			// there is nothing to analyze.
			if (m.instructions != null && m.instructions.size() > 0) {
				new MethodPass(cn, m, mutatedAt, escaped, impure, insertDeps).run();
			}
		}
		return new ArrayWrites(mutatedAt, escaped, impure, insertDeps);
	}

	/** One dataflow pass over a method. */
	private static final class MethodPass {

		private final ClassNode cn;
		private final MethodNode method;
		private final InsnList insns;
		private final Map<String, String> mutatedAt;
		private final Set<String> escaped;
		private final Map<String, Set<String>> insertDeps;
		private final Map<String, String> impureInserts;
		/**
		 * frames[i] is the stack and locals state before instruction i, and a null entry marks
		 * unreachable code; it is set by run, and every tracing helper reads it, so they only work
		 * once analyze has succeeded.
		 */
		private Frame<SourceValue>[] frames;

		MethodPass(
				ClassNode cn,
				MethodNode method,
				Map<String, String> mutatedAt,
				Set<String> escaped,
				Map<String, String> impureInserts,
				Map<String, Set<String>> insertDeps) {
			this.impureInserts = impureInserts;
			this.insertDeps = insertDeps;
			this.cn = cn;
			this.method = method;
			this.insns = method.instructions;
			this.mutatedAt = mutatedAt;
			this.escaped = escaped;
		}

		void run() {
			try {
				// With SourceInterpreter each SourceValue carries the set of instructions that may
				// have produced it, which collect and isShareable follow backwards.
				frames = new Analyzer<SourceValue>(new SourceInterpreter()).analyze(cn.name, method);
			} catch (AnalyzerException e) {
				// Without frames, conservatively treat every static array or java.util field read as escaped.
				for (var in : insns) {
					// Every GETSTATIC of an array type or a type under java/util/ is marked
					// escaped; mutatedAt, impureInserts and insertDeps are left untouched for this
					// method.
					if (in instanceof FieldInsnNode fi
							&& in.getOpcode() == GETSTATIC
							&& (fi.desc.startsWith("[") || fi.desc.startsWith("Ljava/util/"))) {
						escaped.add(fi.owner + "." + fi.name);
					}
				}
				return;
			}
			// Writes inside the class's own static initializer create the static's value, never mutate it.
			var ownClinit = "<clinit>".equals(method.name);
			for (var i = 0; i < insns.size(); i++) {
				var f = frames[i];
				// Unreachable instructions have no frame and are skipped.
				if (f == null) {
					continue;
				}
				var in = insns.get(i);
				// n is the stack height before the instruction executes, so the top operand is at
				// n - 1.
				var n = f.getStackSize();
				switch (in.getOpcode()) {
					case IASTORE:
					case LASTORE:
					case FASTORE:
					case DASTORE:
					case AASTORE:
					case BASTORE:
					case CASTORE:
					case SASTORE:
						// Array stores pop arrayref, index and value, so the array reference is
						// third from the top; with n = 5 the array is slot 2, the index slot 3 and
						// the value slot 4.
						mutate(f.getStack(n - 3), ownClinit);
						if (in.getOpcode() == AASTORE) {
							// the stored reference itself escapes into the array
							escape(f.getStack(n - 1));
						}
						break;
					case ARETURN:
					case PUTSTATIC:
					case PUTFIELD:
						// For ARETURN and PUTSTATIC the value is the only operand, and for
						// PUTFIELD the stack is [objectref, value], so n - 1 is the returned or
						// stored value in all three cases.
						escape(f.getStack(n - 1));
						break;
					case INVOKEVIRTUAL:
					case INVOKESTATIC:
					case INVOKEINTERFACE:
					case INVOKESPECIAL: {
						var call = (MethodInsnNode) in;
						// The descriptor gives one entry per argument, long and double included,
						// which matches the analyzer's frames where each value takes a single
						// stack entry.
						var nargs = Type.getArgumentTypes(call.desc).length;
						var sink = mutatedArgument(call);
						// Example: System.arraycopy(src, srcPos, dest, destPos, length) has nargs
						// 5 and sink 2, so dest is read at n - 5 + 2 = n - 3.
						if (sink >= 0 && sink < nargs) {
							// arguments sit on top of the stack: [..., receiver, args...]
							mutate(f.getStack(n - nargs + sink), ownClinit);
						}
						// Arguments traced to static array or java.util fields are marked escaped:
						// the callee may write them or keep a view of them.
						for (var k = 0; k < nargs; k++) {
							escape(f.getStack(n - nargs + k));
						}
						// Static calls have no receiver; for the other kinds the receiver sits
						// just below the arguments, at n - nargs - 1.
						if (call.getOpcode() != INVOKESTATIC) {
							var receiver = f.getStack(n - nargs - 1);
							// The match is by method name only, on any owner; because
							// collectionFieldOrigins only yields fields whose descriptor starts
							// with Ljava/util/, receivers not read from such a field record
							// nothing either way.
							if (COLLECTION_VIEWS.contains(call.name)) {
								escapeCollection(receiver);
							} else if (!COLLECTION_READS.contains(call.name)) {
								mutateCollection(receiver, ownClinit, f, nargs);
							}
						}
						break;
					}
					case INVOKEDYNAMIC: {
						// The values an invokedynamic consumes are its call-site arguments, and
						// each goes through escape, which covers both array and collection fields.
						var nargs =
								Type.getArgumentTypes(
										((InvokeDynamicInsnNode) in).desc).length;
						for (var k = 0; k < nargs; k++) {
							escape(f.getStack(n - nargs + k));
						}
						break;
					}
					default:
						break;
				}
			}
		}

		/**
		 * {@code arraycopy} writes its {@code dest} parameter; {@code java.util.Arrays} mutators write
		 * their first argument. Returns the mutated argument's position, or {@code -1} if none.
		 */
		private static int mutatedArgument(MethodInsnNode call) {
			// arraycopy(src, srcPos, dest, destPos, length) writes dest, argument index 2.
			if ("java/lang/System".equals(call.owner) && "arraycopy".equals(call.name)) {
				return 2;
			}
			if ("java/util/Arrays".equals(call.owner) && ARRAYS_MUTATORS.contains(call.name)) {
				return 0;
			}
			return -1;
		}

		/** The value holds array contents being mutated. */
		private void mutate(SourceValue value, boolean ownClinit) {
			// Only array fields with more dimensions than the element loads applied to reach this
			// value are recorded.
			record(arrayFieldOrigins(value), ownClinit);
		}

		/**
		 * The receiver holds a collection being mutated. In a {@code <clinit>}, inserts into the class's own
		 * collection fields are classified by whether the call arguments are shareable.
		 */
		private void mutateCollection(SourceValue receiver, boolean ownClinit, Frame<SourceValue> f, int nargs) {
			// origins holds the java.util static fields read directly into the receiver, with no
			// element loads between.
			var origins = collectionFieldOrigins(receiver);
			// Classification is done only in <clinit>, for any call that is neither a known read
			// nor a view; elsewhere the call is simply recorded as a mutation.
			if (ownClinit) {
				// Classify the call arguments once; every origin field receives them.
				var n = f.getStackSize();
				// fields gathers the GETSTATIC sources of all arguments, while each argument gets
				// a fresh visited set.
				var fields = new HashSet<FieldInsnNode>();
				var pure = true;
				// The loop stops at the first non-shareable argument, so fields may then hold only
				// part of the sources; fields is only read when pure stays true.
				for (var k = 0; k < nargs && pure; k++) {
					pure &= isShareable(f.getStack(n - nargs + k), fields, new HashSet<>());
				}
				for (var fi : origins) {
					// Fields of other classes are not classified here and are left for record,
					// which stores them as mutated.
					if (!fi.owner.equals(cn.name)) {
						continue;
					}
					var key = fi.owner + "." + fi.name;
					// A call with no arguments, such as clear(), stays pure with an empty fields
					// set, so no insertDeps entry is created for the field.
					if (pure) {
						// remember the static fields the inserted values were read from
						fields.forEach(field -> insertDeps.computeIfAbsent(key, k -> new HashSet<>())
								.add(field.owner + "." + field.name));
					} else {
						// The first class seen is kept; its name is stored in dotted form, so
						// a/b/C becomes a.b.C.
						impureInserts.putIfAbsent(key, cn.name.replace('/', '.'));
					}
				}
			}
			// Runs after classification; in <clinit> record skips cn's own fields, so those
			// inserts appear only in insertDeps or impureInserts.
			record(origins, ownClinit);
		}

		/**
		 * True if {@code value} traces only to constants, primitive arithmetic, boxed primitives, string
		 * concatenation, non-capturing lambdas, {@code java.util} reads of shareable values, and static field
		 * reads. Static fields reached are added to {@code fields}. Anything else is not shareable.
		 */
		private boolean isShareable(SourceValue value, Set<FieldInsnNode> fields, Set<AbstractInsnNode> visited) {
			// Every source instruction of the value must be shareable; a single failing source
			// fails the whole value.
			for (var src : value.insns) {
				// A source seen before is skipped as if shareable, which ends loops through
				// locals.
				if (!visited.add(src)) {
					continue;
				}
				var op = src.getOpcode();
				// ICONST_M1 to DCONST_1 is the contiguous opcode range of the iconst, lconst,
				// fconst and dconst instructions.
				if (op == ACONST_NULL || (op >= ICONST_M1 && op <= DCONST_1) || op == BIPUSH || op == SIPUSH
						|| op == LDC) {
					continue;
				}
				// Static field reads are accepted without looking at what the field holds; the
				// field is only listed in fields.
				if (src instanceof FieldInsnNode fi && op == GETSTATIC) {
					fields.add(fi);
					continue;
				}
				// A source with no frame, such as unreachable code, makes the value not shareable.
				var bi = insns.indexOf(src);
				var f = bi >= 0 ? frames[bi] : null;
				if (f == null) {
					return false;
				}
				var n = f.getStackSize();
				var shareable =
						switch (op) {
							// A load follows the sources of that local in the frame before the
							// load.
							case ALOAD, ILOAD, LLOAD, FLOAD, DLOAD -> isShareable(f.getLocal(((VarInsnNode) src).var), fields, visited);
							// The stack before AALOAD is [arrayref, index], and both must be
							// shareable.
							case AALOAD -> isShareable(f.getStack(n - 2), fields, visited) && isShareable(f.getStack(n - 1),
									fields, visited);
							case ASTORE, ISTORE, LSTORE, FSTORE, DSTORE, CHECKCAST, DUP -> isShareable(f.getStack(n - 1),
									fields, visited);
							// Only IADD and ISUB are followed; other arithmetic opcodes reach the
							// default branch and fail.
							case IADD, ISUB -> isShareable(f.getStack(n - 2), fields, visited) && isShareable(f.getStack(n - 1),
									fields, visited);
							// IINC counts as shareable without tracing the local's earlier value.
							case IINC -> true;
							case INVOKEVIRTUAL, INVOKEINTERFACE -> {
								var call = (MethodInsnNode) src;
								var nargs = Type.getArgumentTypes(call.desc).length;
								// The owner must start with java/util/ and the name be in READS;
								// then the receiver and every argument, slots n - nargs - 1 up to
								// n - 1, must be shareable too, so map.get(key) checks n - 2 for
								// map and n - 1 for key.
								var prim = call.owner.startsWith("java/util/") && READS.contains(call.name);
								for (var k = 0; k <= nargs && prim; k++) {
									prim &= isShareable(f.getStack(n - nargs - 1 + k), fields, visited);
								}
								yield prim;
							}
							case INVOKESTATIC -> {
								var call = (MethodInsnNode) src;
								// Only a one-argument valueOf on a boxing class whose argument
								// sort is not OBJECT passes: Integer.valueOf(I) can be shareable,
								// while Integer.valueOf(String) never is.
								yield "valueOf".equals(call.name) && BOXES.contains(call.owner)
										&& Type.getArgumentTypes(call.desc).length == 1
										&& Type.getArgumentTypes(call.desc)[0].getSort() != Type.OBJECT
										&& isShareable(f.getStack(n - 1), fields, visited);
							}
							case INVOKEDYNAMIC -> {
								var indy = (InvokeDynamicInsnNode) src;
								var captured = Type.getArgumentTypes(indy.desc).length;
								// A lambda is accepted only when it captures nothing, and any
								// captured value fails it without being traced.
								if ("java/lang/invoke/LambdaMetafactory".equals(indy.bsm.getOwner())) {
									yield captured == 0;
								}
								// String concatenation is shareable when every concatenated
								// operand is.
								if ("java/lang/invoke/StringConcatFactory".equals(indy.bsm.getOwner())) {
									var prim = true;
									for (var k = 0; k < captured && prim; k++) {
										prim &= isShareable(f.getStack(n - captured + k), fields, visited);
									}
									yield prim;
								}
								// Call sites with any other bootstrap owner are not shareable.
								yield false;
							}
							default -> false;
						};
				if (!shareable) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Stores each origin's first mutation site as the dotted class name plus method name, for
		 * example a.b.C.run().
		 */
		private void record(Set<FieldInsnNode> origins, boolean ownClinit) {
			for (var fi : origins) {
				// a class's own <clinit> creates its own static field's value - never a mutation
				if (ownClinit && fi.owner.equals(cn.name)) {
					continue;
				}
				mutatedAt.putIfAbsent(fi.owner + "." + fi.name,
						cn.name.replace('/', '.') + "." + method.name + "()");
			}
		}

		/** The value is passed on raw where it might be observed or mutated. */
		private void escape(SourceValue value) {
			// Array fields with any remaining dimension count, so escaping a row FIELD[i] of a
			// two-dimensional static array also marks FIELD.
			for (var fi : arrayFieldOrigins(value)) {
				escaped.add(fi.owner + "." + fi.name);
			}
			escapeCollection(value);
		}

		private void escapeCollection(SourceValue value) {
			for (var fi : collectionFieldOrigins(value)) {
				escaped.add(fi.owner + "." + fi.name);
			}
		}

		/** Static array fields whose contents the value may be. */
		private Set<FieldInsnNode> arrayFieldOrigins(SourceValue value) {
			var out = new HashSet<FieldInsnNode>();
			collect(value, 0, new HashSet<>(), out, false);
			return out;
		}

		/** Static {@code java.util} fields the value may have been read from directly. */
		private Set<FieldInsnNode> collectionFieldOrigins(SourceValue value) {
			var out = new HashSet<FieldInsnNode>();
			collect(value, 0, new HashSet<>(), out, true);
			return out;
		}

		/**
		 * Walks producer instructions backwards from value; loads counts the AALOAD steps between
		 * the value and the array field it came from.
		 */
		private void collect(
				SourceValue value,
				int loads,
				Set<AbstractInsnNode> visited,
				Set<FieldInsnNode> out,
				boolean collections) {
			for (var src : value.insns) {
				// One visited set per query means each instruction is expanded at most once, which
				// ends cycles through locals in loops.
				if (!visited.add(src)) {
					continue;
				}
				// Collection fields match only when read directly; array fields match while they still have
				// more dimensions than the element loads applied to them
				if (src instanceof FieldInsnNode fi && src.getOpcode() == GETSTATIC) {
					var ownBacking =
							collections ? loads == 0 && fi.desc.startsWith("Ljava/util/") : dimensions(fi.desc) > loads;
					if (ownBacking) {
						out.add(fi);
					}
					continue;
				}
				var i = insns.indexOf(src);
				var f = i >= 0 ? frames[i] : null;
				if (f == null) {
					continue;
				}
				var n = f.getStackSize();
				switch (src.getOpcode()) {
					case ALOAD:
					case ILOAD:
					case LLOAD:
					case FLOAD:
					case DLOAD:
						collect(f.getLocal(((VarInsnNode) src).var), loads, visited, out, collections);
						break;
					case AALOAD:
						// Collection fields only match when read directly, so element loads are
						// not followed in collection mode.
						if (!collections) {
							// The stack before AALOAD is [arrayref, index], so the array sits at n
							// - 2.
							collect(f.getStack(n - 2), loads + 1, visited, out, false);
						}
						break;
					case CHECKCAST:
					case DUP:
					case ASTORE:
					case ISTORE:
					case LSTORE:
					case FSTORE:
					case DSTORE:
						collect(f.getStack(n - 1), loads, visited, out, collections);
						break;
					case DUP_X1:
					case DUP_X2:
					case DUP2:
					case DUP2_X1:
					case DUP2_X2:
					case SWAP:
						// stack shuffles: follow every stack slot
						for (var s = 0; s < n; s++) {
							collect(f.getStack(s), loads, visited, out, collections);
						}
						break;
					// Any other producer, such as a call, GETFIELD or NEW, ends the trace with
					// nothing added.
					default:
						break;
				}
			}
		}

		/** Number of leading {@code [} in a field descriptor. */
		private static int dimensions(String desc) {
			var d = 0;
			while (d < desc.length() && desc.charAt(d) == '[') {
				d++;
			}
			return d;
		}
	}
}
