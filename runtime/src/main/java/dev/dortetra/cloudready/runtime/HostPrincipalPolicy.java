/*
 * Ties sessions to the principal the host authenticated, using the identity-bound cookie policy of
 * the superclass. Every policy method first checks for a non-blank principal: with one, the call
 * goes to the superclass; without one, it goes to the fallback policy, and management access is
 * refused.
 */
package dev.dortetra.cloudready.runtime;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Binds sessions to the principal the host authenticated, so one authenticated principal cannot
 * create, resolve, or enumerate another's sessions.
 *
 * <p>Requests without a principal are handled by the fallback policy.
 */
final class HostPrincipalPolicy extends IdentityBoundCookiePolicy {

    /**
     * Duration handed to the BrowserStateRegistry built in the constructor.
     */
    private static final Duration REGISTRY_TTL = Duration.ofHours(25);

    private final SessionManager sessionManager;
    private final SessionPolicy fallback;

    HostPrincipalPolicy(SessionManager sessionManager, SessionPolicy fallback) {
        super(sessionManager,
            new BrowserStateRegistry(sessionManager, REGISTRY_TTL, Instant::now),
            false);
        this.sessionManager = sessionManager;
        this.fallback = fallback;
    }

    @Override
    protected Optional<Identity> identify(SessionRequest req) {
        // A blank principal such as "  " counts as none, so such requests go to the fallback.
        return req.principal().filter(name -> !name.isBlank()).map(Identity::of);
    }

    @Override
    protected String unauthenticatedReason() {
        return "the host authenticated no user";
    }

    @Override
    public Optional<Session> resolve(SessionRequest req) {
        return hasPrincipal(req) ? super.resolve(req) : fallback.resolve(req);
    }

    @Override
    public CreateResult create(SessionRequest req) {
        return hasPrincipal(req) ? super.create(req) : fallback.create(req);
    }

    @Override
    public void onResponse(SessionRequest req, SessionResponse resp, Session session) {
        if (hasPrincipal(req)) {
            super.onResponse(req, resp, session);
        } else {
            fallback.onResponse(req, resp, session);
        }
    }

    @Override
    public Optional<Set<String>> ownedSessionIds(SessionRequest req) {
        if (hasPrincipal(req)) {
            return super.ownedSessionIds(req);
        }
        // A fallback that scopes the listing wins over the owner-less default below.
        var scoped = fallback.ownedSessionIds(req);
        if (scoped.isPresent()) {
            return scoped;
        }
        // Without a principal and without scoping from the fallback, only sessions that have
        // no owner are listed.
        return Optional.of(sessionManager.allSessions().stream()
            .filter(session -> session.getOwnerSubject() == null)
            .map(Session::sessionId)
            .collect(Collectors.toUnmodifiableSet()));
    }

    @Override
    public boolean managementAuthorized(SessionRequest req) {
        // Only callers with a host principal are authorized for management views.
        return hasPrincipal(req);
    }

    /**
     * Calls identify afresh each time; nothing is cached between calls.
     */
    private boolean hasPrincipal(SessionRequest req) {
        return identify(req).isPresent();
    }
}
