/*
 * A JUL handler that turns WARNING and SEVERE records into capture "log" records. attach adds one
 * handler to both loggers and remembers them in attachedTo, so detach removes it from exactly
 * those loggers. publish skips records while capture is off, formats the message with its
 * parameters, stores a truncated copy plus any throwable, and builds a one-line summary.
 */
package dev.dortetra.cloudready.capture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Captures SEVERE/WARNING JUL records from the {@code dev.equo} and
 * {@code org.eclipse.rap} loggers, so that failures which are only logged
 * still leave a trace in the capture.
 */
final class CaptureLogHandler extends Handler {

  private static final List<String> LOGGERS = List.of("dev.dortetra", "org.eclipse.rap");

  private final List<Logger> attachedTo = new ArrayList<>();
  private final SimpleFormatter formatter = new SimpleFormatter();

  /** Installs the tap; the caller owns {@link #detach()}. */
  static CaptureLogHandler attach() {
    final var handler = new CaptureLogHandler();
    // Because the level is WARNING, isLoggable passes only WARNING and SEVERE. Records from child
    // loggers such as dev.equo.x also reach this handler through parent-handler propagation,
    // unless that propagation is turned off.
    handler.setLevel(Level.WARNING);
    for (final String name : LOGGERS) {
      final Logger logger = Logger.getLogger(name);
      logger.addHandler(handler);
      handler.attachedTo.add(logger);
    }
    return handler;
  }

  void detach() {
    for (final Logger logger : attachedTo) {
      logger.removeHandler(this);
    }
    // Clearing the list makes a repeated detach do nothing.
    attachedTo.clear();
  }

  @Override
  public void publish(final LogRecord record) {
    // Capture.isOn is checked for each record, so the handler can stay attached while capture is
    // off. isLoggable also applies any filter set on the handler.
    if (!isLoggable(record) || !Capture.isOn()) {
      return;
    }
    final Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("source", "jul");
    fields.put("level", record.getLevel().getName());
    fields.put("logger", record.getLoggerName());
    // formatMessage applies the resource bundle and the {0} parameters that
    // getMessage() leaves raw.
    final String message = formatter.formatMessage(record);
    fields.put("message", Capture.truncate(message));
    final Throwable thrown = record.getThrown();
    if (thrown != null) {
      fields.put("error", Capture.describe(thrown));
    }
    Capture.record(
        "log",
        fields,
        record.getLevel().getName()
            + " "
            + oneLine(message)
            + (thrown == null ? "" : " — " + Capture.oneLine(thrown)));
  }

  /** Single-line and short, for the attention channel. */
  static String oneLine(final String message) {
    // All runs of whitespace collapse to one space, so "  a\n   b " becomes "a b". A 350-character
    // line becomes its first 300 characters plus "...", 303 in all; null becomes "".
    final String line = (message == null ? "" : message.strip()).replaceAll("\\s+", " ");
    return line.length() > 300 ? line.substring(0, 300) + "..." : line;
  }

  @Override
  public void flush() {}

  @Override
  public void close() {}
}
