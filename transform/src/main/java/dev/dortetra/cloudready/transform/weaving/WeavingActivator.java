/*
 * Weaves the classes of configured bundles as they load. start finds and reads a yaml config,
 * stores it, registers this object as the weaving hook, and warns about configured bundles that
 * may have loaded classes already. weave looks up a per-bundle Scope, cached by bundle id, and
 * runs its BundleWeaver on the class bytes. Each weaver gets a callback that resolves, through the
 * bundle's wiring, whether the bundle supplying a referenced class is woven too; that answer is
 * cached as well. A bundle that is unresolved (updated or refreshed) drops its scope and the
 * owner answers; stop clears both caches.
 */
package dev.dortetra.cloudready.transform.weaving;

import dev.dortetra.cloudready.transform.BundleWeaver;
import dev.dortetra.cloudready.transform.BytecodeHierarchy;
import dev.dortetra.cloudready.transform.WeaveConfig;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.namespace.BundleNamespace;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A {@link BundleActivator} plus {@link WeavingHook} that weaves the configured
 * bundles for session isolation as their classes load. Bundles that already
 * loaded classes before the hook registered stay unwoven and log an ordering
 * warning. Config: {@code evolve.transform.config} naming a yaml, else
 * {@code evolve-transform.yaml} in the install area; the legacy
 * {@code cloudready} names are still read with a deprecation warning.
 */
public final class WeavingActivator implements BundleActivator, WeavingHook {

  private static final Logger LOG = Logger.getLogger(WeavingActivator.class.getName());

  /**
   * A null weaver marks a bundle to skip; ConcurrentHashMap rejects null values, so this record
   * lets that answer be cached too.
   */
  private record Scope(BundleWeaver weaver) {}

  /** Sentinel cached for bundles not in the weave config. */
  private static final Scope UNWOVEN = new Scope(null);

  /**
   * Written in start before the hook is registered, then read by weave threads through isolationOf
   * and scope.
   */
  private volatile WeaveConfig config;

  /**
   * Scopes by bundle id, so each bundle's weaver is built once and reused for all of its classes.
   */
  private final Map<Long, Scope> scopes = new ConcurrentHashMap<>();

  /**
   * Keyed by "requesterId:internalName", for example "42:org/x/Y", because the same name can
   * resolve to different bundles for different requesters.
   */
  private final Map<String, Boolean> wovenOwners = new ConcurrentHashMap<>();

  private volatile BundleContext context;

  @Override
  public void start(BundleContext context) throws Exception {
    Path configFile = configFile(context);
    // Without a config the hook is never registered, so weave is never called and config stays
    // null.
    if (configFile == null) {
      LOG.info(
          "No Cloud Ready transform config (evolve.transform.config, or evolve-transform.yaml"
              + " in the install area): no bundle is woven for session isolation");
      return;
    }
    // Config must be set before registerService: once the hook is live, class loads on other
    // threads read it.
    this.config = WeaveConfig.read(configFile);
    this.context = context;
    // An updated or refreshed bundle is unresolved before it gets a new wiring and class loader:
    // what was cached for the old one is dropped.
    context.addBundleListener(event -> {
      if (event.getType() == BundleEvent.UNRESOLVED) {
        scopes.remove(event.getBundle().getBundleId());
        wovenOwners.clear();
      }
    });
    context.registerService(WeavingHook.class, this, null);
    LOG.info("Weaving the bundles " + config.globs() + " of " + configFile + " for session isolation");
    // Configured bundles that may have loaded classes before the hook was
    // registered keep those classes unwoven: warn about the start order.
    for (Bundle bundle : context.getBundles()) {
      // The isolationOf check limits the warning to bundles the config would weave.
      if (loadedClasses(bundle) && isolationOf(bundle) != null) {
        LOG.warning(
            bundle.getSymbolicName()
                + " started before the weaving hook: the classes it loaded keep their static state"
                + " for every session. Start "
                + context.getBundle().getSymbolicName()
                + " first (start level 1)");
      }
    }
  }

  /** Whether the bundle may already have loaded classes: active, or starting without lazy activation. */
  private static boolean loadedClasses(Bundle bundle) {
    if (bundle.getState() == Bundle.ACTIVE) {
      return true;
    }
    // A lazily activated bundle in STARTING waits for its first class load, which will still pass
    // through the hook. getHeaders("") returns the raw, unlocalized headers.
    return bundle.getState() == Bundle.STARTING
        && !"lazy".equals(bundle.getHeaders("").get(Constants.BUNDLE_ACTIVATIONPOLICY));
  }

  @Override
  public void stop(BundleContext context) {
    scopes.clear();
    wovenOwners.clear();
  }

  @Override
  public void weave(WovenClass woven) {
    try {
      BundleWiring wiring = woven.getBundleWiring();
      Scope scope = scope(wiring);
      // Unconfigured bundles leave the bytes untouched.
      if (scope.weaver() == null) {
        return;
      }
      // The weaver takes internal names, so "a.b.C" becomes "a/b/C".
      String className = woven.getClassName().replace('.', '/');
      byte[] rewritten = scope.weaver().weave(className, woven.getBytes());
      // A null result means the weaver changed nothing, so the original bytes load.
      if (rewritten != null) {
        woven.setBytes(rewritten);
        // The woven code refers to the runtime package, which the bundle does not import, so a
        // dynamic import lets its class loader reach it.
        woven.getDynamicImports().add(WeavingActivator.RUNTIME_PACKAGE);
      }
    } catch (Throwable t) {
      // The hook must never break class loading — log and leave the class as-is.
      LOG.log(
          Level.SEVERE,
          "Could not weave "
              + woven.getClassName()
              + " of "
              + woven.getBundleWiring().getBundle().getSymbolicName()
              + " for session isolation",
          t);
    }
  }

  private Scope scope(BundleWiring wiring) {
    Bundle bundle = wiring.getBundle();
    Scope scope = scopes.get(bundle.getBundleId());
    if (scope != null) {
      return scope;
    }
    String isolation = isolationOf(bundle);
    if (isolation == null) {
      scope = UNWOVEN;
    } else {
      // Only the class name is kept: "com.x.Act;foo" becomes "com/x/Act". Without the header the
      // weaver gets null.
      String activator = bundle.getHeaders("").get(Constants.BUNDLE_ACTIVATOR);
      scope =
          new Scope(
              new BundleWeaver(
                  isolation,
                  config.overrides(),
                  new BytecodeHierarchy(wiring.getClassLoader()),
                  name -> wovenOwner(wiring, name),
                  activator == null ? null : activator.split(";", 2)[0].trim().replace('.', '/')));
    }
    // Two threads can build a scope for the same bundle at once. Only the first stored one is used
    // and logged, so each bundle is logged once.
    Scope earlier = scopes.putIfAbsent(bundle.getBundleId(), scope);
    if (earlier != null) {
      return earlier;
    }
    if (scope != UNWOVEN) {
      LOG.info(
          "Weaving " + bundle.getSymbolicName() + " " + bundle.getVersion() + " (isolation " + isolation + ")");
    }
    return scope;
  }

  private String isolationOf(Bundle bundle) {
    // The system bundle (id 0), bundles without a symbolic name and bundles
    // that already import the runtime package are never woven.
    if (bundle.getBundleId() == 0
        || bundle.getSymbolicName() == null
        || transformedAlready(bundle)) {
      return null;
    }
    // Config matching uses the symbolic name and the version rendered as a string.
    return config.isolationOf(bundle.getSymbolicName(), bundle.getVersion().toString());
  }

  private static boolean transformedAlready(Bundle bundle) {
    String importPackage = bundle.getHeaders("").get(Constants.IMPORT_PACKAGE);
    if (importPackage == null) {
      return false;
    }
    // The package name of each clause is the text before its first ';', so
    // "dev.dortetra.cloudready.transform.rt;version=1" matches.
    for (String clause : importPackage.split(",")) {
      if (clause.split(";", 2)[0].trim().equals(WeavingActivator.RUNTIME_PACKAGE)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the bundle providing {@code internalName} to {@code wiring} is itself
   * woven. Answers are cached per requesting bundle and owner.
   */
  private boolean wovenOwner(BundleWiring wiring, String internalName) {
    String key = wiring.getBundle().getBundleId() + ":" + internalName;
    Boolean woven = wovenOwners.get(key);
    if (woven == null) {
      // A class whose supplier cannot be found counts as not woven.
      woven = provider(wiring, internalName).map(owner -> isolationOf(owner) != null).orElse(false);
      // A concurrent lookup may compute the same key twice. The first stored value stays, and this
      // call returns its own result.
      wovenOwners.putIfAbsent(key, woven);
    }
    return woven;
  }

  /**
   * The bundle supplying {@code internalName} to {@code wiring}: the bundle
   * itself when it holds the class file, else the provider of the imported
   * package, else a required bundle holding the class file.
   */
  private static Optional<Bundle> provider(BundleWiring wiring, String internalName) {
    // "org/x/Y" gives dir "org/x" and entry "Y.class". A name without a slash gives dir "/".
    int slash = internalName.lastIndexOf('/');
    String dir = slash < 0 ? "/" : internalName.substring(0, slash);
    String entry = internalName.substring(slash + 1) + ".class";
    if (holds(wiring, dir, entry)) {
      return Optional.of(wiring.getBundle());
    }
    // For the "/" dir this yields ".", which names no imported package, so only the bundle itself
    // and its required bundles are searched.
    String packageName = dir.replace('/', '.');
    for (BundleWire wire : wiring.getRequiredWires(PackageNamespace.PACKAGE_NAMESPACE)) {
      BundleCapability capability = wire.getCapability();
      // The first import wire for the package decides, even when its provider is null.
      if (packageName.equals(capability.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE))) {
        return Optional.ofNullable(wire.getProvider()).map(w -> w.getBundle());
      }
    }
    for (BundleWire wire : wiring.getRequiredWires(BundleNamespace.BUNDLE_NAMESPACE)) {
      BundleWiring provider = wire.getProviderWiring();
      // Required bundles are searched in wire order, and the first one holding the class file
      // wins.
      if (provider != null && holds(provider, dir, entry)) {
        return Optional.of(provider.getBundle());
      }
    }
    return Optional.empty();
  }

  /** Whether the wiring's own bundle (or its fragments) has {@code entry} right under {@code dir}. */
  private static boolean holds(BundleWiring wiring, String dir, String entry) {
    String packagePath = "/" + dir;
    // Only the package path itself is listed, not its subdirectories, and only the bundle's own
    // content, not what its imports and required bundles supply.
    Collection<String> found = wiring.listResources(packagePath, entry, BundleWiring.LISTRESOURCES_LOCAL);
    return found != null && !found.isEmpty();
  }

  /**
   * {@code evolve.transform.config} as a property naming a yaml, else
   * {@code evolve-transform.yaml} in the install area, falling back to the
   * legacy names with a deprecation warning; null when none is supplied. A
   * named path that is not a file fails loudly.
   */
  private static Path configFile(BundleContext context) throws Exception {
    String property = CONFIG_PROPERTY;
    String pointer = context.getProperty(property);
    // The legacy property is consulted only when the new one is unset.
    if (pointer == null && context.getProperty(LEGACY_CONFIG_PROPERTY) != null) {
      property = LEGACY_CONFIG_PROPERTY;
      pointer = context.getProperty(property);
      LOG.warning(LEGACY_CONFIG_PROPERTY + " is deprecated: set " + CONFIG_PROPERTY);
    }
    Path installArea = installArea(context);
    // A blank property counts as unset. A relative path is resolved against the install area:
    // "conf/w.yaml" with install area /opt/app gives /opt/app/conf/w.yaml.
    if (pointer != null && !pointer.isBlank()) {
      Path configured = Path.of(pointer.trim());
      if (!configured.isAbsolute() && installArea != null) {
        configured = installArea.resolve(configured);
      }
      if (!Files.isRegularFile(configured)) {
        // Thrown from start, this makes the bundle fail to start.
        throw new IllegalStateException(
            property + " names " + configured + ", which is not a file");
      }
      return configured;
    }
    if (installArea == null) {
      return null;
    }
    // When both files exist, the new name wins over the legacy one.
    Path configured = installArea.resolve(CONFIG_FILE);
    if (Files.isRegularFile(configured)) {
      return configured;
    }
    Path legacy = installArea.resolve(LEGACY_CONFIG_FILE);
    if (!Files.isRegularFile(legacy)) {
      return null;
    }
    LOG.warning(legacy + " is deprecated: rename it " + CONFIG_FILE);
    return legacy;
  }

  private static Path installArea(BundleContext context) {
    String area = context.getProperty("osgi.install.area");
    if (area == null || area.isBlank()) {
      return null;
    }
    try {
      // Raw spaces are encoded so URI.create accepts "file:/opt/my app/". An opaque form such as
      // "file:app/" makes Path.of throw, and the fallback strips the prefix instead.
      return area.startsWith("file:") ? Path.of(URI.create(area.replace(" ", "%20"))) : Path.of(area);
    } catch (RuntimeException ignored) {
      return Path.of(area.replaceFirst("^file:", ""));
    }
  }

  public static final String CONFIG_PROPERTY = "evolve.transform.config";

  public static final String CONFIG_FILE = "evolve-transform.yaml";

  /** Legacy names, still read with a deprecation warning. */
  static final String LEGACY_CONFIG_PROPERTY = "cloudready.transform.config";

  static final String LEGACY_CONFIG_FILE = "cloudready-transform.yaml";

  /**
   * Added as a dynamic import to woven classes, and a bundle that already imports it is treated as
   * transformed.
   */
  private static final String RUNTIME_PACKAGE = "dev.dortetra.cloudready.transform.rt";
}
