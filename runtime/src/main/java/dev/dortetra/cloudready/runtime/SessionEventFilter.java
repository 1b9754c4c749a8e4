/*
 * Static checks that decide whether a lifecycle event reaches a handler. They test the topic
 * patterns first, then the handler's OSGi filter, then its session id, and stop at the first
 * failing test.
 */
package dev.dortetra.cloudready.runtime;

import org.osgi.framework.Filter;
import org.osgi.service.event.Event;

/**
 * Delivery rules for cloudready session-lifecycle events, kept free of any registry.
 *
 * <p>An event is delivered to a handler only when <b>all</b> of the following hold:
 * <ol>
 *   <li>its topic matches one of the handler's topic patterns — an exact
 *       topic, the wildcard {@code *}, or a {@code prefix/*} prefix match; and</li>
 *   <li>it matches the handler's {@link Filter}, when one is set; and</li>
 *   <li>if the handler is bound to a session id, the event's sender session id equals it.</li>
 * </ol>
 */
public final class SessionEventFilter {

    private SessionEventFilter() {}

    /**
     * Decides whether {@code event} should be delivered to a handler.
     *
     * @param handlerTopics the topic patterns the handler subscribed to (exact, {@code *},
     *        or {@code prefix/*}); a {@code null} array never matches
     * @param handlerFilter the handler's filter, or {@code null} for none
     * @param handlerSessionId if non-null, the handler only wants events from this session
     * @param event the event to test
     * @param senderSessionId the session id of the session that sent this event
     */
    public static boolean shouldDeliver(String[] handlerTopics, Filter handlerFilter,
                                        String handlerSessionId, Event event,
                                        String senderSessionId) {
        if (handlerTopics == null || !topicMatches(handlerTopics, event.getTopic())) return false;
        // event.matches tests the filter against the event's properties; this test is skipped when
        // no filter is set.
        if (handlerFilter != null && !event.matches(handlerFilter)) return false;
        // If registered for a specific session, only that session's events are delivered.
        return handlerSessionId == null || handlerSessionId.equals(senderSessionId);
    }

    /**
     * True when {@code eventTopic} matches any of the given handler patterns: the wildcard
     * {@code *}, an exact topic match, or a {@code prefix/*} pattern whose prefix (including
     * the trailing slash) starts the topic.
     */
    public static boolean topicMatches(String[] handlerTopics, String eventTopic) {
        for (String t : handlerTopics) {
            if (t.equals("*") || t.equals(eventTopic)) return true;
            if (t.endsWith("/*") && eventTopic != null
                    && eventTopic.startsWith(t.substring(0, t.length() - 1))) return true;
        }
        return false;
    }
}
