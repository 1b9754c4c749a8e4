package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayRequest;
import dev.dortetra.cloudready.gateway.GatewayResponse;

import java.util.function.Supplier;

/**
 * A hook that answers URL routes under a {@link Session}. It is called with the
 * session explicitly, and falls back to the given continuation for anything it
 * does not handle.
 */
@FunctionalInterface
public interface SessionRoutes {

    /**
     * @param request      the original request
     * @param session      the session owning this route
     * @param path         the path within the session
     * @param continuation the responder for everything not handled here
     * @return the response for a path this owner handles, else the
     *         {@code continuation} response
     */
    GatewayResponse handle(GatewayRequest request, Session session, String path,
            Supplier<GatewayResponse> continuation);
}
