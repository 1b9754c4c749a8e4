package dev.dortetra.cloudready.runtime;

import java.nio.file.Path;
import java.time.Instant;

/** Metadata about the loaded (or bundled) application. */
public record AppMetadata(Path jarPath, String mainClass, String sha256, Instant loadedAt, boolean bundled) {}
