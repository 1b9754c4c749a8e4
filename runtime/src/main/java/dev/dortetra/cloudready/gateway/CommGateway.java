package dev.dortetra.cloudready.gateway;

import java.time.Duration;

/** A gateway that can upgrade a request to a "comm" channel. */
@FunctionalInterface
public interface CommGateway {

    /** Upgrades {@code request} to a comm channel, refuses it, or reports that it is not one. */
    CommUpgrade upgradeComm(GatewayRequest request);

    /** Largest message accepted on a comm channel, in bytes (64 MiB). */
    long MAX_MESSAGE_BYTES = 64L << 20;

    /** Idle time after which a comm channel is closed. */
    Duration IDLE_TIMEOUT = Duration.ofHours(1);
}
