/*
 * Starts an Xvfb X server that picks its own free display number and waits up to 30 seconds for it
 * to print that number on stdout. It then wraps the running process with its ":N" display name.
 * Xvfb's stderr is appended to the given log file, which the failure message points to, and stop
 * ends the process through ChildJvm.stop.
 */
package dev.dortetra.cloudready.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A private X display (Xvfb) for headless rendering. The X server runs as a child process
 * of this launcher and is stopped through {@link #stop()}.
 */
final class VirtualDisplay {

  private static final long READY_TIMEOUT_SECONDS = 30;

  /** {@code :5} style display name. */
  final String display;

  private final Process process;

  private VirtualDisplay(String display, Process process) {
    this.display = display;
    this.process = process;
  }

  /** Starts Xvfb and blocks until it has claimed a display number (or fails). */
  static VirtualDisplay start(String xvfb, Path log) throws IOException, InterruptedException {
    Process process;
    try {
      // "-displayfd 1" makes Xvfb choose a display and write its number to file descriptor 1, the
      // stdout pipe read below.
      process =
          new ProcessBuilder(
                  List.of(xvfb, "-displayfd", "1", "-screen", "0", "1920x1080x24", "-nolisten", "tcp"))
              .redirectError(ProcessBuilder.Redirect.appendTo(log.toFile()))
              .start();
    } catch (IOException e) {
      throw new LaunchFailure("display=xvfb, but " + xvfb + " cannot be started (" + e.getMessage() + ")");
    }

    // Xvfb writes its display number to stdout once it's ready; read it with a timeout.
    var number =
        CompletableFuture.supplyAsync(
            () -> {
              try (var out =
                  new BufferedReader(
                      new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
                // Only the first line is read; end of stream or a read error yields null, which
                // counts as failure.
                return out.readLine();
              } catch (IOException e) {
                return null;
              }
            });
    String line;
    try {
      // A timeout or a failed reading task also leaves line null.
      line = number.get(READY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (ExecutionException | TimeoutException e) {
      line = null;
    }
    // The line must be digits once whitespace is stripped, so "5\n" becomes display ":5".
    if (line == null || !line.strip().matches("\\d+")) {
      // The process is stopped before throwing, so no X server is left running after a failed
      // start.
      ChildJvm.stop(process);
      throw new LaunchFailure("Xvfb did not start; its output is in " + log);
    }
    return new VirtualDisplay(":" + line.strip(), process);
  }

  /** Stops the X server. */
  void stop() {
    ChildJvm.stop(process);
  }
}
