/*
 * Two-valued switch read by ClassMutabilityAnalyzer to decide whether a non-final field's
 * visibility alone makes it count as written.
 */
package dev.dortetra.cloudready.analysis;

/**
 * How writes to non-final fields are judged. {@link #OPEN_WORLD}: a non-final field that is neither private nor
 * package-private, in a class that is not package-private, counts as written. {@link #CLOSED_WORLD}: only the
 * writes recorded in the registry count.
 */
public enum AnalysisScope {
	OPEN_WORLD,
	CLOSED_WORLD
}
