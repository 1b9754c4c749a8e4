/*
 * Resolves a field or method named on an SWT API type to the member that actually holds it: the
 * same-package class named Dart plus the simple name, and its Dart-prefixed SWT superclasses, or
 * RapBrowserState first when the type is Browser. Each member found is stored in STAND_INS with
 * the API type it came through. owner() relies on that entry to turn the object the app holds into
 * the object that declares the member: the browser's RapBrowserState, or the result of its public
 * getImpl(). setThroughSetter and markChanged then act on that owner, so field or method must be
 * called before them.
 */
package dev.dortetra.cloudready.capture;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.swt.browser.Browser;

/**
 * Lets capture find the implementation's state through the stand-in the app sees,
 * and put a change back where the app will notice it.
 */
final class ReflectionCompat {

	private static final String SWT = "org.eclipse.swt.";
	/**
	 * Keys are "ApiClassName#name" and values are the field name used by the implementation, so
	 * Control#foreground is looked up as _foreground; any name not listed is used unchanged.
	 */
	private static final Map<String, String> FIELDS = Map.of(
		"org.eclipse.swt.widgets.Control#foreground", "_foreground",
		"org.eclipse.swt.widgets.Control#background", "_background");
	/**
	 * Implementation fields whose setter name cannot be derived by capitalising the field name;
	 * without these, _foreground would map to "set_foreground".
	 */
	private static final Map<String, String> SETTERS = Map.of(
		"_foreground", "setForeground",
		"_background", "setBackground");
	private static final String BROWSER = "org.eclipse.swt.browser.Browser";
	/** member found -> the API type it was looked up through. */
	private static final Map<Object, Class<?>> STAND_INS = new ConcurrentHashMap<>();

	private ReflectionCompat() {}

	/**
	 * Finds a field named on an SWT API type in its Dart implementation classes (or in
	 * RapBrowserState for Browser); null for a missing or static field.
	 */
	static Field field(Class<?> api, String name) {
		// Types outside org.eclipse.swt. are refused, so a field on an application class gives
		// null.
		if (api == null || !api.getName().startsWith(SWT)) return null;
		// For Browser, RapBrowserState is tried first; the Dart class chain is searched only when
		// it lacks the name.
		Field field = api.getName().equals(BROWSER) ? declaredField(RapBrowserState.class, name) : null;
		if (field == null) {
			String alias = FIELDS.getOrDefault(api.getName() + "#" + name, name);
			Class<?> impl = implementation(api);
			// Walks from the Dart class up through its superclasses while they stay Dart-prefixed
			// SWT classes, and stops at the first declaration found.
			while (field == null && isImplementation(impl)) {
				field = declaredField(impl, alias);
				impl = impl.getSuperclass();
			}
		}
		// static members carry no instance state
		if (field != null && !Modifier.isStatic(field.getModifiers())) {
			// Recording the API type is what lets owner() later treat this member as one resolved
			// here rather than as an ordinary member.
			STAND_INS.put(field, api);
			return field;
		}
		return null;
	}

	/** Same as field, for methods declared on the implementation classes. */
	static Method method(Class<?> api, String name, Class<?>[] parameters) {
		if (api == null || !api.getName().startsWith(SWT)) return null;
		// A null parameter list is treated as a lookup for a no-argument method.
		Class<?>[] types = parameters == null ? new Class<?>[0] : parameters;
		Method method = null;
		Class<?> impl = implementation(api);
		while (method == null && isImplementation(impl)) {
			method = declaredMethod(impl, name, types);
			impl = impl.getSuperclass();
		}
		// Unlike field(), a static method is still returned and recorded.
		if (method != null) STAND_INS.put(method, api);
		return method;
	}

	/** The API type a member was found through, or null if it wasn't found by field or method. */
	static Class<?> apiOf(Object member) {
		return STAND_INS.get(member);
	}

	/** Declaring class and member name, as Class#member. */
	static String describe(Member member) {
		return member.getDeclaringClass().getName() + "#" + member.getName();
	}

	/**
	 * The object that actually declares the member: the browser's RapBrowserState, or the
	 * target's getImpl() result; otherwise the target itself.
	 */
	static Object owner(Member member, Object target) {
		Class<?> declaring = member.getDeclaringClass();
		// The target is returned unchanged when it is null, when it already declares the member,
		// or when the member was not found through field or method.
		if (target == null || declaring.isInstance(target) || !STAND_INS.containsKey(member)) return target;
		if (declaring == RapBrowserState.class) {
			return target instanceof Browser browser ? RapBrowserState.of(browser) : target;
		}
		try {
			// getImpl is looked up as a public method on the target's runtime class; a missing
			// method, a failing call or a result of the wrong type all fall back to the target.
			Object impl = target.getClass().getMethod("getImpl").invoke(target);
			return declaring.isInstance(impl) ? impl : target;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return target;
		}
	}

	/**
	 * Sets the value through the owner's matching public setter instead of the field.
	 * Returns whether such a setter took it.
	 */
	static boolean setThroughSetter(Field field, Object owner, Object target, Object value) throws IllegalAccessException {
		// RapBrowserState and the target itself take a plain field write
		if (owner instanceof RapBrowserState || owner == target) return false;
		String name = field.getName();
		// For example, field "text" gives "setText", while "_background" is mapped through SETTERS
		// to "setBackground".
		String setter = SETTERS.getOrDefault(name, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
		for (Method method : owner.getClass().getMethods()) {
			if (method.getName().equals(setter)
					&& method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == field.getType()) {
				try {
					method.invoke(owner, value);
					return true;
				} catch (InvocationTargetException e) {
					// The setter's own exception is rethrown unwrapped, so the caller sees what
					// the setter threw rather than InvocationTargetException.
					throw sneak(e.getCause());
				}
			}
		}
		return false;
	}

	/** Calls the nearest declared dirty() method on the owner, if any. */
	static void markChanged(Object owner) {
		// getDeclaredMethod is used per class so a private dirty() in a superclass is found; the
		// search stops at the nearest one.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Method dirty = type.getDeclaredMethod("dirty");
				dirty.setAccessible(true);
				dirty.invoke(owner);
				return;
			} catch (NoSuchMethodException e) {
				// not declared here; try the superclass
			} catch (ReflectiveOperationException | RuntimeException e) {
				// Any other failure, including dirty() itself throwing, ends the search without
				// reporting it.
				return;
			}
		}
	}

	/** The Dart implementation class for an API type, or null if there is none. */
	private static Class<?> implementation(Class<?> api) {
		try {
			// For example, org.eclipse.swt.widgets.Button gives
			// org.eclipse.swt.widgets.DartButton, loaded through the API type's class loader
			// without being initialised.
			return Class.forName(api.getPackageName() + ".Dart" + api.getSimpleName(),
				false, api.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** Whether the type is one of SWT's Dart* implementation classes. */
	private static boolean isImplementation(Class<?> type) {
		return type != null && type.getSimpleName().startsWith("Dart")
			&& type.getName().startsWith(SWT);
	}

	private static Field declaredField(Class<?> type, String name) {
		try {
			return type.getDeclaredField(name);
		} catch (NoSuchFieldException | LinkageError e) {
			return null;
		}
	}

	private static Method declaredMethod(Class<?> type, String name, Class<?>[] parameters) {
		try {
			return type.getDeclaredMethod(name, parameters);
		} catch (NoSuchMethodException | LinkageError e) {
			return null;
		}
	}

	/** Rethrows any throwable, checked or not, without wrapping it. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneak(Throwable failure) throws T {
		// T is inferred as RuntimeException at call sites, so a checked exception passes through
		// undeclared; the return type lets callers write throw sneak(...).
		throw (T) failure;
	}

	/**
	 * For example, name "m" with parameters String and null gives "m(java.lang.String,null)".
	 */
	static String signature(String name, Class<?>[] parameters) {
		if (parameters == null || parameters.length == 0) return name + "()";
		return name + Arrays.stream(parameters)
			.map(p -> p == null ? "null" : p.getName())
			.collect(Collectors.joining(",", "(", ")"));
	}

}
