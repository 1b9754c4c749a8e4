/*
 * Implements SessionPolicy with no memory of callers: resolve never finds a session, create asks
 * the SessionManager for a fresh one on each call, and onResponse adds nothing to the response.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Optional;

/** Session policy without ownership: no existing session is resolved and every request gets a new one. */
public final class AnonymousPolicy implements SessionPolicy {

    private final SessionManager sessionManager;

    public AnonymousPolicy(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Optional<Session> resolve(SessionRequest req) {
        return Optional.empty();
    }

    @Override
    public CreateResult create(SessionRequest req) {
        // An empty Optional from createSession is reported as AtCapacity rather than as an error.
        return sessionManager.createSession()
                .<CreateResult>map(CreateResult.Created::new)
                .orElseGet(CreateResult.AtCapacity::new);
    }

    @Override
    public void onResponse(SessionRequest req, SessionResponse resp, Session session) {
        // no cookies or tokens in anonymous mode
    }
}
