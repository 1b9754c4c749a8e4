/*
 * Matches scan findings against a text baseline of accepted keys. key() turns a Finding into the
 * string used on both sides, and parse reads baseline lines. diff splits a report into fresh and
 * suppressed findings, plus baseline keys nothing matched. toBaseline writes a report in the
 * format parse reads back, and formatFresh prints the fresh findings. Changing key() makes
 * existing baseline lines stale.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Diffs a fresh {@link InterferenceReport} against an accepted baseline of findings so that only
 * findings not already in the baseline count as new.
 *
 * <p>A baseline entry is {@code Class#field} for a static field and {@code Class#method -> callee}
 * for a global-state call. Method descriptors are dropped from call keys, and lambda method ordinals
 * are replaced by {@code *}, so keys stay stable across unrelated edits.
 */
public final class InterferenceBaseline {

    /** Exit status when the scan finds findings that are not in the baseline. */
    public static final int EXIT_NEW_FINDINGS = 4;

    // javac names a lambda body method `lambda$<enclosing method>$<ordinal>`; the ordinal shifts when
    // unrelated lambdas are added or removed. Keep the stable `lambda$<enclosing>$` prefix, drop the ordinal.
    private static final Pattern LAMBDA = Pattern.compile("^(lambda\\$[^$]*\\$)\\d+$");

    private InterferenceBaseline() {}

    /** Findings not in the baseline, baseline keys no longer found, and how many findings were suppressed. */
    public record Diff(List<Finding> fresh, Set<String> stale, int suppressed) {
        /**
         * Only fresh findings decide the outcome; stale keys and the suppressed count do not.
         */
        public boolean clean() { return fresh.isEmpty(); }
    }

    /**
     * The stable key for a finding: {@code Class#method -> target} for a call,
     * {@code Class#location} for a field.
     */
    public static String key(Finding f) {
        String cls = f.className().replace('/', '.');
        if (f.kind() == Finding.Kind.GLOBAL_CALL) {
            // For calls the location is the method name, possibly with its descriptor. Everything
            // from '(' on is cut, then a trailing lambda ordinal becomes '*': "lambda$run$3(I)V"
            // becomes "lambda$run$3" and then "lambda$run$*", while "run" passes unchanged.
            String method = f.location();
            int paren = method.indexOf('(');
            if (paren >= 0) method = method.substring(0, paren);
            method = LAMBDA.matcher(method).replaceFirst("$1*");
            return cls + "#" + method + " -> " + f.target().replace('/', '.');
        }
        return cls + "#" + f.location();
    }

    /** Parses a baseline (one key per line); blank lines and {@code #} comments are ignored. */
    public static Set<String> parse(List<String> lines) {
        // Insertion order follows the file, and repeated lines collapse into one key.
        Set<String> keys = new LinkedHashSet<>();
        for (String line : lines) {
            String trimmed = line.trim();
            // Only lines whose first non-blank character is '#' are comments; a '#' later in the
            // line stays part of the key.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) keys.add(trimmed);
        }
        return keys;
    }

    /** Which findings in {@code report} are not in {@code baseline}, and which baseline entries went stale. */
    public static Diff diff(InterferenceReport report, Set<String> baseline) {
        List<Finding> fresh = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        int suppressed = 0;
        for (ClassFindings cf : report.flaggedClasses()) {
            for (Finding f : cf.flagged()) {
                String key = key(f);
                // One baseline line can cover several findings with the same key, such as two
                // lambdas of one method calling the same target; each of them adds to suppressed.
                if (baseline.contains(key)) {
                    suppressed++;
                    seen.add(key);
                } else {
                    fresh.add(f);
                }
            }
        }
        // Copies the baseline, so the caller's set is left unchanged, and sorts the stale keys.
        Set<String> stale = new TreeSet<>(baseline);
        stale.removeAll(seen);
        return new Diff(fresh, stale, suppressed);
    }

    /** Renders {@code report} as a baseline, keys grouped by class and sorted. */
    public static String toBaseline(InterferenceReport report) {
        Map<String, Set<String>> byClass = new TreeMap<>();
        for (ClassFindings cf : report.flaggedClasses()) {
            for (Finding f : cf.flagged()) {
                // The per-class TreeSet sorts keys and drops findings whose keys coincide, so the
                // written baseline can have fewer lines than the report has findings.
                byClass.computeIfAbsent(cf.dottedName(), k -> new TreeSet<>()).add(key(f));
            }
        }
        StringBuilder sb = new StringBuilder();
        // Header lines begin with '#' and group separators are blank, so parse skips both when the
        // output is read back as a baseline.
        sb.append("# Session-interference findings knowingly left in place (").append(report.scope()).append(").\n");
        sb.append("# A key here does not fail the scan; delete a line to re-open it, and add one only under a\n");
        sb.append("# comment naming the issue that tracks it. Keys: Class#field, Class#method -> callee.\n");
        for (Map.Entry<String, Set<String>> e : byClass.entrySet()) {
            sb.append('\n');
            for (String key : e.getValue()) sb.append(key).append('\n');
        }
        return sb.toString();
    }

    /** Pretty-prints the findings a diff did not cover: verdict and key, then the detail. */
    public static String formatFresh(Diff diff) {
        StringBuilder sb = new StringBuilder();
        for (Finding f : diff.fresh()) {
            // The verdict is the raw enum name padded to seven columns, so REVIEW stays REVIEW
            // here; the detail follows on the next line, indented eight spaces.
            sb.append(String.format("%-7s %s%n", f.interference().name(), key(f)));
            sb.append("        ").append(f.detail()).append('\n');
        }
        return sb.toString();
    }
}
