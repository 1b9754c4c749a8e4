/*
 * Immutable result of one scan: settings, totals, and the classes carrying non-SAFE findings.
 */
package dev.dortetra.cloudready.analysis;

import java.util.List;

/** The aggregated scan result. */
public record InterferenceReport(int scannedJars, AnalysisScope scope, boolean isolateOnDoubt, int reflectiveWriterClasses,
		List<ClassFindings> flaggedClasses, Summary summary) {
	/**
	 * Totals after isolate-on-doubt folding.
	 */
	public record Summary(
			int scannedClasses,
			int staticFields,
			int safe,
			int isolate,
			int review,
			int globalCalls) {}
}
