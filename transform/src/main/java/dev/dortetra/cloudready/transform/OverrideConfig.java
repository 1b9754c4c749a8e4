/*
 * Reads a YAML overrides file into sets and a prefix map, then answers membership questions about
 * fields, classes and packages. parse(Path) opens the file and delegates to parse(InputStream),
 * which hands the loaded root map to of(). of() pulls each named list out of the overrides section
 * and turns a missing key into an empty collection. Field queries are exact string lookups, while
 * isClassSkipped combines an exact class match, string-prefix package matches and the isolate-only
 * allowlist. Instances come only from of() or EMPTY, and each field is set once in the
 * constructor.
 */
package dev.dortetra.cloudready.transform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * Human overrides at the static field level, a single YAML file with an {@code overrides:} section:
 *
 * <pre>{@code
 * overrides:
 *   share:
 *     - "org.example.cache.GIANT_REGISTRY"
 *   transform:
 *     - "org.example.state.HOT_FLAG"
 *   skip-classes:
 *     - "org.example.callback.SharedListenerImpl"
 *   skip-packages:
 *     - "org.example.extlib"
 *   session-cache:
 *     - "org.example.platform.Platform.cachedService"
 *   isolate-only:
 *     "org.example.plugin":
 *       - "org.example.plugin.PluginMain"
 *       - "org.example.plugin.PluginState"
 *   no-activator-replay:
 *     - "org.example.plugin.PluginMain"
 *   no-supplier:
 *     - "org.example.plugin.Widget"
 * }</pre>
 *
 * Names are matched exactly as they are written in the file.
 */
public final class OverrideConfig {

	/**
	 * Exact names from the share list, kept in file order with repeats dropped.
	 */
	private final Set<String> shareFields;
	private final Set<String> transformFields;
	private final Set<String> skipClasses;
	/**
	 * Raw string prefixes rather than package boundaries: "org.example.extlib" also matches a
	 * class in "org.example.extlibs".
	 */
	private final Set<String> skipPackagePrefixes;
	private final Set<String> sessionCacheFields;
	/**
	 * Prefix to the classes allowed under it; a class that matches a prefix but is missing from
	 * its set is skipped.
	 */
	private final Map<String, Set<String>> isolateOnly;
	private final Set<String> noActivatorReplay;
	private final Set<String> noSupplierFields;

	/**
	 * Returned for a missing or empty document; its collections come from Set.of and Map.of, so
	 * they cannot be modified.
	 */
	public static final OverrideConfig EMPTY = new OverrideConfig(
			Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Map.of(), Set.of(), Set.of());

	private OverrideConfig(
			Set<String> shareFields,
			Set<String> transformFields,
			Set<String> skipClasses,
			Set<String> skipPackagePrefixes,
			Set<String> sessionCacheFields,
			Map<String, Set<String>> isolateOnly,
			Set<String> noActivatorReplay,
			Set<String> noSupplierFields) {
		this.shareFields = shareFields;
		this.transformFields = transformFields;
		this.skipClasses = skipClasses;
		this.skipPackagePrefixes = skipPackagePrefixes;
		this.sessionCacheFields = sessionCacheFields;
		this.isolateOnly = isolateOnly;
		this.noActivatorReplay = noActivatorReplay;
		this.noSupplierFields = noSupplierFields;
	}

	/** Loads and parses the YAML file at {@code yamlFile}. */
	public static OverrideConfig parse(Path yamlFile) throws IOException {
		// try-with-resources closes the stream even when YAML parsing throws.
		try (InputStream in = Files.newInputStream(yamlFile)) {
			return parse(in);
		}
	}

	/** Parses YAML from the given stream. An empty document or one without {@code overrides} yields {@link #EMPTY}. */
	@SuppressWarnings("unchecked")
	public static OverrideConfig parse(InputStream in) {
		// An empty document loads as null; a document whose top level is not a mapping fails here
		// with a ClassCastException.
		Map<String, Object> root = new Yaml().load(in);
		if (root == null) {
			return EMPTY;
		}
		return of(root);
	}

	@SuppressWarnings("unchecked")
	static OverrideConfig of(Map<String, Object> root) {
		// A bare "overrides:" key with no value loads as null and yields EMPTY; a scalar or list
		// value throws ClassCastException at this cast.
		Map<String, Object> overrides = (Map<String, Object>) root.get("overrides");
		if (overrides == null) {
			return EMPTY;
		}
		// Each cast checks only that the value is a list, so a scalar value throws
		// ClassCastException here, while non-string entries pass unchecked; an absent key becomes
		// an empty set.
		Set<String> share = toSet((List<String>) overrides.get("share"));
		Set<String> transform = toSet((List<String>) overrides.get("transform"));
		Set<String> skip = toSet((List<String>) overrides.get("skip-classes"));
		Set<String> skipPkgs = toSet((List<String>) overrides.get("skip-packages"));
		Set<String> sessionCache = toSet((List<String>) overrides.get("session-cache"));
		// isolate-only is a mapping from prefix to class list, so it goes through toAllowlist
		// instead of toSet.
		Map<String, Set<String>> isolateOnly = toAllowlist((Map<String, List<String>>) overrides.get("isolate-only"));
		Set<String> noReplay = toSet((List<String>) overrides.get("no-activator-replay"));
		Set<String> noSupplier = toSet((List<String>) overrides.get("no-supplier"));
		return new OverrideConfig(share, transform, skip, skipPkgs, sessionCache, isolateOnly, noReplay, noSupplier);
	}

	/**
	 * True iff this field is listed under {@code share}.
	 *
	 * @param qualifiedName the field name as written in the override file
	 */
	public boolean isOverriddenToShare(String qualifiedName) {
		return shareFields.contains(qualifiedName);
	}

	/**
	 * True iff this field is listed under {@code transform}.
	 *
	 * @param qualifiedName the field name as written in the override file
	 */
	public boolean isOverriddenToTransform(String qualifiedName) {
		return transformFields.contains(qualifiedName);
	}

	/**
	 * True iff this class must not be transformed: it is listed under {@code skip-classes}, starts with a
	 * {@code skip-packages} prefix, or falls under an {@code isolate-only} prefix without being listed there.
	 *
	 * @param className the class name as written in the override file
	 */
	public boolean isClassSkipped(String className) {
		// Checks stop at the first hit, and the package test is a plain startsWith over every
		// prefix. Example: with skip-packages "org.example.extlib", "org.example.extlib.Parser" is
		// skipped.
		return skipClasses.contains(className)
				|| skipPackagePrefixes.stream().anyMatch(className::startsWith)
				|| isOutsideAllowlist(className);
	}

	boolean isOutsideAllowlist(String className) {
		// Every prefix is tried, so a class under two overlapping prefixes must be listed under
		// both to stay transformable. Example: "org.example.plugin.Helper" starts with
		// "org.example.plugin" but is not listed, so the result is true;
		// "org.example.plugin.PluginMain" is listed and gives false. With no isolate-only entries
		// the loop is empty and the result is false.
		for (Map.Entry<String, Set<String>> e : isolateOnly.entrySet()) {
			if (className.startsWith(e.getKey()) && !e.getValue().contains(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The accessors return the stored collections themselves, not copies.
	 */
	public Set<String> shareFields() {
		return shareFields;
	}

	public Set<String> transformFields() {
		return transformFields;
	}

	public Set<String> skipClasses() {
		return skipClasses;
	}

	public Set<String> skipPackagePrefixes() {
		return skipPackagePrefixes;
	}

	/** Fully qualified {@code pkg.Class.field} entries whose value is stored once per session. */
	public Set<String> sessionCacheFields() {
		return sessionCacheFields;
	}

	public Map<String, Set<String>> isolateOnly() {
		return isolateOnly;
	}

	public Set<String> noActivatorReplay() {
		return noActivatorReplay;
	}

	public Set<String> noSupplierFields() {
		return noSupplierFields;
	}

	/**
	 * A missing key gives the immutable empty set; otherwise the list goes into an
	 * insertion-ordered set, so duplicate entries collapse to one.
	 */
	private static Set<String> toSet(List<String> list) {
		return list == null ? Set.of() : new LinkedHashSet<>(list);
	}

	private static Map<String, Set<String>> toAllowlist(Map<String, List<String>> raw) {
		if (raw == null) {
			return Map.of();
		}
		Map<String, Set<String>> byPrefix = new LinkedHashMap<>();
		// Each prefix keeps its file position; a prefix with no list gets an empty set, which then
		// skips every class under that prefix.
		raw.forEach((prefix, classes) -> byPrefix.put(prefix, toSet(classes)));
		return byPrefix;
	}
}
