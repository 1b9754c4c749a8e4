/*
 * Pass-through FieldIsolationTransformer: transform returns the very array it receives, and both
 * isolated counts are always zero.
 */
package dev.dortetra.cloudready.transform;

/** A FieldIsolationTransformer that isolates nothing: classes pass through unchanged. */
final class NoFieldIsolationTransformer implements FieldIsolationTransformer {

  @Override public String name() {
    return "no-isolation";
  }

  @Override public byte[] transform(String internalName, byte[] classBytes) {
    return classBytes;
  }

  @Override public int isolatedClassCount() {
    return 0;
  }

  @Override public int isolatedFieldCount() {
    return 0;
  }
}
