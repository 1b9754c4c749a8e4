/*
 * Three-state mutability verdict; combine yields MUTABLE if either side is, else UNKNOWN if either
 * is, else IMMUTABLE.
 */
package dev.dortetra.cloudready.analysis;

public enum Mutability {
	IMMUTABLE,
	MUTABLE,
	UNKNOWN;

	public Mutability combine(Mutability other) {
		if (this == MUTABLE || other == MUTABLE) return MUTABLE;
		if (this == UNKNOWN || other == UNKNOWN) return UNKNOWN;
		return IMMUTABLE;
	}
}
