/*
 * The fallback exit interception, for a JVM started with -Djava.security.manager=allow and no
 * exit agent: every exit is first checked by the session exit supervisor, which on a session
 * thread ends that session by throwing. Every other permission is granted.
 */
package dev.dortetra.cloudready.runtime;

import java.security.Permission;

/** A {@link SecurityManager} whose only rule is the session exit check. */
@SuppressWarnings("removal")
final class LegacyExitSecurityManager extends SecurityManager {

    private final SessionExitSupervisor supervisor;

    LegacyExitSecurityManager(SessionExitSupervisor supervisor) {
        this.supervisor = supervisor;
    }

    @Override
    public void checkExit(int status) {
        supervisor.checkExit(status);
    }

    @Override
    public void checkPermission(Permission perm) {
        // everything else is allowed
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // everything else is allowed
    }
}
