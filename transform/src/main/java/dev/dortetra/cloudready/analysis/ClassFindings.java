/*
 * Holds the findings for one class and its jar; flagged keeps those whose interference is anything
 * but SessionInterference.SAFE, and dottedName turns a/b/C into a.b.C.
 */
package dev.dortetra.cloudready.analysis;

import java.util.List;

/** All findings produced for a single analyzed class. */
public record ClassFindings(String jar, String className, List<Finding> findings) {

	/** Returns only the findings that indicate session interference. */
	public List<Finding> flagged() {
		return findings.stream().filter(f -> f.interference() != SessionInterference.SAFE).toList();
	}

	/** Returns the class name in dotted form. */
	public String dottedName() {
		return className.replace('/', '.');
	}
}
