/*
 * Builds the coverage report from propagation findings by grouping them per source JAR, mapping
 * each JAR to a bundle id and dropping bundles that are never transformed. It then counts bundles
 * outside the requested prefixes, decides coverage by matching the JAR file name against the
 * globs, and counts uncovered bundles listed in the baseline. The remaining bundles are sorted
 * with uncovered ones first. The report keeps those counts so the formatter can show how many
 * bundles were found in total. A baseline file is parsed by parseBaseline and passed back into
 * of().
 */
package dev.dortetra.cloudready.analysis;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the code that the context-propagation transforms cannot reach.
 *
 * <p>The deliverable is a measured list of bundles carrying a propagation shape, split into those
 * covered by the transform globs and those that are not.
 */
public final class PropagationCoverage {

    private PropagationCoverage() {}

    /** Bundles that must never be instrumented; they are left out of the report entirely. */
    private static final Set<String> NEVER_TRANSFORMED = Set.of(
        "dev.dortetra.cloudready.runtime",
        "dev.dortetra.cloudready.transform.rt");

    /**
     * A plain set lookup on the exact bundle id; a versioned JAR name must first go through
     * bundleIdOf.
     */
    public static boolean isNeverTransformed(String bundleId) {
        return NEVER_TRANSFORMED.contains(bundleId);
    }

    /** One bundle carrying at least one propagation site, and whether the globs cover it. */
    public record Bundle(String bundleId, String glob, boolean covered, int siteCount,
                         List<ClassFindings> classes) {}

    /**
     * The bundles list holds only reported bundles, already sorted by of(); the excluded and
     * suppressed bundles survive only as counts.
     */
    public record Report(
            int jarsScanned,
            int classesScanned,
            int excludedByOnly,
            int suppressedByBaseline,
            List<Bundle> bundles) {

        public List<Bundle> uncovered() {
            return bundles.stream().filter(b -> !b.covered()).toList();
        }

        public List<Bundle> covered() {
            return bundles.stream().filter(Bundle::covered).toList();
        }
    }

    /**
     * @param globs globs that are always instrumented; a match makes the bundle covered
     * @param onlyPrefixes when non-empty, the only bundle-id prefixes in scope; everything else is
     *     counted as excluded
     * @param baseline bundle ids acknowledged as not instrumented and not to be reported again
     */
    public static Report of(
            List<ClassFindings> findings,
            List<String> jarsScanned,
            int classesScanned,
            List<String> globs,
            List<String> onlyPrefixes,
            Set<String> baseline) {

        // Each glob gets the "glob:" syntax prefix and is later matched against the source's file
        // name alone, so a pattern such as "org.eclipse.*_*.jar" tests the JAR name, not its
        // directory.
        List<PathMatcher> matchers = globs.stream()
            .map(g -> FileSystems.getDefault().getPathMatcher("glob:" + g))
            .toList();

        // A TreeMap keyed by source name gives each source one bundle and a deterministic order
        // before the final sort.
        Map<String, List<ClassFindings>> byJar = new TreeMap<>();
        for (ClassFindings cf : findings) {
            byJar.computeIfAbsent(cf.jar(), k -> new ArrayList<>()).add(cf);
        }

        List<Bundle> bundles = new ArrayList<>();
        int excludedByOnly = 0;
        int suppressed = 0;
        for (var e : byJar.entrySet()) {
            String source = e.getKey();
            String bundleId = bundleIdOf(source);

            // Never-transformed bundles are dropped before any counter is touched, so they appear
            // in neither the list nor the header totals.
            if (NEVER_TRANSFORMED.contains(bundleId)) {
                continue;
            }
            // With an empty prefix list every bundle passes; otherwise a bundle outside the
            // prefixes is counted and skipped.
            if (!matchesPrefix(bundleId, onlyPrefixes)) {
                excludedByOnly++;
                continue;
            }

            // Only the last path segment is matched, so a loose-class source such as "a/b/C.class"
            // is tested as "C.class".
            boolean covered = matchers.stream()
                .anyMatch(m -> m.matches(Path.of(source).getFileName()));
            // The baseline only hides uncovered bundles; a covered bundle listed in the baseline
            // is still reported.
            if (!covered && baseline.contains(bundleId)) {
                suppressed++;
                continue;
            }

            // The site count is the total number of findings across all classes of the bundle, not
            // the number of classes.
            int sites = e.getValue().stream().mapToInt(cf -> cf.findings().size()).sum();
            bundles.add(new Bundle(bundleId, globFor(source, bundleId), covered, sites, List.copyOf(e.getValue())));
        }

        // Booleans sort false first, so uncovered bundles lead; within each group the most sites
        // come first and ties fall back to bundle id, for example (false,12,b) before (false,3,a)
        // before (true,40,c).
        bundles.sort(Comparator.comparing(Bundle::covered)
            .thenComparing(Comparator.comparingInt(Bundle::siteCount).reversed())
            .thenComparing(Bundle::bundleId));
        return new Report(jarsScanned.size(), classesScanned, excludedByOnly, suppressed, List.copyOf(bundles));
    }

    /**
     * {@code org.eclipse.core_3.133.0.jar} → {@code org.eclipse.core}. Bundle JARs are named
     * {@code <bundle-id>_<version>.jar}; a jar whose name has no such shape is the bundle id itself,
     * and a source that is not a jar is returned unchanged.
     */
    public static String bundleIdOf(String source) {
        // Only sources ending in ".jar" are parsed; a loose-class path comes back as it is.
        if (!source.endsWith(".jar")) {
            return source;
        }
        // For "org.eclipse.core_3.133.0.jar" this leaves "org.eclipse.core_3.133.0".
        String name = source.substring(0, source.length() - ".jar".length());
        Matcher versioned = VERSIONED_JAR.matcher(name);
        // The lazy group stops at the first underscore followed by a version, so
        // "org.eclipse.core_3.133.0" yields "org.eclipse.core", and "foo_bar_1.0" yields
        // "foo_bar"; a name with no such suffix, like "plain", is returned whole.
        return versioned.matches() ? versioned.group(1) : name;
    }

    /** {@code _<digits>} followed by up to two dotted numbers and an optional qualifier. */
    private static final Pattern VERSIONED_JAR = Pattern.compile("(.+?)_\\d+(?:\\.\\d+){0,2}(?:\\.[A-Za-z0-9_-]+)?");

    private static String globFor(String source, String bundleId) {
        // JAR bundles are shown as a glob that matches any version of them, for example
        // "org.eclipse.core_*.jar"; other sources are shown as their own id.
        return source.endsWith(".jar") ? bundleId + "_*.jar" : bundleId;
    }

    private static boolean matchesPrefix(String bundleId, List<String> prefixes) {
        // A plain startsWith test, so the prefix "org.eclipse" also matches "org.eclipsex.tool".
        return prefixes.isEmpty() || prefixes.stream().anyMatch(bundleId::startsWith);
    }

    /** One bundle id per line; {@code #} comments and blank lines ignored. */
    public static Set<String> parseBaseline(List<String> lines) {
        // A LinkedHashSet keeps file order and drops duplicate ids; trimming means an indented "
        // # note" line is treated as a comment.
        Set<String> ids = new LinkedHashSet<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                ids.add(trimmed);
            }
        }
        return ids;
    }
}
