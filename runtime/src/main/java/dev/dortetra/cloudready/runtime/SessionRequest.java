/*
 * Exposes request headers, cookies, caller identity, peer address, path, query parameters and
 * method behind one interface, without naming a server type.
 */
package dev.dortetra.cloudready.runtime;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Minimal, server-agnostic request view handed to a {@link SessionPolicy}, so
 * the policy never touches a concrete server's request type.
 */
public interface SessionRequest {
    Optional<String> header(String name);

    Optional<String> cookie(String name);

    /**
     * The authenticated identity of the caller, or empty (the default).
     */
    default Optional<String> principal() {
        // Defaults to empty.
        return Optional.empty();
    }

    /**
     * The requesting peer's address.
     */
    InetAddress remoteAddress();

    /** The request path. */
    String path();

    /** The value of a query parameter. */
    String queryParam(String name);

    /**
     * The HTTP method; defaults to GET.
     */
    default String method() {
        // Always returns "GET" unless an implementation overrides it.
        return "GET";
    }
}
