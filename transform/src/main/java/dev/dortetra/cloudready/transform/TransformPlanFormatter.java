/*
 * Renders a TransformPlan as a plain-text report, built up in one StringBuilder. The report has a
 * '#'-prefixed header of totals, then one block of tagged lines for each bundle in plan order. A
 * section against the hand-written lists follows only when the plan carries a comparison. Lines
 * starting with '#' are summaries and headings. Every other line starts with a tag such as BUNDLE,
 * FIELD, SITES, SINGLETON, SERVICE or a comparison category, followed by columns separated by two
 * spaces. The class keeps no state: every method is static and the private constructor blocks
 * instances.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.ClassFindings;
import dev.dortetra.cloudready.analysis.Finding;

import java.util.Locale;
import java.util.TreeMap;

public final class TransformPlanFormatter {

    private TransformPlanFormatter() {}

    public static String toText(TransformPlan plan) {
        StringBuilder sb = new StringBuilder();
        header(plan, sb);
        for (TransformPlan.BundlePlan b : plan.bundles()) bundle(b, sb);
        // A null diff means no comparison was made, so the whole comparison section is left out.
        if (plan.diff() != null) diff(plan, sb);
        return sb.toString();
    }

    // ---- header ----

    private static void header(TransformPlan plan, StringBuilder sb) {
        // Groups every isolated field by the rule that produced it. Rules with no fields are
        // missing from the map, which is why the lines below use getOrDefault with 0L, the Long
        // that counting() yields.
        var byRule = plan.bundles().stream()
                .flatMap(b -> b.fields().stream())
                .collect(java.util.stream.Collectors.groupingBy(
                        f -> f.rule(), java.util.stream.Collectors.counting()));
        int singletons =
                plan.bundles().stream().mapToInt(b -> b.singletonCandidates().size()).sum();
        int services = plan.bundles().stream().mapToInt(b -> b.serviceCandidates().size()).sum();
        TransformPlan.Timing t = plan.timing();

        sb.append("# === Cloud Ready Transform Plan ===\n");
        sb.append("# Input:                  ").append(plan.input().toAbsolutePath()).append('\n');
        // The scope constant is lowercased and has underscores turned into hyphens, so a constant
        // named A_B prints as a-b.
        sb.append("# Scope:                  ").append(plan.scope().name().toLowerCase(Locale.ROOT).replace('_', '-'))
                .append('\n');
        sb.append("# JARs:                   ").append(plan.jars()).append('\n');
        sb.append("# Classes:                ").append(plan.classes()).append('\n');
        // The three decision counts add up to the bundle total when every bundle has a decision.
        sb.append("# Bundles:                ").append(plan.bundles().size())
                .append("  (slot ").append(plan.count(TransformPlan.Decision.SLOT))
                .append(", propagate ").append(plan.count(TransformPlan.Decision.PROPAGATE))
                .append(", untouched ").append(plan.count(TransformPlan.Decision.UNTOUCHED)).append(")\n");
        // The per-rule counts come from the same field lists as isolatedFields(), so catalogued,
        // classifier and override together make the total.
        sb.append("# Static fields isolated: ").append(plan.isolatedFields())
                .append("  (catalogued ").append(byRule.getOrDefault(TransformPlan.Rule.CATALOGUED, 0L))
                .append(", classifier ").append(byRule.getOrDefault(TransformPlan.Rule.CLASSIFIER, 0L))
                .append(", override ").append(byRule.getOrDefault(TransformPlan.Rule.OVERRIDE, 0L)).append(")\n");
        sb.append("# Candidates:             ").append(singletons).append(" singleton(s), ")
                .append(services).append(" service(s) — reported, never isolated for being one\n");
        sb.append("# Pass time:              ").append(t.totalMillis())
                .append(" ms  (read ").append(t.readMillis())
                .append(", registry ").append(t.registryMillis())
                .append(", classify ").append(t.classifyMillis())
                .append(", shapes+candidates ").append(t.shapesMillis()).append(")\n");

        // Optional lines: each one appears only when its list is non-empty or its count is above
        // zero.
        if (!plan.excluded().isEmpty()) {
            sb.append("# Excluded (runtime):     ").append(String.join(", ", plan.excluded())).append('\n');
        }
        if (plan.foreignSlots() > 0) {
            sb.append("# Foreign slots:          ").append(plan.foreignSlots())
                    .append(" — statics of already-transformed classes outside the input; not listed\n");
        }
        if (plan.reflectiveWriters() > 0) {
            sb.append("# Reflective writers:     ").append(plan.reflectiveWriters())
                    .append(" class(es) write fields reflectively — writes the closed-world index cannot see\n");
        }
        if (!plan.unparseable().isEmpty()) {
            sb.append("# Unparseable classes:    ").append(plan.unparseable().size())
                    .append(" dropped — a real transform would abort on them\n");
            // Each dropped class name gets its own indented line under the count.
            for (String name : plan.unparseable()) sb.append("#   ").append(name).append('\n');
        }
        sb.append("#\n");
        sb.append("# BUNDLE  DECISION  BUNDLE-ID  counters  [covered-by]\n");
    }

    private static void bundle(TransformPlan.BundlePlan b, StringBuilder sb) {
        // pad widens the decision to 9 columns so the bundle ids line up. "slot" gets five
        // trailing spaces, while "propagate" and "untouched" are already 9 long.
        sb.append("BUNDLE     ").append(pad(b.decision().label(), 9)).append("  ")
                .append(b.bundleId())
                .append("  classes=").append(b.classes())
                .append(" fields=").append(b.fields().size())
                .append(" sites=").append(b.propagationSites())
                .append(" singletons=").append(b.singletonCandidates().size())
                .append(" services=").append(b.serviceCandidates().size());
        // A bundle that no glob claims has no covered-by column at all, rather than an empty one.
        if (!b.coverage().isEmpty()) {
            sb.append("  covered-by=").append(
                    b.coverage().stream().map(TransformPlanFormatter::label)
                            .collect(java.util.stream.Collectors.joining(",")));
        }
        sb.append('\n');

        for (TransformPlan.IsolatedField f : b.fields()) {
            sb.append("FIELD      ").append(b.bundleId()).append("  ")
                    .append(f.qualifiedName()).append("  ")
                    .append(f.rule().label()).append("  ")
                    .append(f.detail()).append('\n');
        }
        for (ClassFindings cf : b.propagationClasses()) {
            // A TreeMap prints the forms sorted, so findings of forms b, a, a give "a=2 b=1".
            java.util.Map<String, Long> forms = cf.findings().stream()
                    .collect(java.util.stream.Collectors.groupingBy(
                            Finding::form, TreeMap::new, java.util.stream.Collectors.counting()));
            sb.append("SITES      ").append(b.bundleId()).append("  ").append(cf.dottedName()).append("  ")
                    .append(forms.entrySet().stream()
                            .map(e -> e.getKey() + "=" + e.getValue())
                            .collect(java.util.stream.Collectors.joining(" "))).append('\n');
        }

        // The bundle's isolated names, so each singleton candidate can be marked isolated or
        // shared with a set lookup. A candidate is printed in either case.
        java.util.Set<String> isolated = b.fields().stream()
                .map(TransformPlan.IsolatedField::qualifiedName).collect(java.util.stream.Collectors.toSet());
        for (Finding f : b.singletonCandidates()) {
            sb.append("SINGLETON  ").append(b.bundleId()).append("  ")
                    .append(f.qualifiedName()).append("  ")
                    .append(isolated.contains(f.qualifiedName()) ? "isolated" : "shared").append("  ")
                    .append(f.detail()).append('\n');
        }
        for (Finding f : b.serviceCandidates()) {
            // A service line shows the finding's location instead of a qualified name.
            sb.append("SERVICE    ").append(b.bundleId()).append("  ")
                    .append(f.location()).append("  ")
                    .append(f.detail()).append('\n');
        }
    }

    // ---- the comparison ----

    private static void diff(TransformPlan plan, StringBuilder sb) {
        // Called only when diff is non-null, so d is never null here.
        TransformPlan.Diff d = plan.diff();
        sb.append("#\n");
        sb.append("# === Plan vs hand-written lists ===\n");
        // Three counts to be read together: each measures the isolated set differently.
        sb.append("# Isolated today by the lists (open-world):    ").append(d.listedSlotFieldsToday()).append('\n');
        sb.append("# Same bundles, judged by the plan:            ").append(d.listedSlotFields()).append('\n');
        sb.append("# Isolated by the plan over the whole product: ").append(plan.isolatedFields()).append('\n');
        sb.append("# Slot bundles no slot glob names:             ").append(d.unlistedSlotBundles())
                .append(" bundle(s), ").append(d.unlistedSlotFields()).append(" field(s)\n");
        // The numbered counts are list sizes. Detail lines follow in the same category order, with
        // UNKNOWN-TRANSFORM lines after CATALOG-GAP and UNMATCHED-GLOB lines at the end.
        sb.append("# 1. OVER-ISOLATED       ").append(d.overIsolated().size())
                .append("  the classifier isolates it, the overrides keep it shared\n");
        sb.append("# 2. CATALOG-GAP         ").append(d.catalogGaps().size())
                .append("  the overrides force it, the classifier would not isolate it\n");
        sb.append("# 3. UNLISTED-PROPAGATE  ").append(d.unlistedPropagation().size())
                .append("  bundle carries a propagation shape, no glob names it\n");
        sb.append("# 4. LISTED-UNTOUCHED    ").append(d.untouchedButListed().size())
                .append("  a glob names it, the plan leaves it untouched\n");
        sb.append("#\n");

        // Counts over-isolated fields per override section, sorted by section name, so sections x,
        // y, x give "x=2 y=1".
        java.util.List<String> byRule = d.overIsolated().stream()
                .collect(java.util.stream.Collectors.groupingBy(
                        TransformPlan.OverIsolated::excludedBy, TreeMap::new,
                        java.util.stream.Collectors.counting()))
                .entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList();
        // With nothing over-isolated the per-section line is left out.
        if (!byRule.isEmpty()) {
            sb.append("# OVER-ISOLATED by override section: ").append(String.join(" ", byRule)).append('\n');
        }

        for (TransformPlan.OverIsolated o : d.overIsolated()) {
            sb.append("OVER-ISOLATED       ").append(o.bundleId()).append("  ")
                    .append(o.qualifiedName()).append("  ")
                    .append(o.excludedBy()).append("  ")
                    .append(o.detail()).append('\n');
        }
        for (TransformPlan.CatalogGap g : d.catalogGaps()) {
            // The verdict is appended through its toString.
            sb.append("CATALOG-GAP         ").append(g.bundleId()).append("  ")
                    .append(g.qualifiedName()).append("  ")
                    .append(g.verdict()).append("  ")
                    .append(g.detail()).append('\n');
        }
        // Unknown transforms are bare names with no bundle, since nothing in the input matched
        // them.
        for (String name : d.unknownTransforms()) {
            sb.append("UNKNOWN-TRANSFORM   ").append(name)
                    .append("  no such static in a class the plan could judge\n");
        }
        for (TransformPlan.BundlePlan b : d.unlistedPropagation()) {
            sb.append("UNLISTED-PROPAGATE  ").append(b.bundleId()).append("  ")
                    .append(b.decision().label()).append("  sites=")
                    .append(b.propagationSites()).append('\n');
        }
        // A listed-untouched bundle shows every glob that claims it, comma-joined.
        for (TransformPlan.BundlePlan b : d.untouchedButListed()) {
            sb.append("LISTED-UNTOUCHED    ").append(b.bundleId()).append("  ")
                    .append(b.coverage().stream().map(TransformPlanFormatter::label)
                            .collect(java.util.stream.Collectors.joining(","))).append('\n');
        }
        for (TransformPlan.Coverage c : d.unmatchedGlobs()) {
            sb.append("UNMATCHED-GLOB      ").append(label(c)).append("  matches nothing under the input\n");
        }
    }

    private static String label(TransformPlan.Coverage c) {
        // Formats a claim as glob[isolation], so glob lib.* with isolation slot prints
        // lib.*[slot].
        return c.glob() + "[" + c.isolation() + "]";
    }

    private static String pad(String value, int width) {
        // Right-pads with spaces to the width and never truncates, so a longer value comes back
        // whole and pushes the later columns to the right.
        return value.length() >= width ? value : value + " ".repeat(width - value.length());
    }

}
