/*
 * Lifts the instructions that compute a static field's value out of compiled class bytes and
 * returns detached clones that can run again somewhere else. There are two strategies. The first
 * is a set of backward pattern matchers that start at a PUTSTATIC and accept three shapes: a
 * constructor call with constant arguments, a constant-filled array, or a single constant. The
 * extract and extractOutsideClinit methods use it through scanForInitializers. The second is a
 * stack-analysis slicer, ClinitSlices, which takes everything from the last empty-stack point up
 * to the store; extractClinitExpressions and extractForeignClinitStores use it. Every returned
 * list holds cloned nodes, so callers can splice it in without disturbing the parsed class.
 */
package dev.dortetra.cloudready.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Pulls the instructions that produce a static field's initial value out of a class's bytecode,
 * as cloned {@link InsnList}s that can be replayed elsewhere (e.g. by a per-session supplier).
 */
final class FieldInitializerExtractor {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private FieldInitializerExtractor() {}

	/**
	 * For each field in {@code fieldNames}, a simple producer (constructor call with constant
	 * arguments, constant-filled array, or constant literal) found in front of its PUTSTATIC in
	 * {@code <clinit>}. Fields without such a producer are left out of the result.
	 */
	static Map<String, InsnList> extract(byte[] classBytes, Set<String> fieldNames) {
		// A fresh mutable map is returned, so empty input and a class without <clinit> both give
		// an empty map rather than null.
		Map<String, InsnList> result = new HashMap<>();
		if (fieldNames.isEmpty()) {
			return result;
		}
		ClassNode cn = new ClassNode();
		// SKIP_FRAMES drops stack map frames, but line numbers and labels remain, and the matchers
		// step over them through prevReal, which stops at a jump target.
		new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);
		MethodNode clinit = null;
		for (MethodNode m : cn.methods) {
			if ("<clinit>".equals(m.name)) {
				clinit = m;
				break;
			}
		}
		if (clinit == null) {
			return result;
		}
		// A copy is passed because scanForInitializers removes each field once it is settled, and
		// the caller's set must stay intact.
		scanForInitializers(cn, clinit, new HashSet<>(fieldNames), result);
		return result;
	}

	/**
	 * Like {@link #extract}, but looks at PUTSTATICs outside {@code <clinit>}.
	 *
	 * <ul>
	 *   <li><b>Activators</b> ({@code start(BundleContext)} or {@code @Activate}-annotated
	 *       methods): every simple producer found is taken.</li>
	 *   <li><b>Any other method</b> that both reads and writes a static of the class (a lazy
	 *       initializer): a store whose field is used again afterwards (other than being
	 *       returned right away) is skipped and the field is no longer looked for.</li>
	 * </ul>
	 */
	static Map<String, InsnList> extractOutsideClinit(byte[] classBytes, Set<String> fieldNames) {
		Map<String, InsnList> result = new HashMap<>();
		if (fieldNames.isEmpty()) {
			return result;
		}
		ClassNode cn = new ClassNode();
		new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES);
		// One working set is shared across all methods. A field settled in an earlier method, or
		// dropped by the lazy-init check, is not looked for in later ones, so method order in the
		// class file decides which store is used.
		Set<String> remaining = new HashSet<>(fieldNames);
		for (MethodNode m : cn.methods) {
			if (remaining.isEmpty()) {
				break;
			}
			if ("<clinit>".equals(m.name)) {
				continue;
			}
			// A method that is not an activator is scanned only if it both reads and writes a
			// static of this class, and then in lazy mode. A method that only writes statics is
			// skipped entirely.
			if (!isActivatorStart(m) && !hasActivateAnnotation(m)) {
				if (readsAndWritesField(cn, m)) {
					scanForInitializers(cn, m, remaining, result, true);
				}
				continue;
			}
			scanForInitializers(cn, m, remaining, result, false);
		}
		return result;
	}

	/**
	 * For each field in {@code refTypeFieldNames}, the whole statement {@code <clinit>} used to
	 * build its value, lifted as a slice ending right before the PUTSTATIC. Only the first store
	 * of each field is considered; a field that {@code <clinit>} touches again after that store
	 * makes the extraction throw.
	 */
	static Map<String, InsnList> extractClinitExpressions(byte[] classBytes, Set<String> refTypeFieldNames,
			Set<String> isolatedKeys) {
		Map<String, InsnList> result = new HashMap<>();
		if (refTypeFieldNames.isEmpty()) {
			return result;
		}
		// Null means there is no <clinit> or the analyzer rejected it; both cases yield an empty
		// map.
		ClinitSlices clinit = ClinitSlices.of(classBytes);
		if (clinit == null) {
			return result;
		}
		AbstractInsnNode[] insns = clinit.insns;
		for (int i = 0; i < insns.length; i++) {
			if (insns[i].getOpcode() == Opcodes.PUTSTATIC) {
				FieldInsnNode put = (FieldInsnNode) insns[i];
				// The containsKey test stops a field from being lifted twice once it has a
				// producer. If the slice at a field's first store cannot be lifted, a later store
				// of the same field is still tried.
				if (put.owner.equals(clinit.owner) && refTypeFieldNames.contains(put.name) && !result.containsKey(put.name)) {
					InsnList producer = clinit.producerOf(i, isolatedKeys);
					if (producer != null) {
						// A replayed slice is only correct if no later <clinit> code touches the field.
						requireInitializationCompleteAt(clinit.owner, put.name, insns, i);
						result.put(put.name, producer);
					}
				}
			}
		}
		return result;
	}

	/** A static store to another class's field made from {@code <clinit>}, with its lifted producer. */
	record ForeignStore(FieldInsnNode put, InsnList producer) {}

	/**
	 * Every PUTSTATIC in {@code <clinit>} accepted by {@code isForeignIsolated} whose value
	 * producing statement can be lifted.
	 */
	static List<ForeignStore> extractForeignClinitStores(byte[] classBytes, Predicate<FieldInsnNode> isForeignIsolated,
			Set<String> isolatedKeys) {
		List<ForeignStore> result = new ArrayList<>();
		ClinitSlices clinit = ClinitSlices.of(classBytes);
		if (clinit == null) {
			return result;
		}
		AbstractInsnNode[] insns = clinit.insns;
		for (int i = 0; i < insns.length; i++) {
			// The predicate alone decides which stores count, and the owner is not compared with
			// this class. Each accepted store is lifted, repeated stores to one field included,
			// and no completeness check runs.
			if (insns[i].getOpcode() == Opcodes.PUTSTATIC && isForeignIsolated.test((FieldInsnNode) insns[i])) {
				InsnList producer = clinit.producerOf(i, isolatedKeys);
				if (producer != null) {
					result.add(new ForeignStore((FieldInsnNode) insns[i], producer));
				}
			}
		}
		return result;
	}

	/** An analyzed {@code <clinit>}: its instructions, stack frames and every branch/handler target label. */
	private static final class ClinitSlices {
		final String owner;
		final AbstractInsnNode[] insns;
		private final Frame<BasicValue>[] frames;
		/**
		 * Holds the labels where try/catch ranges start, end or hand off, plus every jump and
		 * switch target. A slice that contains any of them rejects itself in liftSlice.
		 */
		private final Set<LabelNode> handlerEdges;

		private ClinitSlices(String owner, AbstractInsnNode[] insns, Frame<BasicValue>[] frames,
				Set<LabelNode> handlerEdges) {
			this.owner = owner;
			this.insns = insns;
			this.frames = frames;
			this.handlerEdges = handlerEdges;
		}

		static ClinitSlices of(byte[] classBytes) {
			ClassNode cn = new ClassNode();
			// SKIP_DEBUG also removes line numbers and local variable tables, so slices carry no
			// debug nodes.
			new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			MethodNode clinit = null;
			for (MethodNode m : cn.methods) {
				if ("<clinit>".equals(m.name)) {
					clinit = m;
					break;
				}
			}
			if (clinit == null) {
				return null;
			}
			Frame<BasicValue>[] frames;
			try {
				// BasicInterpreter tracks only value kinds, which is enough to know the operand
				// stack depth at each instruction. If the analyzer throws, the whole class is
				// treated as having nothing to lift.
				frames = new Analyzer<>(new BasicInterpreter()).analyze(cn.name, clinit);
			} catch (AnalyzerException unanalyzable) {
				return null;
			}
			Set<LabelNode> handlerEdges = new HashSet<>();
			for (TryCatchBlockNode tcb : clinit.tryCatchBlocks) {
				handlerEdges.add(tcb.start);
				handlerEdges.add(tcb.end);
				handlerEdges.add(tcb.handler);
			}
			for (AbstractInsnNode n : clinit.instructions) {
				if (n instanceof JumpInsnNode jump) {
					handlerEdges.add(jump.label);
					continue;
				}
				if (n instanceof TableSwitchInsnNode ts) {
					handlerEdges.add(ts.dflt);
					handlerEdges.addAll(ts.labels);
					continue;
				}
				if (n instanceof LookupSwitchInsnNode ls) {
					handlerEdges.add(ls.dflt);
					handlerEdges.addAll(ls.labels);
				}
			}
			// cn.name is the slash-separated internal name, the same form as FieldInsnNode.owner,
			// which is what the owner comparisons need.
			return new ClinitSlices(cn.name, clinit.instructions.toArray(), frames, handlerEdges);
		}

		/** The statement producing the value stored at instruction {@code i}, or {@code null} if it cannot be lifted. */
		InsnList producerOf(int i, Set<String> isolatedKeys) {
			// A null frame means the store itself is unreachable.
			if (frames[i] == null) {
				return null;
			}
			int start = statementStart(frames, i);
			return start < 0 ? null : liftSlice(insns, start, i, isolatedKeys, handlerEdges);
		}
	}

	/**
	 * Scans every later instruction in array order, reachable or not, for any field instruction,
	 * static or instance, naming the same owner and field; a single hit throws. For example, FOO =
	 * new ArrayList(); FOO.add(x); lifts only NEW, DUP, INVOKESPECIAL, and the later GETSTATIC FOO
	 * triggers the exception.
	 */
	private static void requireInitializationCompleteAt(String owner, String field, AbstractInsnNode[] insns,
			int putStaticIndex) {
		for (int k = putStaticIndex + 1; k < insns.length; k++) {
			if (insns[k] instanceof FieldInsnNode later && owner.equals(later.owner) && field.equals(later.name)) {
				throw new IllegalStateException("Cloud Ready transform: " + owner.replace('/', '.') + "." + field
						+ " is only partly initialized by the statement its per-session supplier would replay \u2014 <clinit> touches the field again afterwards, so every session but the one that ran <clinit> would get a half-built value. Add it to `overrides.share` if its contents are identical for every session, or give it a hand-written supplier if they are not.");
			}
		}
	}

	/** Index of the nearest instruction at or before the store where the operand stack is empty. */
	private static int statementStart(Frame<BasicValue>[] frames, int putStaticIndex) {
		// Walks backwards to the first instruction whose incoming stack is empty. For NEW Foo;
		// DUP; LDC; INVOKESPECIAL; PUTSTATIC, the frame before NEW has depth 0, so the NEW's index
		// is returned. The frame at the store always holds the value, so j never matches there. A
		// null frame on the way gives -1.
		for (int j = putStaticIndex; j >= 0; j--) {
			if (frames[j] == null) {
				return -1;
			}
			if (frames[j].getStackSize() == 0) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Clones {@code insns[start, end)} into a new list, giving up on locals, control flow,
	 * invokedynamic, field stores and reads of isolated fields.
	 */
	private static InsnList liftSlice(AbstractInsnNode[] insns, int start, int end, Set<String> isolatedKeys,
			Set<LabelNode> handlerEdges) {
		// An empty range lifts nothing.
		if (start >= end) {
			return null;
		}
		InsnList producer = new InsnList();
		for (int k = start; k < end; k++) {
			AbstractInsnNode n = insns[k];
			// Any one of these instruction kinds rejects the whole statement. Locals, jumps,
			// switches and iinc refer to variables or labels of the enclosing method.
			switch (n.getType()) {
				case AbstractInsnNode.VAR_INSN:
				case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
				case AbstractInsnNode.JUMP_INSN:
				case AbstractInsnNode.IINC_INSN:
				case AbstractInsnNode.TABLESWITCH_INSN:
				case AbstractInsnNode.LOOKUPSWITCH_INSN:
					return null;
				case AbstractInsnNode.FIELD_INSN: {
					FieldInsnNode fi = (FieldInsnNode) n;
					// Any store inside the slice rejects it. Reads are allowed unless isolatedKeys
					// holds owner.name, with a slash-separated owner such as a/b/C.NAME.
					if (fi.getOpcode() == Opcodes.PUTSTATIC || fi.getOpcode() == Opcodes.PUTFIELD) {
						return null;
					}
					if (isolatedKeys.contains(fi.owner + "." + fi.name)) {
						return null;
					}
					break;
				}
				case AbstractInsnNode.LABEL:
					// Plain labels are dropped. A label that is a branch or handler target rejects
					// the slice, because another path enters or leaves the statement there.
					if (handlerEdges.contains(n)) {
						return null;
					}
					continue;
				case AbstractInsnNode.FRAME:
				case AbstractInsnNode.LINE:
					continue;
				default:
					break;
			}
			// Cloning with an empty label map is enough because label-bearing nodes never reach
			// this line; they are either skipped or rejected above.
			producer.add(n.clone(Collections.emptyMap()));
		}
		// A slice made only of labels yields null rather than an empty list.
		return producer.size() == 0 ? null : producer;
	}

	/**
	 * The two-argument form used by extract; it always scans eagerly, never in lazy mode.
	 */
	private static void scanForInitializers(ClassNode cn, MethodNode method, Set<String> remaining,
			Map<String, InsnList> result) {
		scanForInitializers(cn, method, remaining, result, false);
	}

	private static void scanForInitializers(ClassNode cn, MethodNode method, Set<String> remaining,
			Map<String, InsnList> result, boolean lazyInit) {
		AbstractInsnNode[] insns = method.instructions.toArray();
		// Stops as soon as every wanted field is settled.
		for (int i = 0; i < insns.length && !remaining.isEmpty(); i++) {
			if (insns[i].getOpcode() == Opcodes.PUTSTATIC) {
				FieldInsnNode putStatic = (FieldInsnNode) insns[i];
				if (putStatic.owner.equals(cn.name) && remaining.contains(putStatic.name)) {
					// In lazy mode, a field that is read again after its store is dropped without
					// a producer, so later methods will not try it either.
					if (lazyInit && usedAfterStore(insns, i, putStatic)) {
						remaining.remove(putStatic.name);
					} else {
						InsnList producer = extractProducer(insns, i);
						// When no pattern matches, the field stays in remaining, so a later store
						// in this method or another one may still supply it.
						if (producer != null) {
							result.put(putStatic.name, producer);
							remaining.remove(putStatic.name);
						}
					}
				}
			}
		}
	}

	/** Whether the field is read after the store other than by a GETSTATIC immediately followed by ARETURN. */
	private static boolean usedAfterStore(AbstractInsnNode[] insns, int store, FieldInsnNode field) {
		// Looks at later instructions in array order, not along control flow. So for if (x ==
		// null) x = new Foo(); return x; the GETSTATIC x; ARETURN after the store does not count,
		// while a following x.init() does.
		for (int i = store + 1; i < insns.length; i++) {
			if (insns[i].getOpcode() == Opcodes.GETSTATIC && insns[i] instanceof FieldInsnNode read
					&& read.owner.equals(field.owner) && read.name.equals(field.name)) {
				int next = nextReal(insns, i + 1);
				if (next < 0 || insns[next].getOpcode() != Opcodes.ARETURN) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns -1 when only labels, line numbers or frames remain, and usedAfterStore counts that
	 * case as a use.
	 */
	private static int nextReal(AbstractInsnNode[] insns, int idx) {
		for (int i = idx; i < insns.length; i++) {
			if (!isMeta(insns[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches only the name and a single BundleContext parameter; the return type and modifiers
	 * are not checked.
	 */
	private static boolean isActivatorStart(MethodNode m) {
		if (!"start".equals(m.name)) {
			return false;
		}
		Type[] args = Type.getArgumentTypes(m.desc);
		return args.length == 1 && "Lorg/osgi/framework/BundleContext;".equals(args[0].getDescriptor());
	}

	private static boolean hasActivateAnnotation(MethodNode m) {
		// Both runtime-visible and class-retention annotation lists are checked, and either may be
		// null.
		return hasActivate(m.visibleAnnotations) || hasActivate(m.invisibleAnnotations);
	}

	private static boolean hasActivate(List<AnnotationNode> annotations) {
		if (annotations == null) {
			return false;
		}
		for (AnnotationNode a : annotations) {
			// Accepts Activate from the OSGi Declarative Services annotations and from the Apache
			// Felix SCR annotations.
			if ("Lorg/osgi/service/component/annotations/Activate;".equals(a.desc)
					|| "Lorg/apache/felix/scr/annotations/Activate;".equals(a.desc)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the method both reads and writes some static field of its own class. */
	private static boolean readsAndWritesField(ClassNode cn, MethodNode m) {
		// The read and the write need not be the same field: a GETSTATIC of A plus a PUTSTATIC of
		// B returns true.
		boolean gets = false;
		boolean puts = false;
		for (AbstractInsnNode insn : m.instructions) {
			if (insn instanceof FieldInsnNode fi && fi.owner.equals(cn.name)) {
				if (fi.getOpcode() == Opcodes.GETSTATIC) {
					gets = true;
					continue;
				}
				if (fi.getOpcode() == Opcodes.PUTSTATIC) {
					puts = true;
				}
			}
		}
		return gets && puts;
	}

	/**
	 * The three shapes are tried in order: constructor, array, then constant. Each one requires a
	 * different last instruction before the store, either INVOKESPECIAL, an array store or
	 * NEWARRAY, or a constant, so at most one can match.
	 */
	private static InsnList extractProducer(AbstractInsnNode[] insns, int putStaticIndex) {
		InsnList ctor = extractConstructorProducer(insns, putStaticIndex);
		if (ctor != null) {
			return ctor;
		}
		InsnList array = extractArrayProducer(insns, putStaticIndex);
		if (array != null) {
			return array;
		}
		return extractConstantLiteralProducer(insns, putStaticIndex);
	}

	private static InsnList extractConstantLiteralProducer(AbstractInsnNode[] insns, int putStaticIndex) {
		// Only the single real instruction before the store is inspected. For example, LDC "abc";
		// PUTSTATIC is lifted as the LDC alone.
		int i = prevReal(insns, putStaticIndex - 1);
		if (i >= 0 && isSimpleConstant(insns[i])) {
			InsnList producer = new InsnList();
			producer.add(insns[i].clone(Collections.emptyMap()));
			return producer;
		}
		return null;
	}

	/** Matches {@code NEW T; DUP; <constant args>; INVOKESPECIAL T.<init>} right before the store. */
	private static InsnList extractConstructorProducer(AbstractInsnNode[] insns, int putStaticIndex) {
		// Arguments are matched back to front. For new Foo(1, "a") with descriptor
		// (ILjava/lang/String;)V, slot 1 takes LDC "a" and slot 0 takes ICONST_1, and then DUP and
		// NEW Foo must follow. Each argument must be exactly one constant instruction.
		int i = prevReal(insns, putStaticIndex - 1);
		if (i < 0 || insns[i].getOpcode() != Opcodes.INVOKESPECIAL) {
			return null;
		}
		MethodInsnNode invoke = (MethodInsnNode) insns[i];
		if (!"<init>".equals(invoke.name)) {
			return null;
		}
		Type[] argTypes = Type.getArgumentTypes(invoke.desc);
		AbstractInsnNode[] argInsns = new AbstractInsnNode[argTypes.length];
		int cursor = prevReal(insns, i - 1);
		for (int a = argTypes.length - 1; a >= 0; a--) {
			if (cursor < 0 || !isSimpleConstant(insns[cursor])) {
				return null;
			}
			argInsns[a] = insns[cursor];
			cursor = prevReal(insns, cursor - 1);
		}
		if (cursor < 0 || insns[cursor].getOpcode() != Opcodes.DUP) {
			return null;
		}
		int dupIndex = cursor;
		cursor = prevReal(insns, cursor - 1);
		if (cursor < 0 || insns[cursor].getOpcode() != Opcodes.NEW) {
			return null;
		}
		TypeInsnNode newNode = (TypeInsnNode) insns[cursor];
		// The NEW type must equal the constructor's owner, so an <init> of some other class ending
		// the sequence is not taken.
		if (!newNode.desc.equals(invoke.owner)) {
			return null;
		}
		// Rebuilt in execution order: NEW, DUP, the arguments, then INVOKESPECIAL.
		InsnList producer = new InsnList();
		producer.add(newNode.clone(Collections.emptyMap()));
		producer.add(insns[dupIndex].clone(Collections.emptyMap()));
		for (AbstractInsnNode arg : argInsns) {
			producer.add(arg.clone(Collections.emptyMap()));
		}
		producer.add(invoke.clone(Collections.emptyMap()));
		return producer;
	}

	/**
	 * Matches {@code <length>; NEWARRAY/ANEWARRAY} followed by any number of
	 * {@code DUP; <index>; <constant>; xASTORE} groups right before the store.
	 */
	private static InsnList extractArrayProducer(AbstractInsnNode[] insns, int putStaticIndex) {
		// Example: new int[]{7, 9} compiles to ICONST_2; NEWARRAY; DUP; ICONST_0; BIPUSH 7;
		// IASTORE; DUP; ICONST_1; BIPUSH 9; IASTORE; PUTSTATIC. The loop first peels the index-1
		// group, then the index-0 group, and then expects NEWARRAY preceded by ICONST_2. Elements
		// must be single constants, so nested arrays or objects are rejected.
		int cursor = prevReal(insns, putStaticIndex - 1);
		List<AbstractInsnNode[]> elementGroups = new ArrayList<>();
		while (cursor >= 0 && isArrayStore(insns[cursor].getOpcode())) {
			int storeIndex = cursor;
			int valueIndex = prevReal(insns, storeIndex - 1);
			if (valueIndex < 0 || !isSimpleConstant(insns[valueIndex])) {
				return null;
			}
			int indexIndex = prevReal(insns, valueIndex - 1);
			if (indexIndex < 0 || !isIndexPush(insns[indexIndex])) {
				return null;
			}
			int dupIndex = prevReal(insns, indexIndex - 1);
			if (dupIndex < 0 || insns[dupIndex].getOpcode() != Opcodes.DUP) {
				return null;
			}
			elementGroups.add(new AbstractInsnNode[]{insns[dupIndex], insns[indexIndex], insns[valueIndex],
					insns[storeIndex]});
			cursor = prevReal(insns, dupIndex - 1);
		}
		// Reached when the scan ran past the start of the method without finding the array
		// creation.
		if (cursor < 0) {
			return null;
		}
		AbstractInsnNode arrayCreate = insns[cursor];
		if (arrayCreate.getOpcode() != Opcodes.ANEWARRAY && arrayCreate.getOpcode() != Opcodes.NEWARRAY) {
			return null;
		}
		// The length must pass the same single-push check as the element indexes.
		int lengthIndex = prevReal(insns, cursor - 1);
		if (lengthIndex < 0 || !isIndexPush(insns[lengthIndex])) {
			return null;
		}
		InsnList producer = new InsnList();
		producer.add(insns[lengthIndex].clone(Collections.emptyMap()));
		producer.add(arrayCreate.clone(Collections.emptyMap()));
		// Groups were collected back to front.
		for (int g = elementGroups.size() - 1; g >= 0; g--) {
			for (AbstractInsnNode n : elementGroups.get(g)) {
				producer.add(n.clone(Collections.emptyMap()));
			}
		}
		return producer;
	}

	private static boolean isArrayStore(int opcode) {
		switch (opcode) {
			case Opcodes.IASTORE:
			case Opcodes.LASTORE:
			case Opcodes.FASTORE:
			case Opcodes.DASTORE:
			case Opcodes.AASTORE:
			case Opcodes.BASTORE:
			case Opcodes.CASTORE:
			case Opcodes.SASTORE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Accepts ICONST_0 to ICONST_5, BIPUSH and SIPUSH. ICONST_M1 and int values loaded through LDC
	 * do not count.
	 */
	private static boolean isIndexPush(AbstractInsnNode insn) {
		switch (insn.getOpcode()) {
			case Opcodes.ICONST_0:
			case Opcodes.ICONST_1:
			case Opcodes.ICONST_2:
			case Opcodes.ICONST_3:
			case Opcodes.ICONST_4:
			case Opcodes.ICONST_5:
			case Opcodes.BIPUSH:
			case Opcodes.SIPUSH:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns idx itself if it points at a real instruction or at a label that a jump or switch
	 * targets (a merge point, where a straight-line match must stop), or -1 when only labels, line
	 * numbers and frames lie before it. Callers may pass -1 directly.
	 */
	private static int prevReal(AbstractInsnNode[] insns, int idx) {
		while (idx >= 0 && isMeta(insns[idx]) && !isJumpTarget(insns, insns[idx])) {
			idx--;
		}
		return idx;
	}

	/** Whether a jump or switch among {@code insns} targets {@code label}. */
	private static boolean isJumpTarget(AbstractInsnNode[] insns, AbstractInsnNode label) {
		for (AbstractInsnNode n : insns) {
			if (n instanceof JumpInsnNode jump && jump.label == label
					|| n instanceof TableSwitchInsnNode ts && (ts.dflt == label || ts.labels.contains(label))
					|| n instanceof LookupSwitchInsnNode ls && (ls.dflt == label || ls.labels.contains(label))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These three node kinds have no runtime effect, so the pattern matchers look through them.
	 */
	private static boolean isMeta(AbstractInsnNode insn) {
		int type = insn.getType();
		return type == AbstractInsnNode.LABEL || type == AbstractInsnNode.LINE || type == AbstractInsnNode.FRAME;
	}

	/**
	 * Single-instruction pushes with no side effects count: null, the small int, long, float and
	 * double constants, and LDC of a number or string. LDC of a Type, Handle or dynamic constant
	 * is rejected.
	 */
	private static boolean isSimpleConstant(AbstractInsnNode insn) {
		switch (insn.getOpcode()) {
			case Opcodes.ACONST_NULL:
			case Opcodes.ICONST_M1:
			case Opcodes.ICONST_0:
			case Opcodes.ICONST_1:
			case Opcodes.ICONST_2:
			case Opcodes.ICONST_3:
			case Opcodes.ICONST_4:
			case Opcodes.ICONST_5:
			case Opcodes.LCONST_0:
			case Opcodes.LCONST_1:
			case Opcodes.FCONST_0:
			case Opcodes.FCONST_1:
			case Opcodes.FCONST_2:
			case Opcodes.DCONST_0:
			case Opcodes.DCONST_1:
			case Opcodes.BIPUSH:
			case Opcodes.SIPUSH:
				return true;
			case Opcodes.LDC: {
				Object cst = ((LdcInsnNode) insn).cst;
				return cst instanceof Number || cst instanceof String;
			}
			default:
				return false;
		}
	}
}
