package dev.dortetra.cloudready.gateway;

import java.nio.ByteBuffer;

/** Receives the events of an accepted communication channel and answers through a {@link CommSink}. */
public interface CommBridge {

    /** Called once the channel is open, with the channel's outbound side. */
    void onOpen(CommSink sink);

    /** A text frame; {@code last} marks the final fragment of a message. */
    void onText(String data, boolean last);

    /** A binary frame fragment; {@code recycle} hands the buffer back once it has been consumed. */
    void onBinary(ByteBuffer fragment, boolean last, Runnable recycle);

    /** The channel closed with {@code code} and {@code reason}. */
    void onClose(int code, String reason);
}
