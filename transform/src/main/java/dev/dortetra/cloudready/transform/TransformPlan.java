/*
 * Holds the result of planning a transform without applying it. It carries input totals, one entry
 * per bundle with its decision, isolated fields, propagation sites and candidates, the pass
 * timings, and an optional comparison against hand-written lists. Nested records hold each piece.
 * The methods on them only sum or filter the stored lists, so every count is worked out at call
 * time from the bundles. TransformPlanFormatter turns a plan into text.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.AnalysisScope;
import dev.dortetra.cloudready.analysis.ClassFindings;
import dev.dortetra.cloudready.analysis.Finding;

import java.nio.file.Path;
import java.util.List;

/**
 * The preview of a transform.
 */
public record TransformPlan(
        Path input,
        AnalysisScope scope,
        int jars,
        int classes,
        List<String> unparseable,
        int reflectiveWriters,
        int foreignSlots,
        List<String> excluded,
        List<BundlePlan> bundles,
        Timing timing,
        /** The comparison against the hand-written lists; {@code null} when none was made. */
        Diff diff) {

    /**
     * What the plan does with a whole bundle; the label is the lowercase word that reports print.
     */
    public enum Decision {
        SLOT("slot"),
        PROPAGATE("propagate"),
        UNTOUCHED("untouched");

        private final String label;

        Decision(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Where an isolated field's entry came from.
     */
    public enum Rule {
        /** An entry from the catalogue. */
        CATALOGUED("catalogued"),
        /** The classifier found it. */
        CLASSIFIER("classifier"),
        /** An override named it. */
        OVERRIDE("override");

        private final String label;

        Rule(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** The name recorded for an isolated field, and why. */
    public record IsolatedField(String qualifiedName, Rule rule, String detail) {}

    /**
     * One glob that claims a bundle, with the isolation it asks for.
     */
    public record Coverage(String glob, String isolation) {}

    /**
     * One bundle's part of the plan. Here classes is a count, and coverage may hold several globs
     * that claim the same bundle with different isolations.
     */
    public record BundlePlan(
            String bundleId,
            String source,
            Decision decision,
            int classes,
            List<IsolatedField> fields,
            List<ClassFindings> propagationClasses,
            List<Finding> singletonCandidates,
            List<Finding> serviceCandidates,
            /** Every glob that claims this bundle. */
            List<Coverage> coverage) {

        /**
         * Counts findings, not classes: two classes with 3 and 2 findings give 5 sites.
         */
        public int propagationSites() {
            return propagationClasses.stream().mapToInt(c -> c.findings().size()).sum();
        }

        /** True if any glob claims this bundle with the given isolation. */
        public boolean coveredBy(String isolation) {
            // Compares isolation strings exactly, case included; an empty coverage list gives
            // false.
            return coverage.stream().anyMatch(c -> c.isolation().equals(isolation));
        }

        /**
         * True when some glob claims this bundle as {@code slot} and no glob claims it as {@code none}.
         */
        public boolean slotListed() {
            // A none claim outweighs any slot claim: coverage [slot, none] gives false, while
            // [slot] alone gives true.
            return coveredBy("slot") && !coveredBy("none");
        }
    }

    /**
     * Per-phase durations in milliseconds.
     */
    public record Timing(long readMillis, long registryMillis, long classifyMillis, long shapesMillis) {
        public long totalMillis() {
            // A plain sum: read 10, registry 5, classify 20 and shapes 15 give 50.
            return readMillis + registryMillis + classifyMillis + shapesMillis;
        }
    }

    // ------------------------------------------------------------------
    //  The comparison against the hand-written lists.
    // ------------------------------------------------------------------

    /**
     * A field the classifier would isolate that the overrides keep shared.
     */
    public record OverIsolated(
            String bundleId, String qualifiedName, String excludedBy, String detail) {}

    /**
     * A field the overrides force to isolate which the classifier would not isolate.
     */
    public record CatalogGap(
            String bundleId, String qualifiedName, FieldClassification verdict, String detail) {}

    /**
     * The differences between the plan and the hand-written lists.
     */
    public record Diff(
            List<OverIsolated> overIsolated,
            List<CatalogGap> catalogGaps,
            List<String> unknownTransforms,
            /** Bundles carrying a propagation shape that no glob names. */
            List<BundlePlan> unlistedPropagation,
            /** Bundles a glob names that the plan leaves untouched. */
            List<BundlePlan> untouchedButListed,
            /** Globs that match nothing under the input. */
            List<Coverage> unmatchedGlobs,
            /** Slot bundles that no slot glob names. */
            int unlistedSlotBundles,
            int unlistedSlotFields,
            /** The listed bundles, judged by the plan — how many of their fields isolate. */
            int listedSlotFields,
            /** The fields the lists isolate today for the listed bundles. */
            int listedSlotFieldsToday) {
    }

    /** The number of isolated fields over all bundles. */
    public int isolatedFields() {
        // Adds up field entries bundle by bundle, so a name listed under two bundles counts twice.
        return bundles.stream().mapToInt(b -> b.fields().size()).sum();
    }

    public long count(Decision decision) {
        // Counts bundles, not fields. Enum constants compare by identity, so == is enough here.
        return bundles.stream().filter(b -> b.decision() == decision).count();
    }
}
