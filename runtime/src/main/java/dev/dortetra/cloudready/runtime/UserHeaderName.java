/*
 * Checks a configured user header name once, at policy construction. It rejects blank names and
 * names a browser client sets itself, and returns the trimmed name that later header lookups use.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Locale;

/**
 * Validates the {@code userHeader} name used by identity-header policies.
 *
 * <p>Header names a client can set itself ({@code Authorization} and the
 * {@code Cookie} namespace) are rejected, as is a bare {@code X-} prefix.
 * Names are compared case-insensitively; the {@code cookie} prefix match also
 * covers {@code Cookies}, {@code Cookie2}, etc.
 */
final class UserHeaderName {

    private UserHeaderName() {}

    /**
     * Returns {@code name} trimmed, with its case kept, when it is not a known
     * spoofable client header; otherwise fails fast.
     *
     * @throws IllegalArgumentException if {@code name} is blank, names the
     *         client credential ({@code Authorization}) or the cookie store
     *         ({@code Cookie} and its variants), or is a bare {@code X-}
     */
    static String validated(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("userHeader must be a non-blank header name");
        }
        String n = name.trim();
        // Locale.ROOT keeps lowercasing independent of the host's default locale, so the checks
        // below behave the same everywhere.
        String lower = n.toLowerCase(Locale.ROOT);

        if (lower.equals("authorization")) {
            throw new IllegalArgumentException("userHeader '" + n + "' is the client "
                    + "credential header and is spoofable; use a server-injected name "
                    + "such as X-Forwarded-User");
        }
        // A prefix match refuses "Cookie", "cookie2" and "Cookies", and also any other name that
        // begins with those six letters, such as "CookieUser".
        if (lower.startsWith("cookie")) {
            throw new IllegalArgumentException("userHeader '" + n + "' is in the "
                    + "client-set Cookie namespace and is spoofable; use a server-injected "
                    + "name such as X-Forwarded-User");
        }
        // Only the exact name "X-" in any case is refused; "X-Forwarded-User" passes and comes
        // back in the case it was given.
        if (lower.equals("x-")) {
            throw new IllegalArgumentException("userHeader '" + n + "' is a bare X- "
                    + "prefix, not a real header name");
        }
        return n;
    }
}
