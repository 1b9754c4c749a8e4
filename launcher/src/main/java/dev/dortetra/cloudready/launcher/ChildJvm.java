/*
 * Runs a child process (a JVM, or Xvfb through VirtualDisplay) for the launcher. `run` starts the
 * command with this process's standard streams, adds the given variables to the inherited
 * environment, waits for the child and returns its exit code. An interrupt while waiting stops the
 * child before it is passed on. `stop` ends a process: politely first, forcibly after a grace
 * period.
 */
package dev.dortetra.cloudready.launcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts child processes, waits for them and stops them. */
final class ChildJvm {

  /** How long a stopped process may take to exit before it is killed. */
  private static final long STOP_GRACE_SECONDS = 10;

  private ChildJvm() {}

  /** Runs the command in the launcher's environment and returns its exit code. */
  static int run(List<String> command) throws IOException, InterruptedException {
    return run(command, Map.of());
  }

  /** Runs the command with {@code env} added to the launcher's environment. */
  static int run(List<String> command, Map<String, String> env)
      throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
    builder.environment().putAll(env);
    Process process = builder.start();
    try {
      return process.waitFor();
    } catch (InterruptedException e) {
      stop(process);
      throw e;
    }
  }

  /** Ends the process and its descendants, forcibly when they outlast the grace period. */
  static void stop(Process process) {
    process.descendants().forEach(ProcessHandle::destroy);
    process.destroy();
    try {
      if (!process.waitFor(STOP_GRACE_SECONDS, TimeUnit.SECONDS)) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly().waitFor();
      }
    } catch (InterruptedException e) {
      process.destroyForcibly();
      Thread.currentThread().interrupt();
    }
  }
}
