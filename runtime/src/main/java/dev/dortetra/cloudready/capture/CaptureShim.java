/*
 * Static replacements that woven code calls instead of Class reflection lookups, each tagged with
 * a caller site string. Every outcome goes through lookup, which records only while capture is on
 * and only for SWT, RAP and JFace classes, keyed by api, target, site and outcome. When a field or
 * method lookup fails with a no-such-member exception, ReflectionCompat is asked for a
 * replacement; if one is found it is returned and reported through mapped. forName never
 * substitutes anything; it only records the outcome and rethrows.
 */
package dev.dortetra.cloudready.capture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The capture's reflection, applied to every lookup a woven class makes.
 * Where a member lookup fails, a stand-in from {@link ReflectionCompat} is
 * served if one exists, and the mapping is recorded.
 */
public final class CaptureShim {

  private CaptureShim() {}

  public static Field getDeclaredField(final Class<?> type, final String name, final String site)
      throws NoSuchFieldException {
    try {
      final Field field = type.getDeclaredField(name);
      // Success is recorded only after the real lookup returns, so a throwing lookup never yields
      // a "found" record.
      lookup("getDeclaredField", type.getName(), name, site, null);
      return field;
    } catch (final NoSuchFieldException | RuntimeException | LinkageError e) {
      return standIn("getDeclaredField", type, name, site, e);
    }
  }

  public static Field getField(final Class<?> type, final String name, final String site)
      throws NoSuchFieldException {
    try {
      final Field field = type.getField(name);
      lookup("getField", type.getName(), name, site, null);
      return field;
    } catch (final NoSuchFieldException | RuntimeException | LinkageError e) {
      return standIn("getField", type, name, site, e);
    }
  }

  public static Method getDeclaredMethod(
      final Class<?> type,
      final String name,
      final Class<?>[] parameters,
      final String site)
      throws NoSuchMethodException {
    try {
      final Method method = type.getDeclaredMethod(name, parameters);
      lookup("getDeclaredMethod", type.getName(), signature(name, parameters), site, null);
      return method;
    } catch (final NoSuchMethodException | RuntimeException | LinkageError e) {
      return standIn("getDeclaredMethod", type, name, parameters, site, e);
    }
  }

  public static Method getMethod(
      final Class<?> type, final String name, final Class<?>[] parameters, final String site)
      throws NoSuchMethodException {
    try {
      final Method method = type.getMethod(name, parameters);
      lookup("getMethod", type.getName(), signature(name, parameters), site, null);
      return method;
    } catch (final NoSuchMethodException | RuntimeException | LinkageError e) {
      return standIn("getMethod", type, name, parameters, site, e);
    }
  }

  // Without a stand-in, the original miss is rethrown as it was.

  private static <T extends Throwable> Field standIn(
      final String api,
      final Class<?> type,
      final String name,
      final String site,
      final Throwable miss)
      throws T {
    // The generic T lets callers invoke this without handling a checked type, while the original
    // throwable, checked or not, still propagates unchanged.
    final Field found =
        miss instanceof NoSuchFieldException ? ReflectionCompat.field(type, name) : null;
    if (found == null) {
      lookup(api, type.getName(), name, site, miss);
      // The miss is recorded before rethrowing, so the capture keeps the error class and a stack.
      throw ReflectionCompat.sneak(miss);
    }
    mapped(api, type.getName(), name, ReflectionCompat.describe(found), site);
    return found;
  }

  private static <T extends Throwable> Method standIn(
      final String api,
      final Class<?> type,
      final String name,
      final Class<?>[] parameters,
      final String site,
      final Throwable miss)
      throws T {
    // As with fields, only NoSuchMethodException is eligible for a replacement, and the parameter
    // types are passed along for the match.
    final Method found =
        miss instanceof NoSuchMethodException
            ? ReflectionCompat.method(type, name, parameters)
            : null;
    if (found == null) {
      lookup(api, type.getName(), signature(name, parameters), site, miss);
      throw ReflectionCompat.sneak(miss);
    }
    mapped(
        api, type.getName(), signature(name, parameters), ReflectionCompat.describe(found), site);
    return found;
  }

  /**
   * Records a lookup that failed on this VM and was served instead by a
   * stand-in member.
   */
  static void mapped(
      final String api,
      final String className,
      final String member,
      final String mappedTo,
      final String site) {
    // Unlike lookup, mapped does not check watched, so replacements are recorded for any class.
    if (!Capture.isOn()) {
      return;
    }
    final String target = className + "#" + member;
    // The key ends in "mapped", so it never collides with the found or miss keys for the same api,
    // target and site.
    Capture.recordOnce(
        "reflection",
        api + " " + target + " " + site + " mapped",
        () -> {
          final Map<String, Object> fields = new LinkedHashMap<>();
          fields.put("api", api);
          fields.put("class", className);
          fields.put("member", member);
          // found is false because the requested member itself is absent; mappedTo names what was
          // returned instead.
          fields.put("found", false);
          fields.put("mappedTo", mappedTo);
          fields.put("caller", site);
          return fields;
        },
        "MAPPED  " + api + " " + target + " -> " + mappedTo + "  <- " + site);
  }

  public static Field[] getDeclaredFields(final Class<?> type, final String site) {
    // Bulk lookups record "*" as the member, once the real call returned. They have no try
    // block, so a failure propagates without any record.
    final Field[] fields = type.getDeclaredFields();
    lookup("getDeclaredFields", type.getName(), "*", site, null);
    return fields;
  }

  public static Method[] getDeclaredMethods(final Class<?> type, final String site) {
    final Method[] methods = type.getDeclaredMethods();
    lookup("getDeclaredMethods", type.getName(), "*", site, null);
    return methods;
  }

  public static Class<?> forName(final String name, final Class<?> caller, final String site)
      throws ClassNotFoundException {
    // Loading through the caller's loader with initialize set to true follows the one-argument
    // Class.forName, which resolves relative to the caller's class.
    return forName(name, true, caller.getClassLoader(), site);
  }

  public static Class<?> forName(
      final String name,
      final boolean initialize,
      final ClassLoader loader,
      final String site)
      throws ClassNotFoundException {
    try {
      final Class<?> type = Class.forName(name, initialize, loader);
      lookup("forName", name, null, site, null);
      return type;
    } catch (final ClassNotFoundException | RuntimeException | LinkageError e) {
      lookup("forName", name, null, site, e);
      // The multi-catch rethrows e with its original type, so callers see the same exception as a
      // direct Class.forName call.
      throw e;
    }
  }

  /** Only SWT, RAP and JFace lookups are recorded. */
  static boolean watched(final String className) {
    // Each prefix ends in a dot, so a class such as "org.eclipse.swtx.A" is not watched.
    return className != null
        && (className.startsWith("org.eclipse.swt.")
            || className.startsWith("org.eclipse.rap.")
            || className.startsWith("org.eclipse.jface."));
  }

  /**
   * Lets code elsewhere in the package report a miss it detected itself, through the same
   * filtering and deduplication.
   */
  static void missed(
      final String api, final String className, final String member, final String site,
      final Throwable miss) {
    lookup(api, className, member, site, miss);
  }

  private static void lookup(
      final String api,
      final String className,
      final String member,
      final String site,
      final Throwable miss) {
    if (!Capture.isOn() || !watched(className)) {
      return;
    }
    // For example, class "org.eclipse.swt.widgets.Display" with member "getDefault()" gives
    // "org.eclipse.swt.widgets.Display#getDefault()"; forName passes a null member, so the target
    // is just the class name.
    final String target = member == null ? className : className + "#" + member;
    Capture.recordOnce(
        "reflection",
        api + " " + target + " " + site + (miss == null ? "" : " miss"),
        () -> {
          final Map<String, Object> fields = new LinkedHashMap<>();
          fields.put("api", api);
          fields.put("class", className);
          if (member != null) {
            fields.put("member", member);
          }
          fields.put("found", miss == null);
          fields.put("caller", site);
          if (miss != null) {
            fields.put("error", miss.getClass().getName());
            // The Throwable is created here, so its stack runs from this lambda through the shim
            // frames to the woven caller that made the lookup.
            fields.put("stack", Capture.stack(new Throwable().getStackTrace()));
          }
          return fields;
        },
        (miss == null ? "found   " : "MISSING ") + api + " " + target + "  <- " + site);
  }

  private static String signature(final String name, final Class<?>[] parameters) {
    // For example, "foo" with [int, String] gives "foo(int,java.lang.String)". A null or empty
    // array gives "foo()", and a null element prints as "null".
    if (parameters == null || parameters.length == 0) {
      return name + "()";
    }
    return name
        + Arrays.stream(parameters)
            .map(p -> p == null ? "null" : p.getName())
            .collect(Collectors.joining(",", "(", ")"));
  }
}
