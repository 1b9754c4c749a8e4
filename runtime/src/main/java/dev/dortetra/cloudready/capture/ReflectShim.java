/*
 * Entry points that rewritten reflective code calls in place of the standard APIs. Each operation
 * asks ReflectionCompat for the owner of a member, which is either the target itself or another
 * object. The plan methods return {member, receiver, value or arguments} for the caller to apply,
 * while get, set and invokeUnwrapped apply the plans here. GET, SET and INVOKE bind those three
 * static methods, so handles returned by the unreflect and find methods redirect at each call
 * rather than at lookup. The find methods fall back to members ReflectionCompat maps a missing
 * name to and report each mapping or miss through CaptureShim.
 */
package dev.dortetra.cloudready.capture;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.browser.Browser;

/**
 * Runtime support for rewritten reflection: field reads and writes, method
 * calls and method handle lookups are redirected through
 * {@link ReflectionCompat} to the object that actually owns the member.
 */
public final class ReflectShim {

	/**
	 * Static entry points only; no instances.
	 */
	private ReflectShim() {
	}

	/** The object that holds {@code field} for {@code target}. */
	public static Object owner(Field field, Object target) {
		return ReflectionCompat.owner(field, target);
	}

	/**
	 * The same, for a field that is about to be written: a redirected owner is
	 * marked as changed.
	 */
	public static Object ownerForSet(Field field, Object target) {
		Object owner = ReflectionCompat.owner(field, target);
		// a RapBrowserState handles its own writes
		if (owner != target && !(owner instanceof RapBrowserState)) {
			ReflectionCompat.markChanged(owner);
		}
		return owner;
	}

	/** The write resolved: the field, the object to write it on, and the value to write. */
	public static Object[] planSet(Field field, Object target, Object value) throws IllegalAccessException {
		Object owner = ReflectionCompat.owner(field, target);
		if (owner == target) {
			return new Object[] { field, target, value };
		}
		if (owner instanceof RapBrowserState state) {
			// Assumes a RapBrowserState owner only arises for a Browser target; setting may run
			// the script and return null in place of the value.
			return new Object[] { field, owner, state.setting(field.getName(), value, (Browser) target) };
		}
		if (ReflectionCompat.setThroughSetter(field, owner, target, value)) {
			// the setter has stored the value; the plan writes back what it left
			field.setAccessible(true);
			// Reading the stored value back makes the caller's write repeat what the setter left
			// rather than overwrite it.
			return new Object[] { field, owner, field.get(owner) };
		}
		// A direct write to a redirected owner marks the owner changed before the caller writes.
		ReflectionCompat.markChanged(owner);
		return new Object[] { field, owner, value };
	}

	/** The call resolved: the method, the object to invoke it on, and the arguments. */
	public static Object[] planInvoke(Method method, Object target, Object[] arguments) {
		// The arguments pass through unchanged; only the receiver is redirected.
		return new Object[] { method, ReflectionCompat.owner(method, target), arguments };
	}

	static Object get(Field field, Object target) throws IllegalAccessException {
		return field.get(ReflectionCompat.owner(field, target));
	}

	static void set(Field field, Object target, Object value) throws IllegalAccessException {
		// Applies the plan produced by planSet; planned[0] is the same field.
		Object[] planned = planSet(field, target, value);
		field.set(planned[1], planned[2]);
	}

	// ---- MethodHandles -----------------------------------------------------

	/** Like {@code Lookup.unreflect}, but a redirected method is called through its owner. */
	public static MethodHandle unreflect(MethodHandles.Lookup lookup, Method method) throws IllegalAccessException {
		Class<?> api = ReflectionCompat.apiOf(method);
		// A null api means the method is not redirected, so the lookup's own unreflect is used.
		if (api == null) {
			return lookup.unreflect(method);
		}
		return virtual(method, api);
	}

	/** Like {@code Lookup.unreflectGetter}, but a redirected field is read from its owner. */
	public static MethodHandle unreflectGetter(MethodHandles.Lookup lookup, Field field)
			throws IllegalAccessException {
		Class<?> api = ReflectionCompat.apiOf(field);
		if (api == null) {
			return lookup.unreflectGetter(field);
		}
		return getter(field, api);
	}

	public static MethodHandle unreflectSetter(MethodHandles.Lookup lookup, Field field)
			throws IllegalAccessException {
		Class<?> api = ReflectionCompat.apiOf(field);
		if (api == null) {
			return lookup.unreflectSetter(field);
		}
		return setter(field, api);
	}

	/**
	 * Like {@code Lookup.findGetter}; where the field is missing, falls back to
	 * the field {@link ReflectionCompat} maps the name to.
	 */
	public static MethodHandle findGetter(MethodHandles.Lookup lookup, Class<?> type, String name, Class<?> fieldType,
			String site) throws NoSuchFieldException, IllegalAccessException {
		try {
			return lookup.findGetter(type, name, fieldType);
		} catch (NoSuchFieldException miss) {
			// The mapped field's handle takes its receiver as the requested type.
			return getter(standIn("findGetter", type, name, fieldType, site, miss), type);
		}
	}

	public static MethodHandle findSetter(MethodHandles.Lookup lookup, Class<?> type, String name, Class<?> fieldType,
			String site) throws NoSuchFieldException, IllegalAccessException {
		try {
			return lookup.findSetter(type, name, fieldType);
		} catch (NoSuchFieldException miss) {
			// Same fallback as findGetter, giving a setter handle.
			return setter(standIn("findSetter", type, name, fieldType, site, miss), type);
		}
	}

	/** VarHandles are not redirected: a missing field is recorded and the miss rethrown. */
	public static VarHandle findVarHandle(MethodHandles.Lookup lookup, Class<?> type, String name, Class<?> fieldType,
			String site) throws NoSuchFieldException, IllegalAccessException {
		try {
			return lookup.findVarHandle(type, name, fieldType);
		} catch (NoSuchFieldException miss) {
			CaptureShim.missed("findVarHandle", type.getName(), name, site, miss);
			throw miss;
		}
	}

	public static MethodHandle findVirtual(MethodHandles.Lookup lookup, Class<?> type, String name,
			MethodType methodType, String site) throws NoSuchMethodException, IllegalAccessException {
		try {
			return lookup.findVirtual(type, name, methodType);
		} catch (NoSuchMethodException miss) {
			// Matched by name and parameter types only; the returned handle is adapted to the
			// requested type, so an exact invocation with it works.
			Method found = ReflectionCompat.method(type, name, methodType.parameterArray());
			if (found == null) {
				throw miss;
			}
			CaptureShim.mapped("findVirtual", type.getName(),
					ReflectionCompat.signature(name, methodType.parameterArray()),
					ReflectionCompat.describe(found), site);
			return virtual(found, type).asType(methodType.insertParameterTypes(0, type));
		}
	}

	/**
	 * The field {@link ReflectionCompat} maps {@code name} to in {@code type},
	 * if it is of {@code fieldType}; otherwise {@code miss} is thrown.
	 */
	private static Field standIn(String api, Class<?> type, String name, Class<?> fieldType, String site,
			NoSuchFieldException miss) throws NoSuchFieldException {
		Field found = ReflectionCompat.field(type, name);
		// Field types must be identical; a subclass or a boxed type counts as a mismatch and
		// rethrows the miss.
		if (found == null || found.getType() != fieldType) {
			throw miss;
		}
		CaptureShim.mapped(api, type.getName(), name, ReflectionCompat.describe(found), site);
		return found;
	}

	private static MethodHandle getter(Field field, Class<?> api) {
		field.setAccessible(true);
		// Binding the field to GET leaves (Object)Object; asType casts the receiver to api and the
		// result to the field type. For an int field this gives (api)int, unboxing the result.
		return GET.bindTo(field).asType(MethodType.methodType(field.getType(), api));
	}

	private static MethodHandle setter(Field field, Class<?> api) {
		field.setAccessible(true);
		// The bound SET handle becomes (api, fieldType)void, so a primitive value is boxed before
		// set runs.
		return SET.bindTo(field).asType(MethodType.methodType(void.class, api, field.getType()));
	}

	/** A handle taking the receiver as {@code api}, then the method's parameters, calling through invokeUnwrapped. */
	private static MethodHandle virtual(Method method, Class<?> api) {
		MethodType real = MethodType.methodType(method.getReturnType(), api)
				.appendParameterTypes(method.getParameterTypes());
		// For String foo(int) with receiver type T, real is (T,int)String; asCollector packs the
		// one trailing argument into the Object[] that invokeUnwrapped expects.
		return INVOKE.bindTo(method).asCollector(Object[].class, method.getParameterCount()).asType(real);
	}

	private static final MethodHandle GET;
	private static final MethodHandle SET;
	/**
	 * Filled by the static block below; a failed lookup there throws ExceptionInInitializerError
	 * and the class cannot load.
	 */
	private static final MethodHandle INVOKE;

	static {
		try {
			MethodHandles.Lookup own = MethodHandles.lookup();
			GET = own.findStatic(ReflectShim.class, "get",
					MethodType.methodType(Object.class, Field.class, Object.class));
			SET = own.findStatic(ReflectShim.class, "set",
					MethodType.methodType(void.class, Field.class, Object.class, Object.class));
			INVOKE = own.findStatic(ReflectShim.class, "invokeUnwrapped",
					MethodType.methodType(Object.class, Method.class, Object.class, Object[].class));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Invokes {@code method} on the object that owns it for {@code target}, throwing what the method threw. */
	static Object invokeUnwrapped(Method method, Object target, Object[] arguments) throws Throwable {
		try {
			// setAccessible runs on each call, since the Method can arrive from either unreflect
			// or findVirtual.
			method.setAccessible(true);
			Object[] planned = planInvoke(method, target, arguments);
			return method.invoke(planned[1], (Object[]) planned[2]);
		} catch (InvocationTargetException e) {
			// rethrow what the method itself threw
			throw e.getCause();
		}
	}
}
