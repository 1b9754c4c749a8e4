/*
 * Connects capture to session state when Capture.startFromProperty returns an archive; otherwise
 * it returns null without registering anything. The two registered sources read
 * SessionContext.current() each time they are called, not once at install, and give null when no
 * session is current.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.capture.Capture;

import java.nio.file.Path;

/**
 * Starts capture for this process when it was requested, and does nothing otherwise. When started,
 * it wires the current session's id and application URL into the capture and records the build
 * versions.
 */
final class CaptureWiring {

    private CaptureWiring() {}

    /**
     * @return the capture archive, or {@code null} when capture is off.
     */
    static Path install() {
        Path archive = Capture.startFromProperty();
        if (archive != null) {
            Capture.sessionIdSource(() -> {
                Session session = SessionContext.current();
                return session == null ? null : session.sessionId();
            });
            Capture.applicationUrlSource(() -> {
                Session session = SessionContext.current();
                if (session == null) {
                    return null;
                }
                StartRequest start = session.startRequest();
                // The scheme and host from the start request take precedence; without a host, the
                // session's own application URL is used.
                return start.host() == null
                        ? session.getApplicationUrl()
                        : start.scheme() + "://" + start.host();
            });
            BuildVersions.get().forEach((component, version) -> {
                // Only two keys are renamed for capture; every other component keeps its map key
                // as its label.
                String label =
                        switch (component) {
                            case "runtime" -> "cloud ready";
                            case "swt" -> "swt implemented";
                            default -> component;
                        };
                Capture.version(label, version);
            });
        }
        return archive;
    }
}
