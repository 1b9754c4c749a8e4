/*
 * Response value whose header and cookie lists cannot change after construction; the body array is
 * kept as given.
 */
package dev.dortetra.cloudready.gateway;

import java.util.List;

/** What the gateway hands back for one request: status, headers, cookies and body. */
public record GatewayResponse(
        int status, List<Header> headers, List<Cookie> cookies, byte[] body) {

    public record Header(String name, String value) {}

    /** A cookie the transport emits as {@code Set-Cookie}. */
    public record Cookie(
            String name,
            String value,
            String path,
            boolean httpOnly,
            boolean secure,
            String sameSite,
            long maxAgeSeconds) {}

    public GatewayResponse {
        // A null list becomes empty, and List.copyOf rejects null elements, so a null header or
        // cookie entry throws NullPointerException.
        headers = headers == null ? List.of() : List.copyOf(headers);
        cookies = cookies == null ? List.of() : List.copyOf(cookies);
    }

    public boolean hasBody() {
        // A null body and a zero-length body both count as no body.
        return body != null && body.length > 0;
    }
}
