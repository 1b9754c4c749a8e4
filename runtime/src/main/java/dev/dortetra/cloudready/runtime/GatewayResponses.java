/*
 * Static factories build GatewayResponse values with UTF-8 bodies and fixed headers, and
 * converters map an HttpAction and cookie attributes into the gateway model and back. CookieJar
 * collects cookies set through SessionResponse so that withCookies can merge them into a
 * translated response.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builders and cookie conversion for the transport-neutral inbound response model. */
final class GatewayResponses {

    private GatewayResponses() { }

    /**
     * Unlike html and json, plain text carries no Cache-Control header; a null body throws
     * NullPointerException in getBytes here and in noStore.
     */
    static GatewayResponse text(int status, String body) {
        return new GatewayResponse(status,
            List.of(new GatewayResponse.Header("Content-Type", "text/plain; charset=utf-8")),
            List.of(), body.getBytes(StandardCharsets.UTF_8));
    }

    static GatewayResponse html(int status, String body) {
        return noStore(status, "text/html; charset=utf-8", body);
    }

    static GatewayResponse json(int status, String body) {
        return noStore(status, "application/json; charset=utf-8", body);
    }

    private static GatewayResponse noStore(int status, String contentType, String body) {
        return new GatewayResponse(status,
            List.of(new GatewayResponse.Header("Content-Type", contentType),
                new GatewayResponse.Header("Cache-Control", "no-store")),
            List.of(), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 303 See Other, with no body.
     */
    static GatewayResponse redirect(String location) {
        return new GatewayResponse(303,
            List.of(new GatewayResponse.Header("Location", location),
                new GatewayResponse.Header("Cache-Control", "no-store")),
            List.of(), null);
    }

    /**
     * Translate a {@link HttpAction} into a transport-neutral {@link GatewayResponse}. When the
     * action has a content type, it replaces any {@code Content-Type} among the action's headers.
     */
    static GatewayResponse of(HttpAction action) {
        List<GatewayResponse.Header> headers = new ArrayList<>();
        // When the action has a content type, every header named content-type in any letter case
        // is dropped; headers {"content-type": "text/plain"} with contentType "text/html" yield a
        // single Content-Type: text/html.
        action.headers().forEach((name, value) -> {
            if (action.contentType() != null && "content-type".equalsIgnoreCase(name)) {
                return;
            }
            headers.add(new GatewayResponse.Header(name, value));
        });
        if (action.contentType() != null) {
            headers.add(new GatewayResponse.Header("Content-Type", action.contentType()));
        }
        List<GatewayResponse.Cookie> cookies = new ArrayList<>();
        for (HttpAction.SetCookie c : action.cookies()) {
            cookies.add(cookie(c.name(), c.value(), c.attrs()));
        }
        return new GatewayResponse(action.status(), headers, cookies, action.body());
    }

    /**
     * Layer extra cookies, such as those collected by a {@link CookieJar}, onto a translated
     * response.
     */
    static GatewayResponse withCookies(GatewayResponse response, List<GatewayResponse.Cookie> extra) {
        // Returns the same instance when there is nothing to add.
        if (extra.isEmpty()) {
            return response;
        }
        // Copied into a new list, so the original response's cookie list is not modified.
        List<GatewayResponse.Cookie> cookies = new ArrayList<>(response.cookies());
        cookies.addAll(extra);
        return new GatewayResponse(response.status(), response.headers(), cookies, response.body());
    }

    static GatewayResponse.Cookie cookie(String name, String value, CookieAttrs attrs) {
        // The switch covers all three SameSite constants and maps each to the capitalised form.
        String sameSite = switch (attrs.sameSite()) {
            case STRICT -> "Strict";
            case LAX -> "Lax";
            case NONE -> "None";
        };
        return new GatewayResponse.Cookie(name, value, attrs.path(),
            attrs.httpOnly(), attrs.secure(), sameSite, attrs.maxAgeSeconds());
    }

    /**
     * Inverse of cookie: "lax" upper-cases to LAX; a value matching no constant throws
     * IllegalArgumentException, and a null one throws NullPointerException.
     */
    static CookieAttrs attrs(GatewayResponse.Cookie cookie) {
        return new CookieAttrs(cookie.path(), cookie.httpOnly(), cookie.secure(),
            CookieAttrs.SameSite.valueOf(cookie.sameSite().toUpperCase(Locale.ROOT)),
            cookie.maxAgeSeconds());
    }

    /** Collects {@link SessionResponse#setCookie} calls for a transport that must return them as data. */
    static final class CookieJar implements SessionResponse {

        /**
         * Not synchronized, and cookies() hands out this live list.
         */
        private final List<GatewayResponse.Cookie> cookies = new ArrayList<>();

        @Override
        public void setCookie(String name, String value, CookieAttrs attrs) {
            cookies.add(GatewayResponses.cookie(name, value, attrs));
        }

        List<GatewayResponse.Cookie> cookies() {
            return cookies;
        }
    }
}
