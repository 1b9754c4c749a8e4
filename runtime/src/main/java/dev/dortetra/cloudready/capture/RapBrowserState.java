/*
 * Holds per-Browser script state, created lazily and kept in the widget's data so each browser has
 * its own instance; setting turns a reflective write of executeScript into a real Browser.execute
 * call.
 */
package dev.dortetra.cloudready.capture;

import org.eclipse.swt.browser.Browser;

/**
 * State kept for one {@link org.eclipse.swt.browser.Browser}, stored in the
 * browser's data under {@link #KEY}.
 */
final class RapBrowserState {

	/**
	 * Data key that each browser's state is stored under.
	 */
	private static final String KEY = "dev.dortetra.evolve.compat.browserState";

	String executeScript;
	/** The result of the last {@code Browser.execute} call. */
	Boolean executeResult;
	boolean executePending;
	Object evaluateResult;

	static RapBrowserState of(Browser browser) {
		Object state = browser.getData(KEY);
		// Any other object found under the key is replaced by a new state.
		if (state instanceof RapBrowserState known) {
			return known;
		}
		RapBrowserState created = new RapBrowserState();
		browser.setData(KEY, created);
		return created;
	}

	/**
	 * The value to store for the named field. A write to {@code executeScript}
	 * runs the script on the browser instead, and {@code null} is stored.
	 */
	Object setting(String name, Object value, Browser browser) {
		// Non-String values, including null, fall through and are stored as given.
		if (name.equals("executeScript") && value instanceof String script) {
			executeResult = browser.execute(script);
			executePending = false;
			return null;
		}
		return value;
	}
}
