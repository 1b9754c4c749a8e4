/*
 * Maps the older CLOUDREADY_* variable and app-dir file names onto the EVOLVE_* ones.
 * `withLegacy`, applied in Launcher's constructor, builds the merged environment that later
 * lookups read. `marker` and `envProperties` choose which app-dir file to read, preferring the
 * current name. All deprecation warnings go through `Launcher.log`.
 */
package dev.dortetra.cloudready.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The EVOLVE_* names and their older CLOUDREADY_* forms: variables and file names, with
 * deprecation notes where the older form is used.
 */
final class Names {

  static final String PREFIX = "EVOLVE_";
  static final String LEGACY_PREFIX = "CLOUDREADY_";
  static final String MARKER = "evolve-app.properties";
  static final String LEGACY_MARKER = "cloudready.properties";
  /** Image defaults as "NAME=value" pairs; their CLOUDREADY_* values get no deprecation note. */
  static final String IMAGE_DEFAULTS = "EVOLVE_IMAGE_DEFAULTS";

  private Names() {}

  /**
   * A copy of the environment in which each non-empty {@code CLOUDREADY_*} variable fills the
   * matching {@code EVOLVE_*} one when that is unset or empty; a set {@code EVOLVE_*} always wins.
   * A deprecation note is logged unless the value equals the image default for that name.
   */
  static Map<String, String> withLegacy(Map<String, String> env) {
    Map<String, String> imageDefaults = imageDefaults(env.getOrDefault(IMAGE_DEFAULTS, ""));
    Map<String, String> result = new HashMap<>(env);
    // TreeMap for a deterministic note order
    for (Map.Entry<String, String> entry : new TreeMap<>(env).entrySet()) {
      if (!entry.getKey().startsWith(LEGACY_PREFIX) || entry.getValue().isEmpty()) {
        continue;
      }
      String current = PREFIX + entry.getKey().substring(LEGACY_PREFIX.length());
      // For example, CLOUDREADY_PORT=9000 with EVOLVE_PORT unset or empty sets EVOLVE_PORT=9000. A
      // non-empty EVOLVE_PORT is left alone and produces no warning.
      if (result.getOrDefault(current, "").isEmpty()) {
        result.put(current, entry.getValue());
        // A name absent from the image defaults compares against null and always warns.
        if (!entry.getValue().equals(imageDefaults.get(entry.getKey()))) {
          Launcher.log("WARNING: " + entry.getKey() + " is deprecated: set " + current);
        }
      }
    }
    return result;
  }

  private static Map<String, String> imageDefaults(String list) {
    Map<String, String> defaults = new HashMap<>();
    // An empty list splits into one empty token, which has no `=` and is skipped. Requiring `eq >
    // 0` also drops `=x`. Splitting at the first `=` keeps later ones, so `A=b=c` maps A to `b=c`.
    for (String pair : list.trim().split("\\s+")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        defaults.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    return defaults;
  }

  /**
   * The app's marker file: {@link #MARKER}, else the older name with a deprecation note, else
   * null.
   */
  static Path marker(Path appDir) {
    // The current name wins when both marker files exist, and then no warning is logged.
    Path marker = appDir.resolve(MARKER);
    if (Files.isRegularFile(marker)) {
      return marker;
    }
    Path legacy = appDir.resolve(LEGACY_MARKER);
    if (Files.isRegularFile(legacy)) {
      Launcher.log("WARNING: " + legacy + " is deprecated: rename it " + MARKER);
      return legacy;
    }
    return null;
  }

  /** The env properties file, falling back to the older name with a deprecation note. */
  static Path envProperties(Path appDir) {
    Path current = appDir.resolve(Launcher.ENV_PROPERTIES);
    Path legacy = appDir.resolve(Launcher.LEGACY_ENV_PROPERTIES);
    // The legacy file is used only when the current one is missing. When neither exists, the
    // current path is returned and the caller reads empty Properties.
    if (!Files.isRegularFile(current) && Files.isRegularFile(legacy)) {
      Launcher.log("WARNING: " + legacy + " is deprecated: rename it " + Launcher.ENV_PROPERTIES);
      return legacy;
    }
    return current;
  }
}
