/*
 * Turns a PropagationCoverage.Report into two texts. One is a table with a summary header and one
 * row per finding. The other is a baseline listing the uncovered bundle ids, which
 * PropagationCoverage.parseBaseline can read back. Both follow the bundle order the report already
 * has.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the coverage report for a human, and renders an acknowledged list in the format
 * {@link PropagationCoverage#parseBaseline} reads back.
 */
public final class PropagationCoverageFormatter {

    private PropagationCoverageFormatter() {}

    /** Rows are grouped as one block per bundle, covered ones after the uncovered ones. */
    public static String toText(PropagationCoverage.Report report) {
        // One row per finding, flattened bundle by bundle, so the table keeps the report's
        // uncovered-first order; each row holds the status, glob, class, form and site columns.
        List<String[]> rows = new ArrayList<>();
        for (PropagationCoverage.Bundle bundle : report.bundles()) {
            String status = bundle.covered() ? "COVERED" : "UNCOVERED";
            for (ClassFindings cf : bundle.classes()) {
                for (Finding f : cf.findings()) {
                    rows.add(new String[] {
                        status,
                        bundle.glob(),
                        cf.dottedName(),
                        f.form(),
                        site(f),
                    });
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(header(report));

        // Widths are measured over every row before any row is written; the last column, SITE, is
        // left unpadded.
        int globWidth = width(rows, 1);
        int classWidth = width(rows, 2);
        int formWidth = width(rows, 3);
        for (String[] row : rows) {
            // The status column is always padded to the length of "UNCOVERED" (9), so "COVERED"
            // rows line up with "UNCOVERED" rows.
            sb.append(pad(row[0], "UNCOVERED".length())).append("  ")
                .append(pad(row[1], globWidth)).append("  ")
                .append(pad(row[2], classWidth)).append("  ")
                .append(pad(row[3], formWidth)).append("  ")
                .append(row[4])
                .append('\n');
        }
        return sb.toString();
    }

    /** The acknowledged-uncovered file: one bundle id per line, with comment lines above. */
    public static String toBaseline(PropagationCoverage.Report report) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Bundles carrying a propagation shape and knowingly left off the transform\n");
        sb.append("# list. A bundle here is not reported again; delete a line to re-open it.\n");
        // Only bundles still in the report are written, so bundles already hidden by a baseline
        // during this run are not listed here.
        for (PropagationCoverage.Bundle bundle : report.uncovered()) {
            sb.append(bundle.bundleId()).append('\n');
        }
        return sb.toString();
    }

    private static String header(PropagationCoverage.Report report) {
        int uncovered = report.uncovered().size();

        StringBuilder sb = new StringBuilder();
        sb.append("# === Session Propagation Coverage ===\n");
        sb.append("# JARs scanned:                     ").append(report.jarsScanned()).append('\n');
        sb.append("# Classes scanned:                  ").append(report.classesScanned()).append('\n');
        // The total adds the listed bundles back to the two skipped counts; never-transformed
        // bundles are counted nowhere.
        sb.append("# Bundles with a propagation shape: ")
            .append(report.bundles().size() + report.excludedByOnly() + report.suppressedByBaseline())
            .append('\n');
        // The exclusion and suppression lines are printed only when their counts are above zero.
        if (report.excludedByOnly() > 0) {
            sb.append("#   excluded by --only:             ").append(report.excludedByOnly()).append('\n');
        }
        if (report.suppressedByBaseline() > 0) {
            sb.append("#   suppressed by --baseline:       ").append(report.suppressedByBaseline()).append('\n');
        }
        sb.append("#   covered by --globs:             ").append(report.covered().size()).append('\n');
        sb.append("#   NOT covered:                    ").append(uncovered).append('\n');
        sb.append("#\n");
        if (uncovered == 0) {
            sb.append("# No uncovered bundle carries a propagation shape.\n");
        } else {
            sb.append("# A site is a candidate, not a defect: a bundle that spawns threads but never\n");
            sb.append("# reads session-scoped state needs no transform. Add a real one to\n");
            sb.append("# globs-global of the transform config one bundle at a time, then check that\n");
            sb.append("# every bundle still activates.\n");
        }
        sb.append("#\n");
        sb.append("# STATUS  BUNDLE-GLOB  CLASS  FORM  SITE\n");
        return sb.toString();
    }

    private static String site(Finding f) {
        // location is "name(desc)"; only the method name is shown, followed by the call target if any.
        int paren = f.location().indexOf('(');
        // For a location "execute(Ljava/lang/Runnable;)V" this gives "execute()"; a location with
        // no parenthesis is used whole.
        String method = (paren < 0 ? f.location() : f.location().substring(0, paren)) + "()";
        // A null target, as in thread-subclass findings, leaves just the method; otherwise the
        // slashes in the target become dots, for example "run() ->
        // java.util.concurrent.Executor.execute".
        return f.target() == null ? method : method + " -> " + f.target().replace('/', '.');
    }

    private static int width(List<String[]> rows, int column) {
        // An empty table gives width 0, so pad returns each value as it is.
        return rows.stream().mapToInt(r -> r[column].length()).max().orElse(0);
    }

    /** Caps the pad so one long value does not shove every following column right. */
    private static final int MAX_PAD = 60;

    private static String pad(String value, int width) {
        // The target width is capped at MAX_PAD; a value at least as long as the target is not
        // truncated, so for example a 70-character glob pushes only its own row to the right.
        int target = Math.min(width, MAX_PAD);
        return value.length() >= target ? value : value + " ".repeat(target - value.length());
    }
}
