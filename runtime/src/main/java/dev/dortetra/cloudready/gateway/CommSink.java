/*
 * Outbound side of a comm channel that CommBridge.onOpen receives; only binary sends report
 * completion, through a callback, while text sends and close return nothing.
 */
package dev.dortetra.cloudready.gateway;

import java.nio.ByteBuffer;

/** Sends on an accepted comm channel. */
public interface CommSink {

    void sendText(String data);

    /** Sends one binary message; {@code done} is run once the send has completed. */
    void sendBinary(ByteBuffer data, Runnable done);

    /** Closes the channel with a status code and a reason. */
    void close(int statusCode, String reason);

    /** Whether the channel is still open. */
    boolean isOpen();
}
