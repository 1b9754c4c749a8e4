/*
 * Read-only view of one parsed request that transports hand to GatewayHandler and CommGateway.
 * Only principal, headers, scheme and body have defaults, so a minimal transport reports no
 * principal, an empty header map, the http scheme and an empty body. header(name) stays abstract
 * and is not derived from headers(), so a transport that overrides only one of them can answer
 * differently through the other.
 */
package dev.dortetra.cloudready.gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The request a transport hands to the gateway, already parsed. */
public interface GatewayRequest {

    String method();

    /** The request path. */
    String path();

    String basePath();

    /** The raw query string. */
    String query();

    /** The first value of one query parameter; {@code null} when it is absent. */
    String queryParam(String name);

    /** The first value of a header, if present. */
    Optional<String> header(String name);

    /** The authenticated principal; empty by default. */
    default Optional<String> principal() {
        return Optional.empty();
    }

    /** The value of a cookie, if the client sent it. */
    Optional<String> cookie(String name);

    /** The request's headers; empty by default. */
    default Map<String, List<String>> headers() {
        return Map.of();
    }

    /** The request scheme; {@code http} by default. */
    default String scheme() {
        return "http";
    }

    /** The client's address. */
    InetAddress remoteAddress();

    /** The request payload; empty by default. */
    default byte[] body() throws IOException {
        return new byte[0];
    }
}
