/*
 * Extends the transformer contract with counts of isolated classes and fields after weaving.
 */
package dev.dortetra.cloudready.transform;

/**
 * {@link ClassTransformer} whose isolated-static analysis can be queried after a weave pass.
 */
public interface FieldIsolationTransformer extends ClassTransformer {
	int isolatedClassCount();

	int isolatedFieldCount();
}
