/*
 * Wraps a GatewayRequest as a SessionRequest, forwarding each method to the same-named gateway
 * method with no change.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayRequest;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Adapts an inbound {@link GatewayRequest} to the SPI's {@link SessionRequest} by delegating
 * every call to the gateway request.
 */
final class GatewaySessionRequest implements SessionRequest {

    private final GatewayRequest request;

    private GatewaySessionRequest(GatewayRequest request) {
        this.request = request;
    }

    static SessionRequest of(GatewayRequest request) {
        // A request that already implements SessionRequest is returned as is, so it is never
        // wrapped twice.
        return request instanceof SessionRequest already ? already : new GatewaySessionRequest(request);
    }

    @Override
    public Optional<String> header(String name) {
        return request.header(name);
    }

    @Override
    public Optional<String> cookie(String name) {
        return request.cookie(name);
    }

    @Override
    public Optional<String> principal() {
        return request.principal();
    }

    @Override
    public InetAddress remoteAddress() {
        return request.remoteAddress();
    }

    @Override
    public String path() {
        return request.path();
    }

    @Override
    public String queryParam(String name) {
        return request.queryParam(name);
    }

    @Override
    public String method() {
        return request.method();
    }
}
