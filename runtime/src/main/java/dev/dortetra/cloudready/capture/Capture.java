package dev.dortetra.cloudready.capture;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A local archive of one run of the application: the HTML and scripts it
 * gives its Browsers and RWT's client services, the URLs it opens, the
 * exceptions, the log and the weaving messages, written to one
 * {@code .jsonl} file per category and packed with a summary into one zip,
 * by default under {@code ~/.equo/evolve-capture}.
 *
 * <p>Off by default; switched on by {@code -Ddev.equo.evolve.capture}. Nothing
 * is sent anywhere.
 *
 * <p>Recording is fail-safe: a record that cannot be written is dropped
 * with one notice, never with a failure in the application.
 */
public final class Capture {

  /** Switches the capture on; a value other than "true" is taken as the folder. */
  public static final String PROPERTY = "dev.dortetra.evolve.capture";

  /**
   * Admits values into the capture, and the URL query the default drops.
   * Off, a record keeps the value's type and length instead.
   */
  public static final String VALUES_PROPERTY = "dev.dortetra.evolve.capture.values";

  /** The record categories, one file each. */
  public static final String VERSIONS = "versions";

  public static final String BUNDLES = "bundles";
  public static final String OSGI = "osgi";
  public static final String SESSIONS = "sessions";
  public static final String REFLECTION = "reflection";
  public static final String PLATFORM = "platform";
  public static final String BROWSER = "browser";
  public static final String RAP = "rap";
  public static final String CSS = "css";
  public static final String ERRORS = "errors";
  public static final String LOG = "log";
  public static final String WEAVING = "weaving";

  private static final List<String> CATEGORIES = List.of(
      VERSIONS, BUNDLES, OSGI, SESSIONS, REFLECTION, PLATFORM, BROWSER, RAP, CSS, ERRORS, LOG,
      WEAVING);

  /** Rewritten whole instead of appended on every record. */
  private static final Set<String> SNAPSHOTS = Set.of(VERSIONS, BUNDLES);

  /** Then the rest is counted in the summary, not written. Never dropped silently. */
  private static final int MAX_RECORDS_PER_CATEGORY = 50_000;

  /**
   * Distinct once-per-call-site keys per category. Past this, further
   * records are dropped, and the drop is counted in the summary.
   */
  static final int MAX_ONCE_KEYS_PER_CATEGORY = 20_000;

  private static final int MAX_HIGHLIGHTS_PER_CATEGORY = 200;
  private static final int MAX_TEXT = 16_384;
  private static final int MAX_STACK_FRAMES = 60;

  /** What the archive holds, written into every summary. */
  private static final String CONTENTS =
      "What this archive holds, beyond bundle, class and method names, versions and stack traces\n"
          + "  - the HTML and scripts the application gives its Browsers and RWT's client services, and\n"
          + "    the URLs it opens, without their query (browser.jsonl, rap.jsonl)\n"
          + "  - the type and length, not the value, of what a BrowserFunction receives and returns and\n"
          + "    of what Browser.evaluate returns (browser.jsonl)\n"
          + "  - the widget data the application sets under org.eclipse.rap.rwt.* keys (rap.jsonl)\n"
          + "  - exception messages (errors.jsonl, sessions.jsonl, osgi.jsonl)\n"
          + "  - WARNING and above of the dev.equo.* and org.eclipse.rap.* loggers, and WARN and above of\n"
          + "    the whole OSGi log, the application's own entries included (log.jsonl)\n"
          + "  - the install location of every bundle (bundles.jsonl)\n"
          + "It holds no environment, no system properties other than the ones above, no request\n"
          + "headers and no post data. Nothing is sent anywhere: the archive stays on this machine.\n"
          + "A record carries the session of the thread that made it: one made on a comm transport\n"
          + "thread has none, and one written once per call site names the first session that got there.\n";

  private static final DateTimeFormatter STAMP =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

  private static volatile Capture active;

  /** Where a record reads its session from; none by default. */
  private static volatile Supplier<String> sessionId = () -> null;

  /** Run at every pack, to re-record what is read rather than observed. */
  private static final List<Runnable> snapshotSources = new CopyOnWriteArrayList<>();

  private static final Map<String, String> versions = Collections.synchronizedMap(new LinkedHashMap<>());
  private static final Map<String, String> notes = Collections.synchronizedMap(new LinkedHashMap<>());

  /** Where the application URL is read from; none by default. */
  private static volatile Supplier<String> applicationUrl = () -> null;

  /** Set by the shutdown hook: the JVM is on its way down. */
  private static volatile boolean exiting;

  /** Whether the one notice about a dropped record has been printed. */
  private static final AtomicBoolean ownFailurePrinted = new AtomicBoolean();

  private final Path folder;
  private final Path zip;
  private final Instant startedAt = Instant.now();
  private final Map<String, BufferedWriter> writers = new LinkedHashMap<>();
  private final Map<String, AtomicInteger> counts = new LinkedHashMap<>();
  private final Map<String, Set<String>> highlights = new LinkedHashMap<>();
  /** Keys of the once-per-point records already written, so they stay write-once. */
  private final Set<String> seen = ConcurrentHashMap.newKeySet();

  /** Distinct call sites seen per category, against {@link #MAX_ONCE_KEYS_PER_CATEGORY}. */
  private final Map<String, AtomicInteger> onceKeys = new ConcurrentHashMap<>();

  /** Records dropped behind the cap, counted and reported in the summary, never silent. */
  private final Map<String, AtomicInteger> notRecorded = new ConcurrentHashMap<>();

  /** Whether the zip matches the folder; the next record makes it stale and removes it. */
  private boolean archiveCurrent;
  private Thread shutdownHook;
  private CaptureLogHandler logHandler;

  private Capture(Path root, String stamp) throws IOException {
    folder = root.resolve("evolve-capture-" + stamp);
    zip = root.resolve("evolve-capture-" + stamp + ".zip");
    Files.createDirectories(folder);
    for (String category : CATEGORIES) {
      counts.put(category, new AtomicInteger());
      highlights.put(category, Collections.synchronizedSet(new LinkedHashSet<>()));
      if (!SNAPSHOTS.contains(category)) {
        writers.put(category, open(category, StandardOpenOption.APPEND));
      }
    }
  }

  public static Path defaultFolder() {
    return Path.of(System.getProperty("user.home"), ".equo", "evolve-capture");
  }

  public static boolean isOn() {
    return active != null;
  }

  /**
   * Starts the capture from {@code dev.equo.evolve.capture}: with an empty
   * value or {@code true} it writes into {@link #defaultFolder()}, otherwise
   * into the path given there. A capture that is already on is the one
   * pointed at.
   *
   * <p>Returns the archive, or {@code null} when the capture is off or could
   * not start, which is reported but never fails the application.
   */
  public static synchronized Path startFromProperty() {
    if (active != null) {
      return active.zip;
    }
    String value = System.getProperty(PROPERTY);
    if (value == null || value.equalsIgnoreCase("false")) {
      return null;
    }
    try {
      Path root =
          value.isBlank() || value.equalsIgnoreCase("true")
              ? defaultFolder()
              : Path.of(value.trim());
      start(root);
      // Earlier runs that ended without a clean exit are packed now.
      packEarlierRuns(root, active.folder);
    } catch (UncheckedIOException e) {
      System.err.println("Evolve capture: cannot write into '" + value + "', capture is off: " + e.getCause());
      return null;
    } catch (RuntimeException e) {
      System.err.println("Evolve capture: cannot use -D" + PROPERTY + "=" + value + ", capture is off: " + e);
      return null;
    }
    Capture capture = active;
    // Packs the archive when the JVM exits.
    capture.shutdownHook =
        new Thread(
            () -> {
              exiting = true;
              Path packed = pack();
              if (packed != null) {
                System.out.println("Evolve capture: " + packed);
              }
            },
            "evolve-capture-pack");
    Runtime.getRuntime().addShutdownHook(capture.shutdownHook);
    capture.logHandler = CaptureLogHandler.attach();
    System.out.println(
        "Evolve capture is on: recording into "
            + capture.folder
            + ", packed at a clean exit into "
            + capture.zip
            + " (a run that is killed is packed by the next one)");
    return capture.zip;
  }

  public static synchronized void start(Path root) {
    stop();
    try {
      Files.createDirectories(root);
      String stamp = STAMP.format(Instant.now());
      // Two launches within the same second must not share an archive.
      String unique = stamp;
      int n = 2;
      while (Files.exists(root.resolve("evolve-capture-" + unique))) {
        unique = stamp + "-" + n++;
      }
      active = new Capture(root, unique);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Packs a final archive, then closes the writers. */
  public static synchronized Path stop() {
    Capture capture = active;
    if (capture == null) {
      return null;
    }
    Path packed = pack();
    active = null;
    if (capture.logHandler != null) {
      capture.logHandler.detach();
    }
    if (capture.shutdownHook != null) {
      try {
        Runtime.getRuntime().removeShutdownHook(capture.shutdownHook);
      } catch (IllegalStateException ignored) {
        // The JVM is already shutting down.
      }
    }
    synchronized (capture) {
      for (BufferedWriter writer : capture.writers.values()) {
        try {
          writer.close();
        } catch (IOException e) {
          System.err.println("Evolve capture: " + e);
        }
      }
    }
    return packed;
  }

  public static Path archive() {
    Capture capture = active;
    return capture == null ? null : capture.zip;
  }

  public static Path folder() {
    Capture capture = active;
    return capture == null ? null : capture.folder;
  }

  /**
   * A line written into the summary under {@code key}; {@code null}
   * withdraws it. Survives a {@link #stop()}.
   */
  public static void note(String key, String line) {
    if (line == null) {
      notes.remove(key);
    } else {
      notes.put(key, line);
    }
  }

  /**
   * Where {@link #record} reads the current session's id from;
   * {@code null} for none. Survives a {@link #stop()}.
   */
  public static void sessionIdSource(Supplier<String> source) {
    sessionId = source == null ? () -> null : source;
  }

  /** Where {@link #applicationUrl()} is read from; {@code null} for none. */
  public static void applicationUrlSource(Supplier<String> source) {
    applicationUrl = source == null ? () -> null : source;
  }

  /** The URL to open the application on, or {@code null} when there is none. */
  public static String applicationUrl() {
    try {
      return applicationUrl.get();
    } catch (RuntimeException | LinkageError e) {
      ownFailure(e);
      return null;
    }
  }

  /**
   * Whether values may be recorded (see {@link #VALUES_PROPERTY}). A
   * consumer instruments against this and not against the property, so that
   * the property stays the one place the decision is made.
   */
  public static boolean recordsValues() {
    return Boolean.getBoolean(VALUES_PROPERTY);
  }

  /**
   * The type of a value and, for text and arrays, its length; the value
   * itself only when {@link #recordsValues()}.
   */
  public static Map<String, Object> value(Object value) {
    Map<String, Object> fields = new LinkedHashMap<>();
    if (value == null) {
      fields.put("type", "null");
      return fields;
    }
    fields.put("type", value.getClass().getName());
    if (value instanceof CharSequence text) {
      fields.put("length", text.length());
    } else if (value.getClass().isArray()) {
      fields.put("length", Array.getLength(value));
    }
    if (recordsValues()) {
      fields.put("value", truncate(value instanceof Object[] array ? Arrays.deepToString(array)
          : value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|]$", "")
          : String.valueOf(value)));
    }
    return fields;
  }

  /**
   * A URL for the record: kept whole under {@link #recordsValues()}, the
   * query and the fragment dropped otherwise, marked as such.
   */
  public static String url(String url) {
    if (url == null || recordsValues()) {
      return truncate(url);
    }
    int cut = url.length();
    for (char mark : new char[] {'?', '#'}) {
      int at = url.indexOf(mark);
      if (at >= 0 && at < cut) {
        cut = at;
      }
    }
    return truncate(cut == url.length() ? url : url.substring(0, cut) + (url.charAt(cut) == '?' ? "?..." : "#..."));
  }

  /** The scheme, host and port a URL goes to: where it is opened to. */
  public static String origin(String url) {
    if (url == null) {
      return null;
    }
    try {
      URI uri = new URI(url(url).replace("?...", "").replace("#...", "").strip());
      if (uri.getScheme() == null || uri.getHost() == null) {
        return null;
      }
      return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /** A source run at every pack, to re-record what is read rather than observed. */
  public static void addSnapshotSource(Runnable source) {
    snapshotSources.add(source);
  }

  public static void removeSnapshotSource(Runnable source) {
    snapshotSources.remove(source);
  }

  /** Whether the JVM is on its way down. */
  public static boolean exiting() {
    return exiting;
  }

  public static void version(String component, String version) {
    if (component != null && version != null && !version.isBlank()) {
      versions.put(component, version.strip());
    }
  }

  /** A record with no highlight: it belongs in the file but not in the summary. */
  public static void record(String category, Map<String, ?> fields) {
    record(category, fields, null);
  }

  /**
   * Writes a record when a capture is on. A failure to write is reported
   * once and never thrown.
   */
  public static void record(String category, Map<String, ?> fields, String highlight) {
    Capture capture = active;
    if (capture == null) {
      return;
    }
    try {
      capture.write(category, fields, highlight);
    } catch (RuntimeException | LinkageError | StackOverflowError e) {
      ownFailure(e);
    }
  }

  /**
   * A record written at most once per {@code key}, however often the call site
   * runs. The record is built only when the key is new.
   *
   * <p>Returns whether the record was written.
   */
  public static boolean recordOnce(String category, String key, Supplier<Map<String, ?>> fields, String highlight) {
    Capture capture = active;
    if (capture == null) {
      return false;
    }
    String seenKey = category + '\u0000' + key;
    if (capture.seen.contains(seenKey)) {
      return false;
    }
    // Past the cap, the drop is counted for the summary.
    if (capture.onceKeys.computeIfAbsent(category, c -> new AtomicInteger()).get()
        >= MAX_ONCE_KEYS_PER_CATEGORY) {
      capture.notRecorded.computeIfAbsent(category, c -> new AtomicInteger()).incrementAndGet();
      return false;
    }
    if (!capture.seen.add(seenKey)) {
      return false;
    }
    capture.onceKeys.get(category).incrementAndGet();
    try {
      capture.write(category, fields.get(), highlight);
      return true;
    } catch (RuntimeException | LinkageError | StackOverflowError e) {
      ownFailure(e);
      return false;
    }
  }

  /** Runs a recording the caller must survive a failure of: one notice per run. */
  public static void guarded(Runnable recording) {
    try {
      recording.run();
    } catch (RuntimeException | LinkageError | StackOverflowError e) {
      ownFailure(e);
    }
  }

  private static void ownFailure(Throwable failure) {
    if (ownFailurePrinted.compareAndSet(false, true)) {
      System.err.println(
          "Evolve capture: a record was dropped (further ones are not reported): " + failure);
    }
  }

  /** Records a thrown failure, causes included, in the errors category. */
  public static void failure(String where, Throwable failure) {
    if (active == null || failure == null) {
      return;
    }
    guarded(
        () -> {
          Map<String, Object> fields = new LinkedHashMap<>();
          fields.put("where", where);
          fields.putAll(describe(failure));
          record(ERRORS, fields, where + ": " + oneLine(failure));
        });
  }

  /**
   * Rewrites the bundles category whole with {@code records} and the summary
   * lines of the new state. Other categories are ignored.
   */
  public static void snapshot(
      String category, List<? extends Map<String, ?>> records, List<String> summaryLines) {
    Capture capture = active;
    if (capture != null && category.equals(BUNDLES)) {
      capture.replace(category, records, summaryLines);
    }
  }

  /** Rewrites a category's file and its share of the summary. */
  private synchronized void replace(
      String category, List<? extends Map<String, ?>> records, List<String> summaryLines) {
    highlights.get(category).clear();
    highlights.get(category).addAll(summaryLines);
    try (BufferedWriter writer = open(category, StandardOpenOption.TRUNCATE_EXISTING)) {
      for (Map<String, ?> record : records) {
        writer.write(CaptureJson.of(record));
        writer.newLine();
      }
      counts.get(category).set(records.size());
    } catch (IOException e) {
      System.err.println("Evolve capture: " + e);
    }
  }

  /**
   * Runs the snapshot sources, writes the summary and the zip and returns it,
   * or {@code null} when there is no capture running or it could not be
   * packed.
   */
  public static Path pack() {
    Capture capture = active;
    if (capture == null) {
      return null;
    }
    for (Runnable source : snapshotSources) {
      try {
        source.run();
      } catch (RuntimeException | LinkageError e) {
        failure("capture snapshot", e);
      }
    }
    capture.writeVersions();
    synchronized (capture) {
      try {
        return capture.packLocked();
      } catch (IOException e) {
        System.err.println("Evolve capture: cannot pack " + capture.zip + ": " + e);
        return null;
      }
    }
  }

  /** The type, message and stack of {@code failure} and of up to 20 of its causes. */
  public static Map<String, Object> describe(Throwable failure) {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("type", failure.getClass().getName());
    fields.put("message", truncate(failure.getMessage()));
    fields.put("stack", stack(failure.getStackTrace()));
    List<Map<String, Object>> causes = new ArrayList<>();
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    visited.add(failure);
    Throwable cause = failure.getCause();
    while (cause != null && visited.add(cause) && causes.size() < 20) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("type", cause.getClass().getName());
      entry.put("message", truncate(cause.getMessage()));
      entry.put("stack", stack(cause.getStackTrace()));
      causes.add(entry);
      cause = cause.getCause();
    }
    if (!causes.isEmpty()) {
      fields.put("causes", causes);
    }
    return fields;
  }

  /** The type and message of a failure and its causes, for the summary line. */
  public static String oneLine(Throwable failure) {
    StringBuilder line = new StringBuilder();
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Throwable t = failure; t != null && visited.add(t); t = t.getCause()) {
      if (line.length() > 0) {
        line.append(" <- ");
      }
      line.append(t.getClass().getName());
      if (t.getMessage() != null) {
        line.append(": ").append(t.getMessage().strip().replaceAll("\\s+", " "));
      }
    }
    return truncate(line.toString(), 2000);
  }

  /** A bounded stack, saying how many frames were left out. */
  public static List<String> stack(StackTraceElement[] frames) {
    List<String> lines = new ArrayList<>(Math.min(frames.length, MAX_STACK_FRAMES));
    for (int i = 0; i < frames.length && i < MAX_STACK_FRAMES; i++) {
      lines.add(frames[i].toString());
    }
    if (frames.length > MAX_STACK_FRAMES) {
      lines.add("... " + (frames.length - MAX_STACK_FRAMES) + " more");
    }
    return lines;
  }

  /** A bounded text field, shared by the categories that write one. */
  public static String truncate(String text) {
    return truncate(text, MAX_TEXT);
  }

  private static String truncate(String text, int max) {
    return text != null && text.length() > max
        ? text.substring(0, max) + "... (" + text.length() + " chars)"
        : text;
  }

  private BufferedWriter open(String category, StandardOpenOption mode) throws IOException {
    return Files.newBufferedWriter(
        folder.resolve(category + ".jsonl"),
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        mode);
  }

  private synchronized void write(String category, Map<String, ?> fields, String highlight) {
    BufferedWriter writer = writers.get(category);
    if (writer == null) {
      throw new IllegalArgumentException("Not an appended capture category: " + category);
    }
    if (highlight != null) {
      Set<String> lines = highlights.get(category);
      if (lines.size() < MAX_HIGHLIGHTS_PER_CATEGORY) {
        lines.add(highlight);
      }
    }
    int n = counts.get(category).incrementAndGet();
    // The summary counts what was not written: never a silent drop.
    if (n > MAX_RECORDS_PER_CATEGORY) {
      return;
    }
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("t", Instant.now().toString());
    String session = sessionId.get();
    if (session != null) {
      record.put("session", session);
    }
    if (n == MAX_RECORDS_PER_CATEGORY) {
      record.put("truncated", "further records of this category are counted in summary.txt, not written");
    }
    record.putAll(fields);
    try {
      writer.write(CaptureJson.of(record));
      writer.newLine();
      writer.flush();
      // A new record makes the last zip stale, so it is removed.
      if (archiveCurrent) {
        archiveCurrent = false;
        Files.deleteIfExists(zip);
      }
    } catch (IOException e) {
      System.err.println("Evolve capture: " + e);
    }
  }

  private void writeVersions() {
    Map<String, String> all = new LinkedHashMap<>();
    all.put("java", System.getProperty("java.runtime.version") + " (" + System.getProperty("java.vendor") + ")");
    all.put(
        "os",
        System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    synchronized (versions) {
      all.putAll(versions);
    }
    List<Map<String, Object>> records = new ArrayList<>();
    List<String> lines = new ArrayList<>();
    all.forEach(
        (component, version) -> {
          Map<String, Object> record = new LinkedHashMap<>();
          record.put("component", component);
          record.put("version", version);
          records.add(record);
          lines.add(String.format("%-34s %s", component, version));
        });
    replace(VERSIONS, records, lines);
  }

  private Path packLocked() throws IOException {
    Files.writeString(folder.resolve("summary.txt"), summary(), StandardCharsets.UTF_8);
    zip(folder, zip);
    archiveCurrent = true;
    return zip;
  }

  private static void zip(Path folder, Path zip) throws IOException {
    // Packed beside the destination and then moved: a pack never leaves a
    // half-written zip where the previous one was.
    Path partial = zip.resolveSibling(zip.getFileName() + ".part");
    try (OutputStream out = Files.newOutputStream(partial);
        ZipOutputStream packed = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
      add(packed, folder, "summary.txt");
      for (String category : CATEGORIES) {
        add(packed, folder, category + ".jsonl");
      }
    }
    Files.move(partial, zip, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Packs the earlier runs in {@code root} that recorded after their last
   * zip was written: runs that ended without a clean exit.
   */
  private static void packEarlierRuns(Path root, Path current) {
    try (Stream<Path> entries = Files.list(root)) {
      for (Path run :
          (Iterable<Path>) entries
              .filter(Files::isDirectory)
              .filter(entry -> entry.getFileName().toString().startsWith("evolve-capture-"))
              .filter(entry -> !entry.equals(current))
              .sorted()::iterator) {
        Path archive = root.resolve(run.getFileName() + ".zip");
        long recorded = lastRecorded(run);
        // Nothing recorded, or a zip newer than the records: nothing to pack.
        if (recorded == 0 || (Files.exists(archive) && Files.getLastModifiedTime(archive).toMillis() >= recorded)) {
          continue;
        }
        Path summary = run.resolve("summary.txt");
        String earlier = Files.exists(summary) ? Files.readString(summary, StandardCharsets.UTF_8) : "";
        Files.writeString(summary, recoveredSummary(run, earlier), StandardCharsets.UTF_8);
        zip(run, archive);
        System.out.println("Evolve capture: packed an earlier run that ended without a clean exit: " + archive);
      }
    } catch (IOException | RuntimeException e) {
      System.err.println("Evolve capture: cannot pack the earlier runs in " + root + ": " + e);
    }
  }

  private static long lastRecorded(Path run) throws IOException {
    long newest = 0;
    for (String category : CATEGORIES) {
      Path file = run.resolve(category + ".jsonl");
      if (Files.exists(file) && Files.size(file) > 0) {
        newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
      }
    }
    return newest;
  }

  /** The summary a killed run could never write, from the files it did write. */
  private static String recoveredSummary(Path run, String earlier) throws IOException {
    StringBuilder text =
        new StringBuilder("Evolve capture\n")
            .append("This run ended without a clean exit")
            .append(" (it was killed, or it crashed). Packed by the next run at ")
            .append(Instant.now())
            .append(".\nThe record files are complete up to the moment it ended.\n\n")
            .append("Records per file\n");
    for (String category : CATEGORIES) {
      Path file = run.resolve(category + ".jsonl");
      long lines = 0;
      if (Files.exists(file)) {
        try (Stream<String> all = Files.lines(file, StandardCharsets.UTF_8)) {
          lines = all.count();
        }
      }
      text.append(String.format("  %-18s %d%n", category + ".jsonl", lines));
    }
    if (!earlier.isBlank() && !earlier.contains("This run ended without a clean exit")) {
      text.append("\nThe summary this run wrote at its last pack, before its later records:\n\n")
          .append(earlier);
    }
    return text.toString();
  }

  private static void add(ZipOutputStream packed, Path folder, String name) throws IOException {
    packed.putNextEntry(new ZipEntry(name));
    Path file = folder.resolve(name);
    if (Files.exists(file)) {
      Files.copy(file, packed);
    }
    packed.closeEntry();
  }

  private String summary() {
    StringBuilder text = new StringBuilder();
    text.append("Evolve capture\n");
    text.append("started  ").append(startedAt).append('\n');
    text.append("packed   ").append(Instant.now()).append('\n');
    for (String property :
        List.of(
            PROPERTY,
            VALUES_PROPERTY,
            AppBundles.PROPERTY,
            SwtShim.PLATFORM_PROPERTY)) {
      String value = System.getProperty(property);
      if (value != null) {
        text.append("-D").append(property).append('=').append(value).append('\n');
      }
    }
    // The lines given to note().
    synchronized (notes) {
      notes.values().forEach(note -> text.append(note).append('\n'));
    }
    if (!Boolean.getBoolean("swt.use_swt_colors")) {
      text.append("Colours the application sets (setForeground, setBackground, e4 CSS) are stored but not drawn:"
          + " Evolve's theme colours the widgets. -Dswt.use_swt_colors=true draws the application's.\n");
    }
    text.append('\n')
        .append(CONTENTS)
        .append(
            recordsValues()
                ? "  -D" + VALUES_PROPERTY + " is set: those values and URL queries ARE in this archive.\n"
                : "  Set -D" + VALUES_PROPERTY + "=true to record those values and URL queries.\n");
    if (System.getProperty(AppBundles.PROPERTY) == null) {
      text.append("\nWARNING: -D" + AppBundles.PROPERTY + " is not set. Every bundle outside the Eclipse"
          + " platform and the common libraries counts as the application, is woven,\n"
          + "and gets the application platform name. Name the application's bundles to limit that.\n");
    }
    text.append('\n').append("Records per file\n");
    for (String category : CATEGORIES) {
      int n = counts.get(category).get();
      AtomicInteger skipped = notRecorded.get(category);
      text.append(String.format("  %-18s %d%s%s%n",
              category + ".jsonl",
              n,
              n > MAX_RECORDS_PER_CATEGORY ? " (first " + MAX_RECORDS_PER_CATEGORY + " written)" : "",
              skipped == null
                  ? ""
                  : " (+" + skipped.get() + " not recorded: more than "
                      + MAX_ONCE_KEYS_PER_CATEGORY + " distinct call sites)"));
    }
    for (String category : CATEGORIES) {
      Set<String> lines = highlights.get(category);
      List<String> copy;
      synchronized (lines) {
        copy = new ArrayList<>(lines);
      }
      if (copy.isEmpty()) {
        continue;
      }
      text.append('\n').append(category).append('\n');
      for (String line : copy) {
        text.append("  ").append(line).append('\n');
      }
      if (copy.size() == MAX_HIGHLIGHTS_PER_CATEGORY && !SNAPSHOTS.contains(category)) {
        text.append("  ... see ").append(category).append(".jsonl for the rest\n");
      }
    }
    return text.toString();
  }
}
