/*
 * The outcome for each field; FieldClassifier maps the analyzer's ISOLATE, SAFE and REVIEW
 * verdicts onto these.
 */
package dev.dortetra.cloudready.transform;

/**
 * Classification of a single field: {@link #SHARE}d across sessions, {@link #TRANSFORM}ed
 * into per-session state, or {@link #FLAG}ged for review.
 */
public enum FieldClassification {
    SHARE,
    TRANSFORM,
    FLAG
}
