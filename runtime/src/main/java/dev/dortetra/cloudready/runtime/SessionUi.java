package dev.dortetra.cloudready.runtime;

/**
 * The visible part of a session.
 */
interface SessionUi {

	/** Port of the UI's comm server. */
	int commPort();

	/** Requests a graceful end. */
	void requestEnd();

	/** Releases everything held. */
	void dispose();
}
