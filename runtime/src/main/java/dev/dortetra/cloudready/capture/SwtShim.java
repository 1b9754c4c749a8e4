/*
 * Static replacements for SWT calls, each taking a site string that names the caller. When
 * Capture.isOn() is false each one just makes the original call; setData always makes it first.
 * When capture is on, a LinkedHashMap of fields is filled inside Capture.guarded and handed to
 * Capture.record or recordOnce under "platform", "browser", "rap" or "css". Browser.setUrl and
 * setText store the page they load in the browser's data under CONTENT_KEY. A later execute or
 * evaluate on the same browser reads it back to report the page, and its origin against the
 * application's. Failures from the real call are recorded and then rethrown as the same object.
 */
package dev.dortetra.cloudready.capture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Widget;

/**
 * Replacements for SWT call sites. Each records what the call did when capture is on,
 * and otherwise behaves as the call it replaces.
 */
public final class SwtShim {

	/** System property that overrides the platform getPlatform reports. */
	public static final String PLATFORM_PROPERTY = "dev.dortetra.evolve.app.platform";

	private SwtShim() {}

	/** The configured platform, or null to leave SWT's own answer untouched. */
	static String configuredPlatform() {
		String value = System.getProperty(PLATFORM_PROPERTY);
		// A blank or whitespace-only value counts as unset; a set value is stripped, so " web "
		// becomes "web".
		return value == null || value.isBlank() ? null : value.strip();
	}

	/**
	 * Replacement for a site reading SWT.getPlatform(): the configured platform if set,
	 * else SWT's; the client's own answer stays in the record either way.
	 */
	public static String getPlatform(String site) {
		// SWT is asked even when the property overrides it, so the record can show both the
		// returned and the client answer.
		String client = SWT.getPlatform();
		String configured = configuredPlatform();
		String answer = configured != null ? configured : client;
		if (Capture.isOn()) {
			Capture.recordOnce("platform", site,
				() -> {
					Map<String, Object> fields = new LinkedHashMap<>();
					fields.put("caller", site);
					fields.put("returned", answer);
					fields.put("client", client);
					return fields;
				},
				"SWT.getPlatform() = " + answer + " (client " + client + ")  <- " + site);
		}
		return answer;
	}

	/** Browser.setText(html), captured. */
	public static boolean setText(Browser browser, String html, String site) {
		return content(browser, "setText", html, site, () -> browser.setText(html));
	}

	/** Browser.setText(html, trusted), captured. */
	public static boolean setText(Browser browser, String html, boolean trusted, String site) {
		return content(browser, "setText", html, site, () -> browser.setText(html, trusted));
	}

	/** Browser.setUrl(url), captured — the page's origin is computed from the URL the app chose. */
	public static boolean setUrl(Browser browser, String url, String site) {
		return content(browser, "setUrl", url, site, () -> browser.setUrl(url));
	}

	/** Browser.setUrl(url, postData, headers), captured. */
	public static boolean setUrl(Browser browser, String url, String postData, String[] headers, String site) {
		return content(browser, "setUrl", url, site, () -> browser.setUrl(url, postData, headers));
	}

	/** Browser.execute(script). The page the script runs against is the latest setUrl/setText
	    on that browser; a failure whose message mentions cross-origin is recorded as such,
	    and every failure is rethrown unchanged. */
	public static boolean execute(Browser browser, String script, String site) {
		// With capture off the call goes straight through and nothing is written into the
		// browser's data.
		if (!Capture.isOn()) return browser.execute(script);
		Map<String, Object> fields = scriptCall(browser, "execute", script, site);
		try {
			boolean result = browser.execute(script);
			// The result is recorded only after the call returns; a summary line is given only
			// when execute returned false.
			Capture.guarded(() -> {
				fields.put("result", result);
				Capture.record("browser", fields,
					result ? null : "Browser.execute returned false" + page(fields) + "  <- " + site);
			});
			return result;
		} catch (RuntimeException | Error e) {
			scriptFailed(fields, "execute", e, site);
			// The failure is recorded first and then rethrown as the same object.
			throw e;
		}
	}

	/** Browser.evaluate(script), captured the same way; thrown failures pass through unchanged. */
	public static Object evaluate(Browser browser, String script, String site) {
		return evaluated(browser, script, site, () -> browser.evaluate(script));
	}

	/** Browser.evaluate(script, trusted). */
	public static Object evaluate(Browser browser, String script, boolean trusted, String site) {
		return evaluated(browser, script, site, () -> browser.evaluate(script, trusted));
	}

	private interface BooleanCall {
		boolean run();
	}

	private interface ObjectCall {
		Object run();
	}

	/**
	 * Widget.setData, passed through unchanged; a key under RAP's org.eclipse.rap.rwt.
	 * prefix is recorded once per key and call site.
	 */
	public static void setData(Widget widget, String key, Object value, String site) {
		// The real setData runs before any capture check, so the widget's data never depends on
		// capture being on.
		widget.setData(key, value);
		if (key != null && key.startsWith("org.eclipse.rap.rwt.") && Capture.isOn()) {
			String target = widget.getClass().getName();
			// The record key joins the RAP key and the site, so each key and site pair is recorded
			// once.
			Capture.recordOnce("rap", "data " + key + " " + site,
				() -> {
					Map<String, Object> fields = call("Widget.setData", site);
					fields.put("key", key);
					fields.put("widget", target);
					// The value is stringified before truncation, so a null value is recorded as
					// "null".
					fields.put("value", Capture.truncate(String.valueOf(value)));
					return fields;
				},
				"setData(" + key + ") on " + target + "  <- " + site);
		}
	}

	/** A BrowserFunction was created: records its name, class and browser. */
	public static void functionRegistered(BrowserFunction function, String site) {
		if (!Capture.isOn()) return;
		Capture.guarded(() -> {
			Map<String, Object> fields = call("BrowserFunction", site);
			fields.put("name", function.getName());
			fields.put("class", function.getClass().getName());
			// Browsers are identified by their identity hash in hex, the same id used by content
			// and script records, so records for one browser can be matched up.
			fields.put("browser", id(function.getBrowser()));
			Capture.record("browser", fields,
				"BrowserFunction " + function.getName() + "  <- " + site);
		});
	}

	/** Records a call into a BrowserFunction with its arguments. */
	public static void functionCalled(Object function, Object[] arguments, String site) {
		// Only BrowserFunction instances are recorded; any other object is ignored.
		if (!Capture.isOn() || !(function instanceof BrowserFunction called)) return;
		Capture.guarded(() -> {
			Map<String, Object> fields = call("function", site);
			fields.put("name", called.getName());
			// Each argument goes through Capture.value; a null array gives an empty list.
			fields.put("arguments", values(arguments));
			Capture.record("browser", fields);
		});
	}

	/** Records a BrowserFunction's return value. */
	public static void functionReturned(Object function, Object result, String site) {
		if (!Capture.isOn() || !(function instanceof BrowserFunction)) return;
		Capture.guarded(() -> {
			Map<String, Object> fields = call("function-returned", site);
			fields.put("result", Capture.value(result));
			Capture.record("browser", fields);
		});
	}

	/** Records a failure thrown by a BrowserFunction. */
	public static void functionThrew(Object function, Throwable failure, String site) {
		if (!Capture.isOn() || !(function instanceof BrowserFunction)) return;
		Capture.guarded(() -> {
			Map<String, Object> fields = call("function-threw", site);
			fields.put("error", Capture.describe(failure));
			Capture.record("browser", fields,
				"BrowserFunction threw " + Capture.oneLine(failure) + "  <- " + site);
		});
	}

	/**
	 * Called when a CSS handler styles an element; recorded once per handler, property
	 * and element class.
	 */
	public static void cssHandlerApplied(Object element, String property, Object value, String site) {
		if (!Capture.isOn()) return;
		// A null element is recorded under the name "null" and still forms a key.
		String target = element == null ? "null" : element.getClass().getName();
		Capture.recordOnce("css", site + " " + property + " " + target,
			() -> {
				Map<String, Object> fields = new LinkedHashMap<>();
				fields.put("handler", site);
				fields.put("property", property);
				fields.put("element", target);
				fields.put("value", Capture.truncate(String.valueOf(value)));
				return fields;
			},
			property + " on " + target + "  by " + site);
	}

	// -- shared machinery ------------------------------------------------------------------

	private static boolean content(Browser browser, String api, String text, String site, BooleanCall call) {
		if (!Capture.isOn()) return call.run();
		// Both setUrl overloads pass "setUrl"; any other api name is handled as HTML text.
		boolean url = api.equals("setUrl");
		// The fields and the CONTENT_KEY entry are set before the real call, so the page is
		// remembered even if the call throws or returns false.
		Map<String, Object> fields = call(api, site);
		Capture.guarded(() -> {
			fields.put("browser", id(browser));
			// A URL goes through Capture.url and also gets its origin compared, while HTML is only
			// truncated.
			fields.put("text", url ? Capture.url(text) : Capture.truncate(text));
			if (url) {
				origins(fields, Capture.origin(text));
			}
			// the page this browser now shows, for script calls that follow before another
			// content call replaces it
			browser.setData(CONTENT_KEY, url ? text : CONTENT_TEXT);
		});
		try {
			boolean result = call.run();
			Capture.guarded(() -> {
				fields.put("result", result);
				Capture.record("browser", fields,
					"Browser." + api + (result ? "" : " returned false") + page(fields) + "  <- " + site);
			});
			return result;
		} catch (RuntimeException | Error e) {
			Capture.guarded(() -> {
				fields.put("error", Capture.describe(e));
				Capture.record("browser", fields,
					"Browser." + api + " threw " + Capture.oneLine(e) + page(fields) + "  <- " + site);
			});
			// The failure is recorded with its description and rethrown unchanged.
			throw e;
		}
	}

	/**
	 * Works like execute, except the returned object is recorded through Capture.value and no
	 * summary line is given on success.
	 */
	private static Object evaluated(Browser browser, String script, String site, ObjectCall call) {
		if (!Capture.isOn()) return call.run();
		Map<String, Object> fields = scriptCall(browser, "evaluate", script, site);
		try {
			Object result = call.run();
			Capture.guarded(() -> {
				fields.put("result", Capture.value(result));
				Capture.record("browser", fields);
			});
			return result;
		} catch (RuntimeException | Error e) {
			scriptFailed(fields, "evaluate", e, site);
			throw e;
		}
	}

	/** The fields a script call carries: the script, the page it runs against, and when
	    that page is a remote one, the two origins that decide whether the call is legal. */
	private static Map<String, Object> scriptCall(Browser browser, String api, String script, String site) {
		Map<String, Object> fields = call(api, site);
		Capture.guarded(() -> {
			fields.put("browser", id(browser));
			fields.put("text", Capture.truncate(script));
			// Three cases: the setText marker gives page "setText"; a string stored by setUrl
			// gives page "setUrl" and that URL; anything else falls back to browser.getUrl() and
			// page "unknown".
			Object content = browser.getData(CONTENT_KEY);
			if (CONTENT_TEXT.equals(content)) {
				fields.put("page", "setText");
			} else {
				String url = content instanceof String s ? s : browser.getUrl();
				fields.put("page", content instanceof String ? "setUrl" : "unknown");
				fields.put("pageUrl", Capture.url(url));
				origins(fields, Capture.origin(url));
			}
		});
		return fields;
	}

	private static void scriptFailed(Map<String, Object> fields, String api, Throwable failure, String site) {
		Capture.guarded(() -> {
			fields.put("error", Capture.describe(failure));
			// String.valueOf turns a null message into "null", so contains() can be called on any
			// failure.
			String message = String.valueOf(failure.getMessage());
			if (message.contains("cross-origin")) {
				fields.put("crossOrigin", true);
				Matcher blocked = BLOCKED_ORIGIN.matcher(message);
				// For a message containing origin "A", blockedOrigin is recorded as A; only the
				// first match is used.
				if (blocked.find()) fields.put("blockedOrigin", blocked.group(1));
			}
			// crossOrigin may already hold the result of origins(), so the CROSS-ORIGIN prefix
			// appears when either the message mentions it or the two origins differed.
			Capture.record("browser", fields,
				"Browser." + api + " threw "
					+ (Boolean.TRUE.equals(fields.get("crossOrigin")) ? "CROSS-ORIGIN " : "")
					+ Capture.oneLine(failure) + page(fields) + "  <- " + site);
		});
	}

	/** The quoted origin named in a cross-origin failure message. */
	private static final Pattern BLOCKED_ORIGIN =
		Pattern.compile("origin \"([^\"]+)\"");

	/** Records the page and app origins, and whether they differ when both are known. */
	private static void origins(Map<String, Object> fields, String pageOrigin) {
		// The application origin is worked out again on each call from Capture.applicationUrl().
		String appOrigin = Capture.origin(Capture.applicationUrl());
		fields.put("pageOrigin", pageOrigin);
		fields.put("appOrigin", appOrigin);
		// crossOrigin is set only when both origins are known; otherwise the key is left absent.
		if (pageOrigin != null && appOrigin != null) {
			fields.put("crossOrigin", !pageOrigin.equals(appOrigin));
		}
	}

	/**
	 * A setText page prints as "[page: setText]"; otherwise the page origin is shown, with the app
	 * origin when known, and nothing at all when the page origin is unknown.
	 */
	private static String page(Map<String, Object> fields) {
		Object origin = fields.get("pageOrigin");
		if ("setText".equals(fields.get("page"))) return "  [page: setText]";
		if (origin == null) return "";
		return "  [page: " + origin
			+ (fields.get("appOrigin") == null ? "" : ", app: " + fields.get("appOrigin"))
			+ "]";
	}

	/** The page most recently set on a browser, so a later script call can be judged
	    against it; the value is a URL string or a marker. */
	private static final String CONTENT_KEY = "dev.dortetra.evolve.capture.content";
	/**
	 * The leading NUL character means no URL passed to setUrl can compare equal to this marker, so
	 * scriptCall can tell a setText page from a URL.
	 */
	private static final String CONTENT_TEXT = "\0setText";

	private static String id(Browser browser) {
		// Uses System.identityHashCode rather than hashCode, so the id does not depend on any
		// override in Browser.
		return browser == null ? null : Integer.toHexString(System.identityHashCode(browser));
	}

	private static List<Map<String, Object>> values(Object[] arguments) {
		List<Map<String, Object>> values = new ArrayList<>();
		if (arguments != null) {
			for (Object argument : arguments) values.add(Capture.value(argument));
		}
		return values;
	}

	/**
	 * A LinkedHashMap keeps insertion order, so api and caller come first in every record built
	 * from these fields.
	 */
	private static Map<String, Object> call(String api, String site) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("api", api);
		fields.put("caller", site);
		return fields;
	}

}
