/*
 * A three-way verdict the analyzers give a piece of state, with REVIEW kept separate from ISOLATE
 * so a flag can choose how doubt is reported.
 */
package dev.dortetra.cloudready.analysis;

/**
 * Verdict on whether a piece of state can make the output of one session differ from another
 * session's in the same JVM.
 *
 * <ul>
 *   <li>{@link #SAFE} &mdash; no isolation needed.</li>
 *   <li>{@link #ISOLATE} &mdash; the state must be isolated per session.</li>
 *   <li>{@link #REVIEW} &mdash; the analysis could not decide; a maintainer should look at it
 *       (reported as {@link #ISOLATE} under {@code --isolate-on-doubt}).</li>
 * </ul>
 */
public enum SessionInterference {
    SAFE,
    ISOLATE,
    REVIEW
}
