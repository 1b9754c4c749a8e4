package dev.dortetra.cloudready.gateway;

/** The outcome of upgrading a request to a "comm" channel, carried as a value. */
public sealed interface CommUpgrade {

    /** Not a comm channel; the request is handled like any other. */
    record NotComm() implements CommUpgrade {}

    /** A comm channel that is refused, with the HTTP status to answer the upgrade with. */
    record Refused(int status) implements CommUpgrade {}

    /** An accepted channel and the bridge driving it. */
    record Accepted(CommBridge bridge) implements CommUpgrade {}
}
