/*
 * Holds fixed lookup tables that the state classification consults. They cover type descriptors
 * sorted into immutable, mutable, collection-interface and boxed groups, factory calls that yield
 * unmodifiable collections, calls that touch JVM-wide state, and framework singleton fields with
 * their seeding strategy. Type sets use descriptor form such as "Ljava/util/HashMap;". Call,
 * factory and field tables use a slash-separated owner, a dot and a member name, such as
 * "java/lang/System.getenv". The helper methods build that owner.member key by plain
 * concatenation, so callers must pass internal names with slashes and '$' for nested classes. Both
 * keys of RUNTIME_HANDLED_CALLS also appear in INTERFERING_CALLS, and all four SEED_ON_STARTUP
 * entries also appear in FRAMEWORK_SINGLETON_FIELDS.
 */
package dev.dortetra.cloudready.analysis;

import java.util.Map;
import java.util.Set;

/** Static, signature-based knowledge about JDK types and calls used for state classification. */
public final class GlobalStateSignatures {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private GlobalStateSignatures() {}

    /** Logger types and JDK value types whose instances are immutable and safe to share. */
    public static final Set<String> IMMUTABLE_TYPES = Set.of(
            "Lorg/slf4j/Logger;",
            "Lorg/apache/logging/log4j/Logger;",
            "Lorg/apache/commons/logging/Log;",
            "Ljava/util/logging/Logger;",
            "Ljava/lang/Class;",
            "Ljava/util/regex/Pattern;",
            "Ljava/nio/charset/Charset;",
            "Ljava/util/Locale;",
            "Ljava/util/UUID;",
            "Ljava/net/URI;",
            "Ljava/math/BigInteger;",
            "Ljava/math/BigDecimal;",
            "Ljava/time/ZoneId;",
            "Ljava/time/ZoneOffset;",
            "Ljava/time/Duration;",
            "Ljava/time/Period;",
            "Ljava/time/Instant;",
            "Ljava/time/LocalDate;",
            "Ljava/time/LocalTime;",
            "Ljava/time/LocalDateTime;");

    /** Mutable mutate-in-place container types → must isolate per session. */
    public static final Set<String> MUTABLE_TYPES = Set.of(
            "Ljava/util/ArrayList;",
            "Ljava/util/LinkedList;",
            "Ljava/util/HashMap;",
            "Ljava/util/LinkedHashMap;",
            "Ljava/util/TreeMap;",
            "Ljava/util/HashSet;",
            "Ljava/util/LinkedHashSet;",
            "Ljava/util/TreeSet;",
            "Ljava/util/Hashtable;",
            "Ljava/util/Vector;",
            "Ljava/util/Stack;",
            "Ljava/util/ArrayDeque;",
            "Ljava/util/PriorityQueue;",
            "Ljava/util/Properties;",
            "Ljava/util/concurrent/ConcurrentHashMap;",
            "Ljava/util/concurrent/CopyOnWriteArrayList;",
            "Ljava/util/concurrent/CopyOnWriteArraySet;",
            "Ljava/util/concurrent/ConcurrentLinkedQueue;",
            "Ljava/util/concurrent/ConcurrentLinkedDeque;",
            "Ljava/util/concurrent/atomic/AtomicInteger;",
            "Ljava/util/concurrent/atomic/AtomicLong;",
            "Ljava/util/concurrent/atomic/AtomicBoolean;",
            "Ljava/util/concurrent/atomic/AtomicReference;",
            "Ljava/lang/StringBuilder;",
            "Ljava/lang/StringBuffer;",
            "Ljava/util/Date;",
            "Ljava/util/Calendar;");

    /** Collection interfaces – common instantiation targets (usually mutable = conservative). */
    public static final Set<String> COLLECTION_INTERFACES = Set.of(
            "Ljava/util/List;",
            "Ljava/util/Map;",
            "Ljava/util/Set;",
            "Ljava/util/Collection;",
            "Ljava/util/Queue;",
            "Ljava/util/Deque;",
            "Ljava/util/SortedMap;",
            "Ljava/util/SortedSet;",
            "Ljava/util/NavigableMap;",
            "Ljava/util/NavigableSet;");

    /** Boxed primitives – immutable, safe. */
    public static final Set<String> BOXED_PRIMITIVES = Set.of(
            "Ljava/lang/Boolean;",
            "Ljava/lang/Byte;",
            "Ljava/lang/Character;",
            "Ljava/lang/Short;",
            "Ljava/lang/Integer;",
            "Ljava/lang/Long;",
            "Ljava/lang/Float;",
            "Ljava/lang/Double;");

    /**
     * Static factories ({@code owner.name}) that produce an immutable collection. A static field
     * initialized by one of these can be treated as {@link Mutability#IMMUTABLE} even though its
     * declared type is a collection interface.
     */
    public static final Set<String> IMMUTABLE_FACTORIES = Set.of(
            "java/util/List.of",
            "java/util/Set.of",
            "java/util/Map.of",
            "java/util/Map.ofEntries",
            "java/util/List.copyOf",
            "java/util/Set.copyOf",
            "java/util/Map.copyOf",
            "java/util/Collections.unmodifiableList",
            "java/util/Collections.unmodifiableSet",
            "java/util/Collections.unmodifiableMap",
            "java/util/Collections.unmodifiableCollection",
            "java/util/Collections.unmodifiableSortedMap",
            "java/util/Collections.unmodifiableSortedSet",
            "java/util/Collections.unmodifiableNavigableMap",
            "java/util/Collections.unmodifiableNavigableSet",
            "java/util/Collections.emptyList",
            "java/util/Collections.emptySet",
            "java/util/Collections.emptyMap",
            "java/util/Collections.singletonList",
            "java/util/Collections.singleton",
            "java/util/Collections.singletonMap",
            "dev/dortetra/swt/Java8.list",
            "dev/dortetra/swt/Java8.set",
            "dev/dortetra/swt/Java8.map");

    /**
     * Calls ({@code owner.name}) that read or mutate JVM-wide global state shared by every session in
     * a single JVM. The map value is the rationale.
     */
    public static final Map<String, String> INTERFERING_CALLS = Map.ofEntries(
            Map.entry("java/lang/System.getProperty",
                    "reads a JVM-global system property shared by every session"),
            Map.entry("java/lang/System.setProperty",
                    "writes a JVM-global system property — leaks into other sessions"),
            Map.entry("java/lang/System.getProperties",
                    "exposes the shared global Properties table"),
            Map.entry("java/lang/System.setProperties",
                    "replaces the shared global Properties table for every session"),
            Map.entry("java/lang/System.clearProperty",
                    "mutates JVM-global system properties for every session"),
            Map.entry("java/lang/System.getenv",
                    "reads process-global environment shared by every session"),
            Map.entry("org/eclipse/swt/widgets/Display.getDefault",
                    "returns the shared default Display singleton — each session needs its own"),
            Map.entry("org/eclipse/swt/widgets/Display.getCurrent",
                    "resolves the Display from the calling thread — ambiguous when a session spans threads"),
            Map.entry("java/util/Locale.getDefault",
                    "reads the JVM-global default Locale shared by every session"),
            Map.entry("java/util/Locale.setDefault",
                    "writes the JVM-global default Locale — leaks into other sessions"),
            Map.entry("java/util/TimeZone.getDefault",
                    "reads the JVM-global default TimeZone shared by every session"),
            Map.entry("java/util/TimeZone.setDefault",
                    "writes the JVM-global default TimeZone — leaks into other sessions"));

    /** Interfering calls that the session runtime resolves per session; the map value explains how. */
    public static final Map<String, String> RUNTIME_HANDLED_CALLS = Map.ofEntries(
            Map.entry("org/eclipse/swt/widgets/Display.getDefault",
                    "resolved to the calling session's Display by the runtime hook"),
            Map.entry("org/eclipse/swt/widgets/Display.getCurrent",
                    "resolves the calling thread's Display, which the runtime binds to one session"));

    /** {@code true} when the call targets one of the known global-state accessors. */
    public static boolean isInterferingCall(String owner, String name) {
        // Looks up owner + "." + name in INTERFERING_CALLS. For example, owner "java/lang/System"
        // with name "getProperty" gives "java/lang/System.getProperty", which is a hit. The method
        // descriptor is not part of the key, so every overload with that name matches, while a
        // dotted owner such as "java.lang.System" never matches. Only INTERFERING_CALLS is
        // consulted, so the two Display calls return true here even though RUNTIME_HANDLED_CALLS
        // also lists them; telling those apart needs a separate lookup in that map.
        return INTERFERING_CALLS.containsKey(owner + "." + name);
    }

    /** Superclasses of Eclipse NLS message bundles. */
    public static final Set<String> NLS_SUPERCLASSES = Set.of(
            "org/eclipse/osgi/util/NLS",
            "org/eclipse/core/runtime/NLS");

    /** {@code owner.field} pairs that name singleton roots owned by the Eclipse/JFace framework. */
    public static final Set<String> FRAMEWORK_SINGLETON_FIELDS = Set.of(
            "org/eclipse/ui/internal/Workbench.instance",
            "org/eclipse/ui/internal/Workbench.instanceAppContext",
            "org/eclipse/ui/internal/Workbench.testableObject",
            "org/eclipse/ui/internal/Workbench.splash",
            "org/eclipse/ui/internal/WorkbenchPlugin.inst",
            "org/eclipse/core/resources/ResourcesPlugin.plugin",
            "org/eclipse/ui/internal/ide/IDEWorkbenchPlugin.inst",
            "org/eclipse/core/internal/resources/PlatformURLResourceConnection.rootURL",
            "org/eclipse/core/internal/runtime/MetaDataKeeper.metaArea",
            "org/eclipse/jface/resource/JFaceResources.fontRegistry",
            "org/eclipse/jface/resource/JFaceResources.colorRegistry",
            "org/eclipse/jface/resource/JFaceResources.imageRegistry",
            "org/eclipse/jface/preference/JFacePreferences.preferenceStore",
            "org/eclipse/jface/window/Window.defaultImages",
            "org/eclipse/jface/fieldassist/FieldDecorationRegistry.defaultInstance",
            "org/eclipse/jface/window/ToolTip.CURRENT_TOOLTIP",
            "org/eclipse/jface/dialogs/Dialog.blockedHandler",
            "org/eclipse/jface/util/SafeRunnable.runner",
            "org/eclipse/jface/util/Policy.errorSupportProvider",
            "org/eclipse/jface/util/Policy.statusHandler",
            "org/eclipse/jface/util/Policy.viewerComparator",
            "org/eclipse/jface/util/Policy.animatorFactory",
            "org/eclipse/jface/util/LocalSelectionTransfer.INSTANCE",
            "org/eclipse/ui/internal/WorkbenchImages.imageRegistry",
            "org/eclipse/ui/internal/WorkbenchImages.descriptors",
            "org/eclipse/ui/internal/themes/WorkbenchThemeManager.instance",
            "org/eclipse/ui/internal/progress/ProgressManager.singleton",
            "org/eclipse/ui/internal/progress/AnimationManager.singleton",
            "org/eclipse/ui/internal/progress/ProgressViewUpdater.singleton",
            "org/eclipse/ui/internal/progress/FinishedJobs.theInstance",
            "org/eclipse/ui/internal/progress/BlockedJobsDialog.singleton",
            "org/eclipse/ui/internal/help/WorkbenchHelpSystem.instance",
            "org/eclipse/ui/internal/help/WorkbenchHelpSystem.helpListener",
            "org/eclipse/ui/internal/browser/WorkbenchBrowserSupport.instance",
            "org/eclipse/ui/internal/services/WorkbenchServiceRegistry.registry",
            "org/eclipse/ui/internal/ExceptionHandler.instance",
            "org/eclipse/ui/internal/statushandlers/StatusAdapterHelper.instance",
            "org/eclipse/ui/statushandlers/StatusManager.MANAGER",
            "org/eclipse/ui/internal/dialogs/WorkbenchPreferenceDialog.instance",
            "org/eclipse/ui/internal/util/PrefUtil.uiPreferenceStore",
            "org/eclipse/ui/internal/util/PrefUtil.uiCallback",
            "org/eclipse/ui/internal/PlatformUIPreferenceListener.singleton",
            "org/eclipse/ui/internal/ActivityPersistanceHelper.singleton",
            "org/eclipse/ui/internal/ide/IDEWorkbenchActivityHelper.singleton",
            "org/eclipse/ui/internal/ide/undo/WorkspaceUndoMonitor.instance",
            "org/eclipse/ui/ide/undo/WorkspaceUndoUtil.tasksUndoContext",
            "org/eclipse/ui/ide/undo/WorkspaceUndoUtil.bookmarksUndoContext",
            "org/eclipse/ui/ide/undo/WorkspaceUndoUtil.problemsUndoContext",
            "org/eclipse/ui/internal/keys/show/ShowKeysToggleHandler.showKeysUI",
            "org/eclipse/ui/internal/ide/IDEWorkbenchErrorHandler.dialog",
            "org/eclipse/core/internal/events/LifecycleEvent.instance",
            "org/eclipse/ui/internal/preferences/PropertyListenerList.singlePropertyDelta",
            "org/eclipse/jface/commands/RadioState$RadioStateManager.radioStatesById");

    /** {@code true} when the field is one of the known framework singleton roots. */
    public static boolean isFrameworkSingletonField(String owner, String field) {
        // Builds the same owner.field key and checks FRAMEWORK_SINGLETON_FIELDS; the field's type
        // descriptor plays no part. For example, owner "org/eclipse/jface/util/Policy" with field
        // "statusHandler" matches. Nested owners must use the binary '$' form, as in
        // "org/eclipse/jface/commands/RadioState$RadioStateManager"; a dotted or source-style name
        // misses. A miss only means the field is not on this fixed list.
        return FRAMEWORK_SINGLETON_FIELDS.contains(owner + "." + field);
    }

    /**
     * How a framework singleton field's value reaches each session: {@link #STARTUP} fields are seeded
     * once at startup, {@link #REPLAY} fields are seeded by replay.
     */
    public enum SeedStrategy { STARTUP, REPLAY }

    /** Startup-seeded fields: {@code Workbench}'s framework-wide globals. */
    public static final Set<String> SEED_ON_STARTUP = Set.of(
            "org/eclipse/ui/internal/Workbench.instance",
            "org/eclipse/ui/internal/Workbench.instanceAppContext",
            "org/eclipse/ui/internal/Workbench.testableObject",
            "org/eclipse/ui/internal/Workbench.splash");

    /** How {@code owner.field} is seeded; anything not startup-seeded is REPLAY. */
    public static SeedStrategy seedStrategy(String owner, String field) {
        // Returns STARTUP only for the four Workbench keys in SEED_ON_STARTUP. Every other key
        // yields REPLAY, including names that are not framework singletons at all, because
        // FRAMEWORK_SINGLETON_FIELDS is not checked here. For example, Workbench.instance gives
        // STARTUP, while JFaceResources.fontRegistry gives REPLAY. The answer is meaningful only
        // for fields that isFrameworkSingletonField accepts.
        return SEED_ON_STARTUP.contains(owner + "." + field) ? SeedStrategy.STARTUP : SeedStrategy.REPLAY;
    }
}
