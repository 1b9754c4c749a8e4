/*
 * Gathers component versions into an ordered, unmodifiable map. get resolves them once, from three
 * manifests, the java.runtime.version property and the BASE_TAG setting, then caches the map in a
 * volatile field; two threads racing on the first call may both compute it, and the last write
 * wins. of takes all its inputs as arguments and does no lookup itself. A manifest that cannot be
 * located or read becomes null and only drops its own entries.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The versions of the image's components, read from known classes' JAR manifests and from the
 * environment. A component that cannot be read gets no entry.
 */
final class BuildVersions {

    private static final String SWT_DISPLAY = "org.eclipse.swt.widgets.Display";
    private static final String SWING_ENGINE = "dev.dortetra.swing.engine.Engine";
    /** The version in a {@code Fragment-Host} header's {@code bundle-version} attribute. */
    private static final Pattern HOST_VERSION =
            Pattern.compile("bundle-version=\"?[\\[(]?([0-9][0-9.]*)");

    /**
     * Volatile so a map stored by one thread is fully visible to readers on other threads.
     */
    private static volatile Map<String, String> cached;

    private BuildVersions() {}

    /** The versions, resolved once and then cached. */
    static Map<String, String> get() {
        Map<String, String> versions = cached;
        if (versions == null) {
            ClassLoader loader = BuildVersions.class.getClassLoader();
            // find returns null for an absent class and manifestOf turns that into a null
            // manifest, so the swt, evolve and swingEvolve entries simply go missing.
            versions =
                    of(
                            manifestOf(BuildVersions.class),
                            manifestOf(find(SWT_DISPLAY, loader)),
                            manifestOf(find(SWING_ENGINE, loader)),
                            System.getProperty("java.runtime.version"),
                            Settings.env("BASE_TAG"));
            cached = versions;
        }
        return versions;
    }

    /** Builds the version map in presentation order, omitting every value that is missing or blank. */
    static Map<String, String> of(
            Manifest runtime, Manifest swt, Manifest swing, String javaVersion, String baseTag) {
        Map<String, String> versions = new LinkedHashMap<>();
        put(versions, "runtime", attribute(runtime, "Bundle-Version"));
        put(versions, "evolve", attribute(swt, "Evolve-Version"));
        // The SWT version is taken from the fragment's Fragment-Host header, not from a version
        // attribute of its own.
        put(versions, "swt", swtVersion(attribute(swt, "Fragment-Host")));
        put(versions, "swingEvolve", attribute(swing, "Implementation-Version"));
        put(versions, "java", javaVersion);
        put(versions, "baseImage", baseTag);
        return Collections.unmodifiableMap(versions);
    }

    /**
     * The manifest of the JAR the class was loaded from, resolved relative to the class's own
     * resource URL; {@code null} when it cannot be read.
     */
    static Manifest manifestOf(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        // Builds the absolute resource name, so org.eclipse.swt.widgets.Display becomes
        // /org/eclipse/swt/widgets/Display.class.
        URL classUrl = cls.getResource("/" + cls.getName().replace('.', '/') + ".class");
        if (classUrl == null) {
            return null;
        }
        // The absolute path is resolved against the class URL; for a jar: URL it stays inside the
        // same archive, so the manifest read belongs to the JAR holding the class.
        // MalformedURLException is an IOException, so it also yields null.
        try (InputStream in = new URL(classUrl, "/META-INF/MANIFEST.MF").openStream()) {
            return new Manifest(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static Class<?> find(String className, ClassLoader loader) {
        try {
            // Loads without initializing; a LinkageError is caught as well, so a class that is
            // present but cannot be linked reads as absent.
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The SWT version named by the fragment's host reference. */
    private static String swtVersion(String fragmentHost) {
        if (fragmentHost == null) {
            return null;
        }
        Matcher m = HOST_VERSION.matcher(fragmentHost);
        // Example: a header containing bundle-version="[3.1,4.0)" yields 3.1; the optional quote
        // and the opening bracket or parenthesis are skipped, and the capture stops at the first
        // character that is neither a digit nor a dot.
        return m.find() ? m.group(1) : null;
    }

    private static String attribute(Manifest manifest, String name) {
        return manifest == null ? null : manifest.getMainAttributes().getValue(name);
    }

    private static void put(Map<String, String> versions, String key, String value) {
        if (value != null && !value.isBlank()) {
            // A value with surrounding spaces is stored trimmed, while a blank value gets no entry
            // at all.
            versions.put(key, value.trim());
        }
    }
}
