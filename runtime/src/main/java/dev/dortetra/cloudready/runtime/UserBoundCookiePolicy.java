/*
 * Binds cookie sessions to the user named by a configured request header. The header name is
 * validated at construction, its value becomes the request's Identity, and when the header is
 * absent the refusal reason names that header.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Optional;

/**
 * Cookie policy whose binding is tied to the user named in a configured
 * request header.
 */
final class UserBoundCookiePolicy extends IdentityBoundCookiePolicy {

    private final String userHeader;

    UserBoundCookiePolicy(SessionManager sessionManager, BrowserStateRegistry registry,
            String userHeader, boolean secureCookies) {
        super(sessionManager, registry, secureCookies);
        this.userHeader = UserHeaderName.validated(userHeader);
    }

    /** The identity carried by the user header, if present. */
    @Override protected Optional<Identity> identify(SessionRequest req) {
        return req.header(userHeader).map(Identity::of);
    }

    @Override protected String unauthenticatedReason() {
        return "no " + userHeader + " identity present";
    }

}
