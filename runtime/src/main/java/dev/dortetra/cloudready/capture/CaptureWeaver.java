/*
 * Rewrites a class's bytecode with ASM so that reflection and Lookup calls, SWT.getPlatform() and,
 * in recording runs, Browser, widget setData, BrowserFunction and CSS handler activity pass
 * through static shim methods that also receive the calling site. weave first runs a cheap
 * constant-pool scan and returns null unless a relevant name appears. Otherwise a ClassReader
 * feeds the Weaving visitor, which notes class-level facts in visit and wraps each method that has
 * code in a Sites visitor. Sites either rewrites a call instruction in place or injects probes at
 * method entry, at returns and in a catch-all handler, and it sets the shared changed flag when it
 * emits code. The writer's bytes are returned only when that flag is set.
 */
package dev.dortetra.cloudready.capture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Weaves the probes into the application's classes, so every call lands in a shim together with
 * the site that made it: the reflection access, the SWT platform gate, and in recording runs the
 * Browser, BrowserFunction, widget data and CSS handler activity.
 *
 * <p>Bytes in, bytes out, or {@code null} when there is nothing to do.
 */
public final class CaptureWeaver {

	/** The classes whose static methods the woven calls land in. */
	static final String SHIM = "dev/dortetra/cloudready/capture/CaptureShim";
	/**
	 * SwtShim receives the platform gate and all recording probes, ReflectShim the Field,
	 * Method.invoke and Lookup routes, and SHIM the Class lookups and forName.
	 */
	static final String SWT_SHIM = "dev/dortetra/cloudready/capture/SwtShim";
	static final String REFLECT_SHIM = "dev/dortetra/cloudready/capture/ReflectShim";

	/** The package those shims live in; the weaving hook declares it as a dynamic import. */
	public static final String SHIM_PACKAGE = "dev.dortetra.cloudready.capture";

	/**
	 * Internal, slash-separated names, matched against instruction owners and also scanned for as
	 * whole constant-pool strings.
	 */
	private static final String CLASS = "java/lang/Class";
	private static final String FIELD = "java/lang/reflect/Field";
	private static final String METHOD = "java/lang/reflect/Method";
	private static final String LOOKUP = "java/lang/invoke/MethodHandles$Lookup";
	private static final String SWT = "org/eclipse/swt/SWT";
	private static final String BROWSER = "org/eclipse/swt/browser/Browser";
	private static final String BROWSER_FUNCTION = "org/eclipse/swt/browser/BrowserFunction";
	private static final String WIDGET = "org/eclipse/swt/widgets/Widget";
	private static final String DISPLAY = "org/eclipse/swt/widgets/Display";
	/**
	 * Only this setData(String, Object) overload is intercepted.
	 */
	private static final String SET_DATA = "(Ljava/lang/String;Ljava/lang/Object;)V";
	private static final String STRING = "Ljava/lang/String;";
	/**
	 * The argument prefix, without a return type, that an applyCSSProperty instance method must
	 * start with to count as a CSS handler.
	 */
	private static final String CSS_HANDLER_ARGUMENTS =
			"(Ljava/lang/Object;Ljava/lang/String;Lorg/w3c/dom/css/CSSValue;Ljava/lang/String;Lorg/eclipse/e4/ui/css/core/engine/CSSEngine;)";

	/**
	 * What the woven bytes carry: {@code record} adds the bridge/event call sites, {@code platform}
	 * the {@code SWT.getPlatform()} call. The reflection calls are woven whenever either is set.
	 */
	public record Options(boolean record, boolean platform) {
		/**
		 * When this is false, weave returns null at once, so not even the reflection calls are
		 * rewritten.
		 */
		public boolean any() {
			return record || platform;
		}
	}

	private CaptureWeaver() {}

	/**
	 * The class re-woven, or {@code null} when nothing is to be woven or nothing changed.
	 *
	 * <p>A scan that only reads the constant pool's name bytes skips classes that name none of the
	 * woven members before a reader and writer are set up for them.
	 */
	public static byte[] weave(byte[] classBytes, Options options) {
		// The scan comes first so that most classes are never parsed at all.
		if (!options.any() || !namesAWovenMember(classBytes, options)) return null;
		var reader = new ClassReader(classBytes);
		// COMPUTE_MAXS recomputes max stack and locals for the pushes the probes add, but frames
		// are not computed, so Sites writes the one frame it needs by hand.
		var writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		var weaving = new Weaving(writer, options);
		// Flags 0 keep frames and line numbers, and site() relies on the line numbers.
		reader.accept(weaving, 0);
		// changed stays false when no instruction was emitted, for example when java/lang/Class is
		// named only for unrelated methods; the null then keeps the original bytes in use.
		return weaving.changed ? writer.toByteArray() : null;
	}

	/**
	 * Whether the bytes carry a woven member's name, in one pass over the constant pool that only
	 * steps over the tags' known shapes (the names compared here are pure ASCII, where modified
	 * UTF-8 and UTF-8 agree). Anything unknown answers true: the weaver, not the scan, then decides.
	 */
	static boolean namesAWovenMember(byte[] classBytes, Options options) {
		// These are compared to Utf8 entries as whole strings, not as substrings; an owner such as
		// java/lang/Class shows up as its own entry when the class refers to that type.
		var names = new ArrayList<byte[]>();
		if (options.platform) names.add(ascii("getPlatform"));
		for (var name : List.of(
				CLASS, FIELD, METHOD,
				"findGetter", "findSetter", "findVarHandle", "findVirtual",
				"unreflect", "unreflectGetter", "unreflectSetter")) {
			names.add(ascii(name));
		}
		if (options.record) {
			for (var name : List.of(
					BROWSER, BROWSER_FUNCTION, "setData", "function", "applyCSSProperty")) {
				names.add(ascii(name));
			}
		}
		// Fewer bytes than the magic, the two versions and the pool count, so the scan cannot
		// decide and leaves it to the weaver.
		if (classBytes.length < 10) return true;
		// constant_pool_count sits at offset 8, after the 4-byte magic and the two 2-byte
		// versions; entries are numbered 1 to count-1.
		int count = unsignedShort(classBytes, 8);
		int at = 10;
		for (int i = 1; i < count; i++) {
			// Running past the end means a truncated or malformed pool, so the scan again defers.
			if (at >= classBytes.length) return true;
			switch (classBytes[at]) {
				// CONSTANT_Utf8 is a tag, a 2-byte length and then the bytes, so the entry spans 3
				// + length bytes.
				case 1 -> {
					int length = unsignedShort(classBytes, at + 1);
					for (var name : names) {
						// The bound check keeps a truncated final entry from throwing. Example:
						// "setData" is 7 bytes, so an entry of length 7 at offset 100 is compared
						// over bytes 103 to 109.
						if (name.length == length && at + 3 + length <= classBytes.length
								&& Arrays.equals(classBytes, at + 3, at + 3 + length, name, 0, length))
							return true;
					}
					at += 3 + length;
				}
				// Class, String, MethodType, Module and Package: the tag plus one 2-byte index.
				case 7, 8, 16, 19, 20 -> at += 3;
				// MethodHandle: the tag, a 1-byte kind and a 2-byte index.
				case 15 -> at += 4;
				// Integer, Float, the member refs, NameAndType, Dynamic and InvokeDynamic: the tag
				// plus four bytes.
				case 3, 4, 9, 10, 11, 12, 17, 18 -> at += 5;
				// Long and Double take 9 bytes and two pool slots, hence the extra i++.
				case 5, 6 -> { at += 9; i++; }
				// An unknown tag has no known length to step over.
				default -> { return true; }
			}
		}
		// The whole pool was stepped over and no name matched, so the class is skipped.
		return false;
	}

	private static byte[] ascii(String name) {
		return name.getBytes(StandardCharsets.US_ASCII);
	}

	private static int unsignedShort(byte[] bytes, int at) {
		// Big-endian read; a read past the end gives 0, and the next bounds check in the scan then
		// ends it with true.
		return at + 1 < bytes.length ? (bytes[at] & 0xff) << 8 | (bytes[at + 1] & 0xff) : 0;
	}

	/**
	 * Its fields are set in visit before any visitMethod call, and weave reads changed after
	 * accept returns.
	 */
	private static final class Weaving extends ClassVisitor {
		private final Options options;
		private String className;
		/**
		 * ldc of a Class constant is valid only from class file version 49, so only then can the
		 * caller class be pushed for forName.
		 */
		private boolean classConstants;
		/**
		 * From version 50 on, the catch handler added to function() needs an explicit stack map
		 * frame.
		 */
		private boolean frames;
		/**
		 * Only a class whose direct superclass is BrowserFunction gets its constructors tagged.
		 */
		private boolean browserFunction;
		/**
		 * Any superclass other than Object makes a function(Object[]) method a candidate, whatever
		 * that superclass is.
		 */
		private boolean subclass;
		boolean changed;

		Weaving(ClassVisitor next, Options options) {
			super(Opcodes.ASM9, next);
			this.options = options;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			className = name;
			// ASM keeps the minor version in the high 16 bits, so the mask leaves the major
			// version; a Java 8 class gives 52.
			classConstants = (version & 0xffff) >= 49; // Class constants: Java 5
			frames = (version & 0xffff) >= 50; // stack map frames: Java 6
			browserFunction = BROWSER_FUNCTION.equals(superName);
			subclass = superName != null && !superName.equals("java/lang/Object");
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			var next = super.visitMethod(access, name, descriptor, signature, exceptions);
			// Abstract and native methods have no code to rewrite, and a null visitor means the
			// method is dropped further down the chain.
			if (next == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return next;
			boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
			Entry entry = Entry.NONE;
			// Entry probes apply only to instance methods in recording runs; every other method
			// still gets a Sites wrapper for its call instructions.
			if (options.record && !isStatic) {
				if (browserFunction && name.equals("<init>")) {
					entry = Entry.FUNCTION_CONSTRUCTOR;
				} else if (subclass && name.equals("function") && descriptor.equals("([Ljava/lang/Object;)Ljava/lang/Object;")) {
					entry = Entry.FUNCTION;
				} else if (name.equals("applyCSSProperty")
						&& descriptor.startsWith(CSS_HANDLER_ARGUMENTS)) {
					entry = Entry.CSS_HANDLER;
				}
			}
			return new Sites(next, name, entry);
		}

		private enum Entry { NONE, FUNCTION_CONSTRUCTOR, FUNCTION, CSS_HANDLER }

		/** Tags the BrowserFunction constructor, function() and CSS handler entries, and the calls inside. */
		private final class Sites extends MethodVisitor {
			private final String method;
			private final Entry entry;
			private final Label body = new Label();
			/**
			 * The line most recently seen; it is 0 until the first visitLineNumber, so probes
			 * emitted in visitCode carry no line.
			 */
			private int line;

			Sites(MethodVisitor next, String method, Entry entry) {
				super(Opcodes.ASM9, next);
				this.method = method;
				this.entry = entry;
			}

			/** The call site a shim attributes the call to: class.method:line. */
			private String site() {
				return className.replace('/', '.')
						+ '.' + method
						+ (line > 0 ? ":" + line : "");
			}

			@Override
			public void visitLineNumber(int line, Label start) {
				// ASM reports a line when the reader reaches its label, so the value applies to
				// the instructions that follow until the next line.
				this.line = line;
				super.visitLineNumber(line, start);
			}

			@Override
			public void visitCode() {
				super.visitCode();
				if (entry == Entry.FUNCTION) {
					// Slot 0 is this and slot 1 the Object[] argument, since this entry is only
					// chosen for instance methods.
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitVarInsn(Opcodes.ALOAD, 1);
					super.visitLdcInsn(site());
					super.visitMethodInsn(Opcodes.INVOKESTATIC, SWT_SHIM, "functionCalled",
							"(Ljava/lang/Object;[Ljava/lang/Object;" + STRING + ")V", false);
					// the guarded body starts here
					super.visitLabel(body);
					changed = true;
				} else if (entry == Entry.CSS_HANDLER) {
					// Before the handler's own body
					super.visitVarInsn(Opcodes.ALOAD, 1); // the element
					super.visitVarInsn(Opcodes.ALOAD, 2); // the property name
					super.visitVarInsn(Opcodes.ALOAD, 3); // the CSS value
					super.visitLdcInsn(site());
					super.visitMethodInsn(Opcodes.INVOKESTATIC, SWT_SHIM, "cssHandlerApplied",
							"(Ljava/lang/Object;" + STRING + "Ljava/lang/Object;" + STRING + ")V", false);
					changed = true;
				}
			}

			@Override
			public void visitInsn(int opcode) {
				// This runs before each RETURN of the constructor, so every exit path reports the
				// constructed instance.
				if (entry == Entry.FUNCTION_CONSTRUCTOR && opcode == Opcodes.RETURN) {
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitLdcInsn(site());
					super.visitMethodInsn(Opcodes.INVOKESTATIC, SWT_SHIM, "functionRegistered",
							"(L" + BROWSER_FUNCTION + ";" + STRING + ")V", false);
					changed = true;
				} else if (entry == Entry.FUNCTION && opcode == Opcodes.ARETURN) {
					// [result] becomes [result, result], then [result, result, this], then
					// [result, this, result] and finally gets the site; functionReturned consumes
					// three values and leaves the original result for ARETURN.
					super.visitInsn(Opcodes.DUP);
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitInsn(Opcodes.SWAP);
					super.visitLdcInsn(site());
					super.visitMethodInsn(Opcodes.INVOKESTATIC, SWT_SHIM, "functionReturned",
							"(Ljava/lang/Object;Ljava/lang/Object;" + STRING + ")V", false);
				}
				super.visitInsn(opcode);
			}

			@Override
			public void visitMaxs(int maxStack, int maxLocals) {
				if (entry == Entry.FUNCTION) {
					// The handler label follows all of the original code, so it is the exclusive
					// end of the guarded range and the handler's own ATHROW is not guarded.
					Label end = new Label();
					super.visitLabel(end);
					// This entry is appended after the method's own, so handlers inside function()
					// see their exceptions first; only what escapes them reaches this one.
					super.visitTryCatchBlock(body, end, end, "java/lang/Throwable");
					// A full frame holding this and the Object[] argument, with the Throwable on
					// the stack, because COMPUTE_MAXS builds no frames; class files older than
					// version 50 carry none.
					if (frames) super.visitFrame(Opcodes.F_FULL, 2, new Object[] {className, "[Ljava/lang/Object;"}, 1,
							new Object[] {"java/lang/Throwable"});
					// [t] becomes [t, t], then [t, t, this], then [t, this, t] and gets the site;
					// functionThrew consumes three values and ATHROW rethrows the same throwable.
					super.visitInsn(Opcodes.DUP);
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitInsn(Opcodes.SWAP);
					super.visitLdcInsn(site());
					super.visitMethodInsn(Opcodes.INVOKESTATIC, SWT_SHIM, "functionThrew",
							"(Ljava/lang/Object;Ljava/lang/Throwable;" + STRING + ")V", false);
					super.visitInsn(Opcodes.ATHROW);
				}
				// COMPUTE_MAXS recomputes these values, so they also cover the extra stack slots
				// the probes use.
				super.visitMaxs(maxStack, maxLocals);
			}

			/** Replaces the owner argument of a Field get or set with the one the reflection shim hands back. */
			private void swapFieldOwner(String name, String descriptor) {
				// owner and ownerForSet both take the field and the original receiver and return
				// the receiver to use instead.
				final String ownerOf = "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Ljava/lang/Object;";
				// Every getter accepted by isFieldAccess takes just (Object), so the stack is
				// [field, owner].
				if (name.startsWith("get")) {
					super.visitInsn(Opcodes.DUP2); // field owner field owner
					super.visitMethodInsn(Opcodes.INVOKESTATIC, REFLECT_SHIM, "owner", ownerOf, false);
					super.visitInsn(Opcodes.SWAP); // field owner' owner
					super.visitInsn(Opcodes.POP); // field owner'
				} else if (name.equals("set")) {
					// planSet(field, owner, value) returns the three arguments to set with
					super.visitMethodInsn(Opcodes.INVOKESTATIC, REFLECT_SHIM, "planSet",
							"(Ljava/lang/reflect/Field;Ljava/lang/Object;Ljava/lang/Object;)[Ljava/lang/Object;", false);
					// set takes its value as an Object, so the third element needs no cast.
					unpack(FIELD, null);
				} else {
					// setLong and setDouble end in J)V and D)V; their value fills two stack slots,
					// so the category-2 forms of DUP and POP are needed to move it below field and
					// owner.
					boolean wide = descriptor.endsWith("J)V") || descriptor.endsWith("D)V");
					// field owner value
					super.visitInsn(wide ? Opcodes.DUP2_X2 : Opcodes.DUP_X2);
					super.visitInsn(wide ? Opcodes.POP2 : Opcodes.POP); // value field owner
					super.visitInsn(Opcodes.DUP2); // value field owner field owner
					super.visitMethodInsn(Opcodes.INVOKESTATIC, REFLECT_SHIM, "ownerForSet", ownerOf, false);
					super.visitInsn(Opcodes.SWAP); // value field owner' owner
					super.visitInsn(Opcodes.POP); // value field owner'
					super.visitInsn(wide ? Opcodes.DUP2_X2 : Opcodes.DUP2_X1); // field owner' value field owner'
					super.visitInsn(Opcodes.POP2); // field owner' value
				}
			}

			/** The plan array on top of the stack unpacked: the field or method, the receiver, then the value or arguments. */
			private void unpack(String first, String third) {
				// The plan needs at least three elements or AALOAD throws; elements 0 and 2 are
				// cast back to the types the original call expects, while the receiver stays an
				// Object.
				super.visitInsn(Opcodes.DUP);
				super.visitInsn(Opcodes.ICONST_0);
				super.visitInsn(Opcodes.AALOAD); // plan first
				super.visitTypeInsn(Opcodes.CHECKCAST, first);
				super.visitInsn(Opcodes.SWAP);
				super.visitInsn(Opcodes.DUP); // first plan plan
				super.visitInsn(Opcodes.ICONST_1);
				super.visitInsn(Opcodes.AALOAD); // first plan receiver
				super.visitInsn(Opcodes.SWAP); // first receiver plan
				super.visitInsn(Opcodes.ICONST_2);
				super.visitInsn(Opcodes.AALOAD); // first receiver third
				if (third != null) super.visitTypeInsn(Opcodes.CHECKCAST, third);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				// When shim is set, the original call is replaced by a static call to the shim
				// method of the same name with the woven descriptor; the arguments stay on the
				// stack and only the site is pushed after them.
				String shim = null;
				String woven = null;
				if (options.platform && opcode == Opcodes.INVOKESTATIC && owner.equals(SWT) && name.equals("getPlatform")
						&& descriptor.equals("()" + STRING)) {
					shim = SWT_SHIM;
					woven = "(Ljava/lang/String;)Ljava/lang/String;";
				} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(FIELD) && isFieldAccess(name)) {
					// The original Field call is kept; only its receiver, and for set also its
					// field and value, are replaced on the stack.
					swapFieldOwner(name, descriptor);
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					changed = true;
					return;
				} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(METHOD) && name.equals("invoke")) {
					// planInvoke(method, receiver, args) returns the three arguments to invoke with
					super.visitMethodInsn(Opcodes.INVOKESTATIC, REFLECT_SHIM, "planInvoke",
							"(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)[Ljava/lang/Object;", false);
					unpack(METHOD, "[Ljava/lang/Object;");
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					changed = true;
					return;
				} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(LOOKUP)
						&& name.startsWith("unreflect")
						&& !name.equals("unreflectVarHandle")
						&& !name.equals("unreflectConstructor")
						&& !name.equals("unreflectSpecial")) {
					// lookup.unreflect*(x) becomes ReflectShim.unreflect*(lookup, x)
					super.visitMethodInsn(Opcodes.INVOKESTATIC, REFLECT_SHIM, name,
							"(L" + LOOKUP + ";" + descriptor.substring(1), false);
					changed = true;
					return;
				} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(LOOKUP) && isFind(name)) {
					shim = REFLECT_SHIM;
					// Example: findVirtual(Class, String, MethodType) on a Lookup becomes
					// ReflectShim.findVirtual(Lookup, Class, String, MethodType, String site).
					woven = withReceiverAndSite(LOOKUP, descriptor);
				} else if (owner.equals(CLASS)) {
					if (opcode == Opcodes.INVOKEVIRTUAL && isLookup(name, descriptor)) {
						shim = SHIM;
						woven = withReceiverAndSite(CLASS, descriptor);
					} else if (opcode == Opcodes.INVOKESTATIC && name.equals("forName")) {
						if (descriptor.equals("(" + STRING + ")Ljava/lang/Class;") && classConstants) {
							// The calling class is pushed after the name, so the call becomes
							// CaptureShim.forName(name, callerClass, site); in a class older than
							// version 49 this overload falls through unchanged.
							super.visitLdcInsn(Type.getObjectType(className));
							shim = SHIM;
							woven = "(" + STRING + "Ljava/lang/Class;" + STRING + ")Ljava/lang/Class;";
						} else if (descriptor.equals("(" + STRING + "ZLjava/lang/ClassLoader;)Ljava/lang/Class;")) {
							shim = SHIM;
							// forName(name, initialize, loader) keeps its arguments and only gains
							// the site.
							woven = withSite(descriptor);
						}
					}
				} else if (options.record && opcode == Opcodes.INVOKEVIRTUAL && owner.equals(BROWSER)
						&& isBrowserCall(name, descriptor)) {
					shim = SWT_SHIM;
					woven = withReceiverAndSite(BROWSER, descriptor);
				} else if (options.record && opcode == Opcodes.INVOKEVIRTUAL && name.equals("setData")
						&& descriptor.equals(SET_DATA) && isSwtWidget(owner)) {
					shim = SWT_SHIM;
					// The shim takes the receiver as a Widget whatever the compile-time owner is;
					// Button.setData(String, Object) becomes SwtShim.setData(Widget, String,
					// Object, String).
					woven = withReceiverAndSite(WIDGET, descriptor);
				}
				// Any call that matched none of the cases is emitted exactly as it was read.
				if (shim == null) {
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					return;
				}
				super.visitLdcInsn(site());
				super.visitMethodInsn(Opcodes.INVOKESTATIC, shim, name, woven, false);
				changed = true;
			}
		}
	}

	/**
	 * Field getters and setters, the only calls with the (field, owner[, value]) stack shape that
	 * swapFieldOwner expects.
	 */
	private static boolean isFieldAccess(String name) {
		return switch (name) {
			case "get", "getBoolean", "getByte", "getChar", "getShort", "getInt", "getLong", "getFloat", "getDouble",
					"set", "setBoolean", "setByte", "setChar", "setShort", "setInt", "setLong", "setFloat", "setDouble" -> true;
			default -> false;
		};
	}

	/** The Lookup find methods whose calls are routed to the reflection shim. */
	private static boolean isFind(String name) {
		return name.equals("findGetter") || name.equals("findSetter") || name.equals("findVarHandle") || name.equals("findVirtual");
	}

	/**
	 * Each name is routed only with its exact descriptor; getFields, getMethods and any other name
	 * answer false.
	 */
	private static boolean isLookup(String name, String descriptor) {
		return switch (name) {
			case "getField", "getDeclaredField" -> descriptor.equals("(" + STRING + ")Ljava/lang/reflect/Field;");
			case "getMethod", "getDeclaredMethod" -> descriptor.equals("(" + STRING + "[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
			case "getDeclaredFields" -> descriptor.equals("()[Ljava/lang/reflect/Field;");
			case "getDeclaredMethods" -> descriptor.equals("()[Ljava/lang/reflect/Method;");
			default -> false;
		};
	}

	/**
	 * Whether a setData call's compile-time owner is an SWT widget class: anything in the widgets,
	 * custom or browser packages except Display.
	 */
	private static boolean isSwtWidget(String owner) {
		// A prefix test on the compile-time owner: org/eclipse/swt/widgets/Button matches,
		// org/eclipse/swt/widgets/Display does not, and an application subclass named as the owner
		// does not match either.
		return !owner.equals(DISPLAY) && (owner.startsWith("org/eclipse/swt/widgets/")
				|| owner.startsWith("org/eclipse/swt/custom/") || owner.startsWith("org/eclipse/swt/browser/"));
	}

	/** The Browser content and script calls routed to the SWT shim. */
	private static boolean isBrowserCall(String name, String descriptor) {
		// Only the overloads listed by descriptor are routed; any other Browser call passes
		// through.
		return switch (name) {
			case "setText" -> descriptor.equals("(" + STRING + ")Z") || descriptor.equals("(" + STRING + "Z)Z");
			case "setUrl" -> descriptor.equals("(" + STRING + ")Z")
					|| descriptor.equals("(" + STRING + STRING + "[" + STRING + ")Z");
			case "execute" -> descriptor.equals("(" + STRING + ")Z");
			case "evaluate" -> descriptor.equals("(" + STRING + ")Ljava/lang/Object;")
					|| descriptor.equals("(" + STRING + "Z)Ljava/lang/Object;");
			default -> false;
		};
	}

	/** (args) -> (args Ljava/lang/String;): the site appended as the last argument. */
	private static String withSite(String descriptor) {
		// Example: "(Ljava/lang/String;Z)Ljava/lang/Object;" becomes
		// "(Ljava/lang/String;ZLjava/lang/String;)Ljava/lang/Object;".
		int end = descriptor.indexOf(')');
		return descriptor.substring(0, end) + STRING + descriptor.substring(end);
	}

	/** (args) -> (LThat;<args>Ljava/lang/String;): receiver as the first, site as the last argument. */
	private static String withReceiverAndSite(String receiver, String descriptor) {
		// Example: the receiver Browser with "(Ljava/lang/String;)Z" gives
		// "(Lorg/eclipse/swt/browser/Browser;Ljava/lang/String;Ljava/lang/String;)Z".
		return withSite("(L" + receiver + ";" + descriptor.substring(1));
	}
}
