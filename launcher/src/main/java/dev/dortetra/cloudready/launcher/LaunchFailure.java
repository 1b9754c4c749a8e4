/*
 * An unchecked exception, so any launch step can throw it; `main` prints only its message.
 */
package dev.dortetra.cloudready.launcher;

/**
 * A launch that cannot proceed; {@code main} reports its message and exits with 1.
 */
final class LaunchFailure extends RuntimeException {

  private static final long serialVersionUID = 1L;

  LaunchFailure(String message) {
    super(message);
  }
}
