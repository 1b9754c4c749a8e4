/*
 * Reads an input layer into units (one per root-level jar, top-level directory or the loose root
 * classes), adds every class to a shared registry, and prepares a slot transformer over the
 * classes of bundles that are not marked never-transformed. Each remaining unit is then planned as
 * SLOT, PROPAGATE or UNTOUCHED from its slotted fields and propagation sites. An optional diff
 * compares the result against the override file and the globs. planBundle fills bundleOfOwner,
 * which diff reads to attribute fields to bundles, so diff runs only after every bundle is
 * planned. Each stage is timed with nanoTime.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.AnalysisScope;
import dev.dortetra.cloudready.analysis.ClassFindings;
import dev.dortetra.cloudready.analysis.ClassRegistry;
import dev.dortetra.cloudready.analysis.Finding;
import dev.dortetra.cloudready.analysis.GlobalStateSignatures;
import dev.dortetra.cloudready.analysis.PropagationCoverage;
import dev.dortetra.cloudready.analysis.PropagationShapeAnalyzer;
import dev.dortetra.cloudready.analysis.ServiceRegistrationAnalyzer;
import dev.dortetra.cloudready.analysis.SingletonFieldAnalyzer;
import dev.dortetra.cloudready.transform.TransformCli.DirInput;
import dev.dortetra.cloudready.transform.TransformPlan.BundlePlan;
import dev.dortetra.cloudready.transform.TransformPlan.CatalogGap;
import dev.dortetra.cloudready.transform.TransformPlan.Coverage;
import dev.dortetra.cloudready.transform.TransformPlan.Decision;
import dev.dortetra.cloudready.transform.TransformPlan.Diff;
import dev.dortetra.cloudready.transform.TransformPlan.IsolatedField;
import dev.dortetra.cloudready.transform.TransformPlan.OverIsolated;
import dev.dortetra.cloudready.transform.TransformPlan.Rule;
import dev.dortetra.cloudready.transform.TransformPlan.Timing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * Plans the slot-transform of an input layer and reports what is transformed, what is
 * propagated but not transformed, and why.
 */
public final class TransformPlanner {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    /**
     * Unit key for classes with no directory; since it has no ".jar" suffix, its fallback id is
     * derived from "(loose classes).jar".
     */
    private static final String LOOSE_CLASSES = "(loose classes)";

    private TransformPlanner() {
    }

    public static TransformPlan plan(
            Path input,
            OverrideConfig overrides,
            List<String> slotGlobs,
            List<String> globalGlobs,
            AnalysisScope scope)
            throws IOException {

        // t0 to t4 bracket the four stages whose durations go into Timing.
        long t0 = System.nanoTime();
        List<String> unparseable = new ArrayList<>();
        // A one-element array so readUnits can increment the count in place.
        int[] jarCount = {0};

        // 1. Read every class, grouped by the bundle-identity unit it comes from.
        Map<String, Unit> units = readUnits(input, unparseable, jarCount);
        long t1 = System.nanoTime();

        // 2. Every class enters the registry; classes of never-transformed bundles are
        //    left out of the prepare() call.
        ClassRegistry registry = new ClassRegistry();
        // A LinkedHashMap keyed by entry name, so a class name present in two units keeps the
        // bytes of the later unit.
        Map<String, byte[]> prepared = new LinkedHashMap<>();
        List<String> excluded = new ArrayList<>();
        for (Unit unit : units.values()) {
            // The registry also gets classes of never-transformed bundles, so lookups across
            // bundles still see them.
            unit.classes.values().forEach(registry::add);
            if (PropagationCoverage.isNeverTransformed(unit.bundleId)) {
                excluded.add(unit.bundleId);
            } else {
                prepared.putAll(unit.classes);
            }
        }
        long t2 = System.nanoTime();

        ClassLoader loader = TransformCli.classLoaderFor(input, null);
        SlotFieldClassTransformer slotter = new SlotFieldClassTransformer(loader, overrides, registry, scope)
                .trackingClassifierVerdicts();
        // slots(), foreignSlots() and classifierVerdicts() are read only after prepare has run
        // over the prepared classes.
        slotter.prepare(prepared);
        Map<String, FieldInfo> verdicts = slotter.classifierVerdicts();
        // Foreign slots requested by the override file are left out of the per-owner lists.
        Map<String, List<String>> slotsByOwner = new HashMap<>();
        for (String key : slotter.slots().keySet()) {
            if (!slotter.foreignSlots().contains(key)) {
                // Slot keys read "owner.field", for example "org/acme/Foo.cache" goes under owner
                // "org/acme/Foo"; field names cannot contain '.', so the last dot is the split.
                slotsByOwner.computeIfAbsent(ownerOf(key), k -> new ArrayList<>()).add(key);
            }
        }
        long t3 = System.nanoTime();

        // 3. Plan each bundle against the slot globs, then the global globs.
        List<Matcher> matchers = new ArrayList<>();
        // Slot globs are added before global globs, so each bundle's coverage list keeps that
        // order.
        slotGlobs.forEach(g -> matchers.add(new Matcher(new Coverage(g, "slot"))));
        globalGlobs.forEach(g -> matchers.add(new Matcher(new Coverage(g, "none"))));
        List<BundlePlan> bundles = new ArrayList<>();
        Map<String, String> bundleOfOwner = new HashMap<>();
        int classCount = 0;
        for (Unit unit : units.values()) {
            // classCount also includes classes of never-transformed units, which get no
            // BundlePlan.
            classCount += unit.classes.size();
            if (PropagationCoverage.isNeverTransformed(unit.bundleId)) {
                continue;
            }
            bundles.add(planBundle(unit, registry, slotsByOwner, verdicts, matchers, bundleOfOwner));
        }
        // Decisions are ordered by the enum's declaration order, then by bundle id within a
        // decision.
        bundles.sort(Comparator.comparing(BundlePlan::decision).thenComparing(BundlePlan::bundleId));
        long t4 = System.nanoTime();

        // 4. Diff mode: only when the caller supplied an override file or globs.
        boolean compare = overrides != OverrideConfig.EMPTY || !matchers.isEmpty();
        Diff diff = compare
                ? diff(overrides, slotter, bundles, bundleOfOwner, matchers, units, loader)
                : null;

        return new TransformPlan(
                input,
                scope,
                jarCount[0],
                classCount,
                List.copyOf(unparseable),
                registry.reflectiveWriterCount(),
                slotter.foreignSlots().size(),
                List.copyOf(excluded),
                List.copyOf(bundles),
                new Timing(millis(t0, t1), millis(t1, t2), millis(t2, t3), millis(t3, t4)),
                diff);
    }

    /** One bundle, or the loose root-level classes of the input layer. */
    private static final class Unit {
        /**
         * First path segment relative to the input, or LOOSE_CLASSES; used as the unit key and
         * matched by the globs.
         */
        final String source;
        /**
         * Filled in by readUnits, from a manifest or else derived from source.
         */
        String bundleId;
        /**
         * Keyed by entry name in reading order; a repeated entry name replaces the earlier bytes.
         */
        final Map<String, byte[]> classes = new LinkedHashMap<>();

        Unit(String source) {
            this.source = source;
        }
    }

    /**
     * Reads the layer. A jar directly in {@code input} is a bundle; a jar or loose class
     * deeper in the tree is collected under its top-level directory; loose root-level
     * classes form one unit of their own.
     */
    private static Map<String, Unit> readUnits(Path input, List<String> unparseable, int[] jarCount)
            throws IOException {
        DirInput dir = TransformCli.listDir(input);
        Map<String, Unit> units = new LinkedHashMap<>();

        for (Path jar : dir.jars()) {
            jarCount[0]++;
            Path relative = input.relativize(jar);
            Map<String, byte[]> entries = TransformCli.readZipEntries(jar);
            // A root jar such as "x_1.0.jar" becomes its own unit; "plugins/a.jar" joins the unit
            // "plugins".
            Unit unit = units.computeIfAbsent(relative.getName(0).toString(), Unit::new);
            // Only a root jar's own manifest names the unit; manifests inside nested jars are
            // ignored.
            if (relative.getNameCount() == 1) {
                unit.bundleId = symbolicName(entries.get(MANIFEST));
            }
            // Unreadable entries are reported as "relative!entry", for example
            // "plugins/a.jar!com/A.class".
            addParseable(unit, TransformCli.classesOf(entries), relative + "!", unparseable);
        }

        for (Map.Entry<String, byte[]> entry : dir.looseClasses().entrySet()) {
            int slash = entry.getKey().indexOf('/');
            // For example "bundleA/com/x/Y.class" goes to unit "bundleA", and "Y.class" goes to
            // the loose-classes unit.
            String source = slash < 0 ? LOOSE_CLASSES : entry.getKey().substring(0, slash);
            Unit unit = units.computeIfAbsent(source, Unit::new);
            // No prefix is needed, because the key is already a path relative to the input.
            addParseable(unit, Map.of(entry.getKey(), entry.getValue()), "", unparseable);
        }

        for (Unit unit : units.values()) {
            if (unit.bundleId == null) {
                // A directory unit may carry its own META-INF/MANIFEST.MF; for a jar unit this
                // path is never a regular file.
                Path manifest = input.resolve(unit.source).resolve(MANIFEST);
                unit.bundleId = Files.isRegularFile(manifest) ? symbolicName(Files.readAllBytes(manifest)) : null;
            }
            if (unit.bundleId == null) {
                // No manifest: derive the identity from the source name.
                unit.bundleId = unit.source.endsWith(".jar")
                        ? PropagationCoverage.bundleIdOf(unit.source)
                        : PropagationCoverage.bundleIdOf(unit.source + ".jar");
            }
        }
        return units;
    }

    private static void addParseable(Unit unit, Map<String, byte[]> classes, String prefix, List<String> unparseable) {
        classes.forEach((name, bytes) -> {
            try {
                // The constructor parses the class header and constant pool; only bytes that pass
                // are kept for planning.
                new ClassReader(bytes);
                unit.classes.put(name, bytes);
            } catch (RuntimeException malformed) {
                // Report unreadable classes rather than dropping them silently.
                unparseable.add(prefix + name);
            }
        });
    }

    /** {@code Bundle-SymbolicName} up to the first {@code ;} directive. */
    static String symbolicName(byte[] manifestBytes) {
        if (manifestBytes == null) {
            return null;
        }
        try {
            String header = new Manifest(new ByteArrayInputStream(manifestBytes))
                    .getMainAttributes()
                    .getValue("Bundle-SymbolicName");
            if (header == null || header.isBlank()) {
                return null;
            }
            // "org.acme.core; singleton:=true" yields "org.acme.core"; limit 2 leaves the
            // directives unsplit.
            return header.split(";", 2)[0].trim();
        } catch (IOException malformed) {
            // A malformed manifest yields null, so the caller falls back to a name-derived id.
            return null;
        }
    }

    private static BundlePlan planBundle(
            Unit unit,
            ClassRegistry registry,
            Map<String, List<String>> slotsByOwner,
            Map<String, FieldInfo> verdicts,
            List<Matcher> matchers,
            Map<String, String> bundleOfOwner) {
        List<IsolatedField> fields = new ArrayList<>();
        List<ClassFindings> propagation = new ArrayList<>();
        List<Finding> singletons = new ArrayList<>();
        List<Finding> services = new ArrayList<>();
        Set<String> owners = new LinkedHashSet<>();

        for (byte[] bytes : unit.classes.values()) {
            ClassNode cn = new ClassNode();
            // Debug info and stack map frames are not parsed, since only the class structure is
            // analysed.
            new ClassReader(bytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // Classes are deduplicated by internal name within this unit; owners.size() becomes
            // the reported class count.
            if (!owners.add(cn.name)) {
                // First copy wins.
                continue;
            }
            // Across units, the first unit in reading order that holds a class is the bundle
            // credited for it in diff.
            bundleOfOwner.putIfAbsent(cn.name, unit.bundleId);
            // Every unit that contains the owner lists its slotted fields, so a class present in
            // two bundles is listed in both.
            for (String key : slotsByOwner.getOrDefault(cn.name, List.of())) {
                fields.add(isolatedField(key, verdicts.get(key)));
            }
            List<Finding> sites = PropagationShapeAnalyzer.analyze(cn);
            if (!sites.isEmpty()) {
                propagation.add(new ClassFindings(unit.source, cn.name, sites));
            }
            for (Finding f : SingletonFieldAnalyzer.analyze(cn)) {
                // Catalogued framework singletons are left out.
                if (!GlobalStateSignatures.isFrameworkSingletonField(f.className(), f.location())) {
                    singletons.add(f);
                }
            }
            services.addAll(ServiceRegistrationAnalyzer.analyze(cn, registry));
        }

        fields.sort(Comparator.comparing(IsolatedField::qualifiedName));
        propagation.sort(Comparator.comparing(ClassFindings::className));
        // Slotted fields take precedence over propagation sites; singleton and service findings do
        // not affect the decision.
        Decision decision = !fields.isEmpty() ? Decision.SLOT
                : !propagation.isEmpty() ? Decision.PROPAGATE : Decision.UNTOUCHED;
        // Globs match the unit source (a jar file name or a directory name), not the bundle id.
        List<Coverage> coverage = matchers.stream()
                .filter(m -> m.matches(unit.source))
                .map(Matcher::coverage)
                .toList();

        return new BundlePlan(
                unit.bundleId,
                unit.source,
                decision,
                owners.size(),
                List.copyOf(fields),
                List.copyOf(propagation),
                List.copyOf(singletons),
                List.copyOf(services),
                coverage);
    }

    private static IsolatedField isolatedField(String key, FieldInfo verdict) {
        String qualifiedName = key.replace('/', '.');
        // A slot without a TRANSFORM verdict can only have been forced, so it is attributed to the
        // override file.
        if (verdict == null || verdict.classification() != FieldClassification.TRANSFORM) {
            return new IsolatedField(qualifiedName, Rule.OVERRIDE, "override: forced transform");
        }
        // For example key "org/acme/Foo.cache" with a TRANSFORM verdict becomes
        // "org.acme.Foo.cache", CATALOGUED if the catalogue lists it, otherwise CLASSIFIER.
        Rule rule = GlobalStateSignatures.isFrameworkSingletonField(verdict.className(), verdict.fieldName())
                ? Rule.CATALOGUED
                : Rule.CLASSIFIER;
        return new IsolatedField(qualifiedName, rule, verdict.reason());
    }

    /** What the override file and the globs change against the computed decision. */
    private static Diff diff(
            OverrideConfig overrides,
            SlotFieldClassTransformer slotter,
            List<BundlePlan> bundles,
            Map<String, String> bundleOfOwner,
            List<Matcher> matchers,
            Map<String, Unit> units,
            ClassLoader loader) {

        // Fields the classifier transforms but that end up without a slot: the override
        // removed them. The reason names the most likely cause.
        List<OverIsolated> overIsolated = new ArrayList<>();
        // Indexes verdicts by their dotted qualified name so override entries can be looked up
        // below.
        Map<String, FieldInfo> verdictByName = new HashMap<>();
        slotter.classifierVerdicts().forEach((key, v) -> {
            verdictByName.put(v.qualifiedName(), v);
            if (v.classification() == FieldClassification.TRANSFORM && !slotter.slots().containsKey(key)) {
                overIsolated.add(new OverIsolated(
                        bundleOfOwner.get(v.className()),
                        v.qualifiedName(),
                        excludedBy(overrides, v),
                        v.reason()));
            }
        });
        overIsolated.sort(Comparator.comparing(OverIsolated::bundleId, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(OverIsolated::qualifiedName));

        // Operator-listed fields the classifier keeps shared are catalogue gaps; listed
        // fields without a classifier verdict in this layer are reported as unknown.
        List<CatalogGap> gaps = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        // Each forced field ends up in unknown, in gaps, or nowhere when the classifier already
        // transforms it.
        for (String forced : overrides.transformFields()) {
            FieldInfo verdict = verdictByName.get(forced);
            if (verdict == null) {
                unknown.add(forced);
            } else if (verdict.classification() != FieldClassification.TRANSFORM) {
                gaps.add(new CatalogGap(bundleOfOwner.get(verdict.className()), forced, verdict.classification(), verdict.reason()));
            }
        }

        List<BundlePlan> unlistedPropagation = new ArrayList<>();
        List<BundlePlan> untouchedButListed = new ArrayList<>();
        int unlistedSlotBundles = 0;
        int unlistedSlotFields = 0;
        int listedSlotFields = 0;
        Map<String, byte[]> slotListedClasses = new LinkedHashMap<>();
        // Bundle-level comparisons need globs; with overrides alone these lists stay empty, the
        // counts stay zero and slotListedClasses stays empty.
        if (!matchers.isEmpty()) {
            for (BundlePlan b : bundles) {
                if (b.propagationSites() > 0 && b.coverage().isEmpty()) {
                    unlistedPropagation.add(b);
                }
                if (b.decision() == Decision.UNTOUCHED && !b.coverage().isEmpty()) {
                    untouchedButListed.add(b);
                }
                if (b.slotListed()) {
                    listedSlotFields += b.fields().size();
                    // source is the unit key, so the lookup always finds the unit this plan came
                    // from.
                    slotListedClasses.putAll(units.get(b.source()).classes);
                } else if (b.decision() == Decision.SLOT) {
                    unlistedSlotBundles++;
                    unlistedSlotFields += b.fields().size();
                }
            }
        }

        // What a plain transformer isolates in the slot-listed bundles alone.
        SlotFieldClassTransformer today = new SlotFieldClassTransformer(loader, overrides);
        today.prepare(slotListedClasses);

        // A glob that matches only never-transformed bundles is reported as unmatched, since those
        // bundles have no plan.
        List<Coverage> unmatched = matchers.stream()
                .filter(m -> bundles.stream().noneMatch(b -> m.matches(b.source())))
                .map(Matcher::coverage)
                .toList();

        return new Diff(
                List.copyOf(overIsolated),
                List.copyOf(gaps),
                List.copyOf(unknown),
                List.copyOf(unlistedPropagation),
                List.copyOf(untouchedButListed),
                unmatched,
                unlistedSlotBundles,
                unlistedSlotFields,
                listedSlotFields,
                today.isolatedFieldCount());
    }

    private static String excludedBy(OverrideConfig overrides, FieldInfo verdict) {
        // Checks run in a fixed order and the first hit is named; a plain prefix test means
        // "org.acme" also catches "org.acmetools.X".
        String className = verdict.className().replace('/', '.');
        if (overrides.skipClasses().contains(className)) {
            return "skip-classes";
        }
        if (overrides.skipPackagePrefixes().stream().anyMatch(className::startsWith)) {
            return "skip-packages";
        }
        if (overrides.isOutsideAllowlist(className)) {
            return "isolate-only";
        }
        return overrides.isOverriddenToShare(verdict.qualifiedName()) ? "share" : "unknown";
    }

    /**
     * Pairs a coverage entry with a glob matcher from the default file system.
     */
    private record Matcher(Coverage coverage, PathMatcher matcher) {
        Matcher(Coverage coverage) {
            this(coverage, FileSystems.getDefault().getPathMatcher("glob:" + coverage.glob()));
        }

        boolean matches(String source) {
            // On the default file system '*' does not cross '/', which is fine here because
            // sources are single path segments.
            return matcher.matches(Path.of(source));
        }
    }

    private static String ownerOf(String slotKey) {
        return slotKey.substring(0, slotKey.lastIndexOf('.'));
    }

    private static long millis(long from, long to) {
        // Integer division truncates, so 1,999,999 ns reports as 1 ms.
        return (to - from) / 1_000_000;
    }
}
