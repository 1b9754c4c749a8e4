/*
 * Wraps another SessionPolicy and forwards each gated call only for a trusted request. A request
 * is trusted when its peer address falls in a configured CIDR range and, if a token header is set,
 * that header carries the configured value. Each gated method checks trust first and returns its
 * own refusal value otherwise. onResponse forwards without a check.
 */
package dev.dortetra.cloudready.runtime;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Only serves requests that arrive through a trusted reverse proxy.
 *
 * <p>A request whose peer address isn't in one of the trusted ranges is refused:
 * {@code resolve} yields nothing, {@code create} is {@code Unauthorized},
 * route/challenge are absent, and ownership is empty. {@code onResponse}
 * passes through.
 *
 * <p>When a trust-token header is configured, a request from a trusted address
 * must also present that header carrying the exact secret. With a {@code null}
 * header, IP trust alone suffices.
 */
final class TrustedProxyGuard implements SessionPolicy {

    private final SessionPolicy delegate;
    private final List<CidrRange> trustedProxies;
    private final String trustTokenHeader; // null: IP trust alone, no secret check
    private final String trustTokenValue;

    /**
     * @param trustTokenHeader name of the proxy-injected secret header, or
     *                         {@code null} for IP trust alone
     * @param trustTokenValue  required when {@code trustTokenHeader} is non-null
     */
    TrustedProxyGuard(SessionPolicy delegate, List<CidrRange> trustedProxies,
                      String trustTokenHeader, String trustTokenValue) {
        this.delegate = delegate;
        // List.copyOf snapshots the ranges, so later changes to the caller's list cannot widen
        // trust; it also rejects null elements.
        this.trustedProxies = List.copyOf(trustedProxies);
        this.trustTokenHeader = trustTokenHeader;
        this.trustTokenValue  = trustTokenValue;
    }

    @Override
    public Optional<Session> resolve(SessionRequest req) {
        return trusted(req) ? delegate.resolve(req) : Optional.empty();
    }

    @Override
    public CreateResult create(SessionRequest req) {
        if (!trusted(req)) return new CreateResult.Unauthorized("request did not arrive through a trusted proxy");
        return delegate.create(req);
    }

    @Override
    public void onResponse(SessionRequest req, SessionResponse resp, Session session) {
        delegate.onResponse(req, resp, session);
    }

    @Override
    public Optional<Set<String>> ownedSessionIds(SessionRequest req) {
        if (!trusted(req)) return Optional.of(Set.of()); // fail closed
        return delegate.ownedSessionIds(req);
    }

    @Override
    public Optional<HttpAction> route(SessionRequest req) {
        if (!trusted(req)) return Optional.empty();
        return delegate.route(req);
    }

    @Override
    public Optional<HttpAction> challenge(SessionRequest req) {
        if (!trusted(req)) return Optional.empty();
        return delegate.challenge(req);
    }

    private boolean trusted(SessionRequest req) {
        InetAddress peer = req.remoteAddress();
        // A request with no known peer address is never trusted.
        if (peer == null) return false;
        boolean inRange = false;
        for (CidrRange range : trustedProxies) {
            // The first matching range is enough; with an empty range list no request is trusted.
            if (range.contains(peer)) { inRange = true; break; }
        }
        if (!inRange) return false;
        if (trustTokenHeader != null) {
            String presented = req.header(trustTokenHeader).orElse(null);
            // A missing header yields false before any comparison; the comparison itself is exact
            // and case-sensitive, so "abc" against "ABC" fails.
            return presented != null && constantTimeEquals(presented, trustTokenValue);
        }
        return true;
    }

    /** Constant-time secret comparison — avoids a timing oracle on the trust token. */
    private static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }
}
