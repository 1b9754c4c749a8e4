/*
 * Contract for one pipeline step: an optional prepare pass over all participating classes, then a
 * per-class rewrite.
 */
package dev.dortetra.cloudready.transform;

import java.util.Map;

/**
 * A class transform. prepare(...) may inspect the participating classes first;
 * transform(...) returns the replacement bytes for one class.
 */
public interface ClassTransformer {
    String name();

    default void prepare(Map<String, byte[]> classes) {}

    byte[] transform(String internalName, byte[] bytes);
}
