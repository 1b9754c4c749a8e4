/*
 * Decides whether a bundle symbolic name counts as application code, purely by name prefix. With
 * no configured list a name is accepted unless it starts with any platform prefix; a non-empty
 * configured list turns this into an allow-list, accepting only names that start with one of its
 * entries. Instances come from the system property through fromProperty or from a string through
 * of, and the list never changes after construction.
 */
package dev.dortetra.cloudready.capture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Which bundles the capture records — "only the stuff you wrote". Platform
 * bundles (OSGi, equo, Eclipse, the usual libraries) are excluded by default;
 * an explicit list in the {@link #PROPERTY} system property replaces that
 * default with the bundles it names.
 */
public final class AppBundles implements Predicate<String> {

  /** Name prefixes excluded by default. */
  static final List<String> PLATFORM_PREFIXES =
      List.of(
          "org.eclipse.",
          "dev.dortetra.",
          "com.equo.",
          "org.osgi",
          "org.apache.",
          "javax.",
          "jakarta.",
          "com.sun.",
          "org.w3c.",
          "org.xml.",
          "org.objectweb.",
          "org.slf4j",
          "slf4j.",
          "ch.qos.",
          "com.google.",
          "com.ibm.icu",
          "org.bouncycastle",
          "bcprov",
          "bcpg",
          "bcpkix",
          "bcutil",
          "org.tukaani.",
          "org.sat4j.",
          "org.junit",
          "junit",
          "org.hamcrest",
          "org.opentest4j",
          "org.apiguardian",
          "biz.aQute.",
          "net.bytebuddy",
          "com.fasterxml.",
          "org.yaml.",
          "org.jsoup",
          "org.glassfish.",
          "org.mortbay.",
          "com.jcraft.",
          "org.jdom",
          "net.i2p.",
          "org.aopalliance",
          "org.commonmark",
          "args4j",
          "org.kxml2",
          "org.xmlpull",
          "org.snakeyaml",
          "org.jspecify",
          "org.checkerframework",
          "com.github.",
          "io.github.",
          "org.mozilla.",
          "org.antlr");

  public static final String PROPERTY = "dev.dortetra.evolve.app.bundles";

  /**
   * Empty means default mode, excluding platform prefixes; non-empty means allow-list mode.
   */
  private final List<String> only;

  private AppBundles(List<String> only) {
    this.only = only;
  }

  /** From the JVM property {@link #PROPERTY}. */
  public static AppBundles fromProperty() {
    return of(System.getProperty(PROPERTY));
  }

  /** Comma-separated name prefixes; a trailing {@code *} on an entry is accepted and dropped. */
  static AppBundles of(String configured) {
    List<String> only = new ArrayList<>();
    if (configured != null) {
      // Each entry is stripped of surrounding whitespace and one trailing star, and entries left
      // empty are skipped. For example, " com.acme.* ,, *" yields only "com.acme.", so "a,,b" and
      // a lone "*" add nothing.
      for (String entry : configured.split(",")) {
        String name = entry.strip();
        if (name.endsWith("*")) {
          name = name.substring(0, name.length() - 1);
        }
        if (!name.isEmpty()) {
          only.add(name);
        }
      }
    }
    return new AppBundles(only);
  }

  /** {@code true} when a bundle with this symbolic name is application code. */
  @Override
  public boolean test(String symbolicName) {
    // A bundle without a symbolic name is never treated as application code, in either mode.
    if (symbolicName == null) {
      return false;
    }
    // With only = [com.acme.], "com.acme.ui" is accepted and "org.eclipse.swt" is rejected. With
    // an empty list, "org.eclipse.swt" is rejected by the "org.eclipse." prefix and "com.acme.ui"
    // is accepted.
    if (!only.isEmpty()) {
      return only.stream().anyMatch(symbolicName::startsWith);
    }
    return PLATFORM_PREFIXES.stream().noneMatch(symbolicName::startsWith);
  }
}
