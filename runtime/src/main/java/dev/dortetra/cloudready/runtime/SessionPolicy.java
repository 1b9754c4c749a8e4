/*
 * Defines a pluggable policy with three required operations: resolving a request to a session,
 * creating one, and a hook run before each response. Every other method has a default: no
 * per-session restriction, no routes of its own, no challenge, and management allowed.
 * resolveOrCreate chains resolve and create.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Optional;
import java.util.Set;

/**
 * Host-implemented authentication/session policy: decides which session a
 * request binds to, creates sessions, and may own extra routes and challenges.
 */
public interface SessionPolicy {
    String AUTH_NAMESPACE = "/auth/";

    /**
     * Resolve the session a request should bind to, or empty if it should
     * proceed session-less.
     */
    Optional<Session> resolve(SessionRequest req);

    /** Create the session for a request. */
    CreateResult create(SessionRequest req);

    /**
     Invoked before each response is written, e.g. to emit a session cookie
     for the given session.
    */
    void onResponse(SessionRequest req, SessionResponse response, Session session);

    /**
     * The set of session ids this request may access, or {@link Optional#empty()}
     * to apply no per-session restriction (the default).
     */
    default Optional<Set<String>> ownedSessionIds(SessionRequest req) {
        // An empty Optional is a different value from a present empty set; this default returns
        // the former.
        return Optional.empty();
    }

    /** Reattach to the resolved session if it is reattachable, otherwise {@link #create}. */
    default CreateResult resolveOrCreate(SessionRequest req) {
        // There are three outcomes: nothing resolved leads to create; a resolved session that is
        // not reattachable also leads to create; a reattachable one is wrapped as Reattached. The
        // cast widens Reattached to CreateResult so orElseGet can accept create's result.
        return resolve(req)
                .filter(Session::isReattachable)
                .map(CreateResult.Reattached::new)
                .map(CreateResult.class::cast)
                .orElseGet(() -> create(req));
    }

    /**
     * Routes this policy handles itself. Return {@link Optional#empty()} to not
     * handle the path (the default).
     */
    default Optional<HttpAction> route(SessionRequest req) {
        return Optional.empty();
    }

    /**
     * The action to answer with for a request this policy could not authorize.
     * Return empty for no challenge (the default).
     */
    default Optional<HttpAction> challenge(SessionRequest req) {
        return Optional.empty();
    }

    /**
     * Whether a request may use runtime-management routes under this policy.
     * The default allows it.
     */
    default boolean managementAuthorized(SessionRequest req) {
        // Because this defaults to true, a policy that does not override it never denies
        // management routes.
        return true;
    }
}
