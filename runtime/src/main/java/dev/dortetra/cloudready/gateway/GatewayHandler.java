package dev.dortetra.cloudready.gateway;

/** Handles one request handed over by a transport. */
@FunctionalInterface
public interface GatewayHandler {

    /** Resolves one request to its response. */
    GatewayResponse handle(GatewayRequest request);
}
