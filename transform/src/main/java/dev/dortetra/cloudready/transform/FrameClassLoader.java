/*
 * The class loader that frame recomputation resolves types against: the input and its class path
 * as URLs over a parent. It also keeps count of the types that a frame merge could not resolve,
 * which TransformCli lists in its report.
 */
package dev.dortetra.cloudready.transform;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;

/**
 * A {@link URLClassLoader} for {@link SafeClassWriter}'s frame computation that records each type
 * it could not resolve and how many merges missed it.
 */
final class FrameClassLoader extends URLClassLoader {

    private final Map<String, Integer> unresolved = new TreeMap<>();

    FrameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Counts one frame merge that could not resolve {@code typeName}. */
    synchronized void unresolved(String typeName) {
        unresolved.merge(typeName.replace('.', '/'), 1, Integer::sum);
    }

    /** Type → merges that could not resolve it, sorted by type. */
    synchronized Map<String, Integer> unresolved() {
        return new TreeMap<>(unresolved);
    }
}
