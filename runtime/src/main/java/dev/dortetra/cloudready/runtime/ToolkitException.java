/*
 * Unchecked exception that pairs a message with the exit code the process should use when a
 * toolkit cannot be installed.
 */
package dev.dortetra.cloudready.runtime;

/** A toolkit cannot be installed; carries the process exit code to use. */
final class ToolkitException extends RuntimeException {

    private final int exitCode;

    ToolkitException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    int exitCode() {
        return exitCode;
    }
}
