package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.CommBridge;
import dev.dortetra.cloudready.gateway.CommSink;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

final class CommProxy implements CommBridge {

	private static final Logger LOG = Logger.getLogger(CommProxy.class.getName());

	private final CloudReadyHttpBridge gateway;
	private final String sessionId;

	private volatile CommSink browser;
	private volatile org.eclipse.jetty.websocket.api.Session backend;
	/**
	 * True only between a successful dial and the first onClose, so commConnectionClosed is
	 * reported once and only after commConnectionOpened.
	 */
	private volatile boolean attached;

	CommProxy(CloudReadyHttpBridge gateway, String sessionId) {
		this.gateway = gateway;
		this.sessionId = sessionId;
	}

	@Override
	public void onOpen(CommSink browserSink) {
		// Stored first so that closeBrowser can reach the browser on the early-return paths below.
		browser = browserSink;
		Optional<Session> sessionOpt =
				gateway.sessionManager().getSession(sessionId);
		if (sessionOpt.isEmpty()) {
			// 1011 is the WebSocket close code for an unexpected server-side condition; it is used
			// for every failure to attach.
			closeBrowser(1011, "Unknown session: " + sessionId);
			return;
		}
		Session session = sessionOpt.get();
		SessionUi ui = session.ui();
		if (ui == null) {
			closeBrowser(1011, "Session UI not available");
			return;
		}
		int commPort = ui.commPort();
		// A port of 0 or less means the session's comm server is not listening yet.
		if (commPort <= 0) {
			closeBrowser(1011, "Session comm not ready");
			return;
		}
		try {
			URI uri = URI.create("ws://127.0.0.1:" + commPort);
			// get() blocks this open callback until the handshake completes or fails; a failure
			// lands in the catch and closes the browser.
			backend = gateway.commClient().connect(new BackendSocket(), uri).get();
			attached = true;
			gateway.commConnectionOpened(sessionId);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Failed to dial session comm WS for " + sessionId, e);
			closeBrowser(1011, "Comm backend unavailable");
		}
	}

	@Override
	public void onText(String text, boolean last) {
		// The volatile field is read once so the null check, the open check and the send all use
		// the same socket.
		org.eclipse.jetty.websocket.api.Session b = backend;
		if (b != null && b.isOpen()) {
			// Fragments are forwarded with the browser's last flag, so message boundaries survive
			// the relay.
			b.sendPartialText(text, last, Callback.NOOP);
		}
	}

	@Override
	public void onBinary(ByteBuffer payload, boolean last, Runnable done) {
		org.eclipse.jetty.websocket.api.Session b = backend;
		if (b != null && b.isOpen()) {
			// done runs on success, on failure and when there is no open backend, so the browser
			// side is always released.
			b.sendPartialBinary(payload, last, Callback.from(done, failure -> done.run()));
		} else {
			done.run();
		}
	}

	@Override
	public void onClose(int code, String reason) {
		closeQuietly(backend, code, reason);
		// Clearing attached before notifying makes a second onClose a no-op for the gateway.
		if (attached) {
			attached = false;
			gateway.commConnectionClosed(sessionId);
		}
	}

	/** Backend-side socket that relays the session's comm traffic to the browser. */
	@WebSocket
	public final class BackendSocket {

		@OnWebSocketMessage
		public void onMessage(String message) {
			CommSink br = browser;
			if (br != null && br.isOpen()) {
				br.sendText(message);
			}
		}

		@OnWebSocketMessage
		public void onBinary(ByteBuffer payload, Callback callback) {
			CommSink br = browser;
			if (br != null && br.isOpen()) {
				// The backend frame is acknowledged once the browser send completes. Frames
				// dropped because the browser is gone are acknowledged at once below.
				br.sendBinary(payload, callback::succeed);
			} else {
				callback.succeed();
			}
		}

		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			// A backend close passes its own status code and reason on to the browser.
			closeBrowser(statusCode, reason);
		}
	}

	private void closeBrowser(int code, String reason) {
		CommSink br = browser;
		if (br != null) {
			br.close(code, truncateReason(reason));
		}
	}

	private static void closeQuietly(org.eclipse.jetty.websocket.api.Session s, int code, String reason) {
		if (s == null) {
			return;
		}
		try {
			if (s.isOpen()) {
				s.close(code, truncateReason(reason), Callback.NOOP);
			}
		} catch (Exception e) {
			LOG.log(Level.FINE, "Closing a comm socket that is already gone", e);
		}
	}

	static String truncateReason(String reason) {
		if (reason == null) {
			return null;
		}
		// A 150-character reason keeps its first 120 characters; shorter reasons and null pass
		// through.
		return reason.length() > 120 ? reason.substring(0, 120) : reason;
	}

}
