/*
 * An Equinox Location over a file: URL that can be set once and optionally locked exclusively. set
 * records the URL and resolves the lock file; lock opens that file, tries a non-blocking FileLock
 * and keeps the channel and lock until release. The mutable fields are read and written under the
 * instance monitor. Only file: URLs are accepted.
 */
package dev.dortetra.cloudready.runtime;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.service.datalocation.Location;

/**
 * A {@link Location} on a {@code file:} URL, locked through a lock file, by default
 * {@code .metadata/.lock} under the location.
 */
final class FileLocation implements Location {

	private static final Logger LOG = Logger.getLogger(FileLocation.class.getName());

	private final Location parent;
	private final URL defaultValue;
	private final boolean readOnly;

	/**
	 * Null until set succeeds and never cleared afterwards, so each instance can be set only once.
	 */
	private URL url;
	private File lockFile;
	/**
	 * The channel and lock are both non-null only while the lock is held.
	 */
	private FileChannel channel;
	private FileLock fileLock;

	FileLocation(final Location parent, final URL defaultValue, final boolean readOnly) {
		this.parent = parent;
		this.defaultValue = defaultValue;
		this.readOnly = readOnly;
	}

	@Override
	public synchronized URL getURL() {
		return url;
	}

	@Override
	public URL getDefault() {
		return defaultValue;
	}

	@Override
	public synchronized boolean isSet() {
		return url != null;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean allowsDefault() {
		return defaultValue != null;
	}

	@Override
	public Location getParentLocation() {
		return parent;
	}

	@Override
	public synchronized URL getDataArea(final String childPath) throws IOException {
		if (url == null) {
			throw new IOException("FileLocation: location is not set");
		}
		// The child path resolves inside the location's directory: file:/ws/ and file:/ws with
		// "a/b" both give file:/ws/a/b. A null child path resolves to the location itself.
		final String dir = url.toExternalForm();
		return new URL(dir.endsWith("/") ? url : new URL(dir + "/"), childPath != null ? childPath : "");
	}

	@Override
	public boolean setURL(final URL value, final boolean lock) throws IllegalStateException {
		try {
			return set(value, lock);
		} catch (final IOException e) {
			// setURL declares no checked exception, so an IOException is wrapped.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean set(final URL value, final boolean lock) throws IllegalStateException, IOException {
		return set(value, lock, null);
	}

	@Override
	public synchronized boolean set(final URL value, final boolean lock, final String lockFilePath)
			throws IllegalStateException, IOException {
		// A second call throws even when it passes the same URL.
		if (url != null) {
			throw new IllegalStateException("Location already set");
		}
		if (value == null) {
			throw new IllegalArgumentException("URL must not be null");
		}
		final File dir = toFile(value);
		final File file = lockFilePath == null
			? new File(dir, ".metadata/.lock")
			: new File(lockFilePath);
		// A relative lock path resolves against the location's directory, so /ws with "locks/x"
		// gives /ws/locks/x; an absolute one is used as given.
		final File resolved = file.isAbsolute() ? file : new File(dir, file.getPath());
		// The URL is stored before locking, so a failed lock still leaves the location set.
		this.url = value;
		this.lockFile = resolved;
		// With lock false or a read-only location, the set succeeds without taking any lock.
		if (lock && !readOnly) {
			return lock();
		}
		return true;
	}

	@Override
	public synchronized boolean lock() throws IOException {
		if (url == null) {
			throw new IllegalStateException("Location not set");
		}
		if (readOnly) {
			return false;
		}
		// A lock already held by this instance counts as success.
		if (fileLock != null) {
			return true;
		}
		final File parentDir = lockFile.getParentFile();
		if (parentDir != null) {
			// The mkdirs result is ignored; if the directory cannot be made, FileChannel.open
			// throws IOException.
			parentDir.mkdirs();
		}
		final FileChannel ch = FileChannel.open(
			lockFile.toPath(),
			StandardOpenOption.CREATE,
			StandardOpenOption.WRITE);
		try {
			// tryLock returns null when another process holds the lock;
			// OverlappingFileLockException means this JVM already holds an overlapping lock on the
			// file. Either way the channel is closed and false returned.
			final FileLock l = ch.tryLock();
			if (l == null) {
				ch.close();
				return false;
			}
			this.channel = ch;
			this.fileLock = l;
			return true;
		} catch (final OverlappingFileLockException e) {
			ch.close();
			return false;
		} catch (final IOException e) {
			ch.close();
			throw e;
		}
	}

	@Override
	public synchronized void release() {
		try {
			// Release and close failures are only logged, and both fields are cleared anyway, so
			// isLocked then reports false; on an unlocked location nothing happens.
			if (fileLock != null) {
				fileLock.release();
			}
		} catch (final IOException e) {
			LOG.log(Level.WARNING, "Could not release the lock of " + lockFile, e);
		}
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (final IOException e) {
			LOG.log(Level.WARNING, "Could not close the lock file " + lockFile, e);
		}
		fileLock = null;
		channel = null;
	}

	@Override
	public synchronized boolean isLocked() {
		return fileLock != null;
	}

	@Override
	public Location createLocation(final Location parent, final URL defaultValue, final boolean readonly) {
		// The new location is unset and shares no state with this one.
		return new FileLocation(parent, defaultValue, readonly);
	}

	private static File toFile(final URL value) throws MalformedURLException {
		// The protocol comparison is case-sensitive.
		if (!"file".equals(value.getProtocol())) {
			throw new MalformedURLException("FileLocation only supports file: URLs, got " + value);
		}
		try {
			return new File(value.toURI());
		} catch (final URISyntaxException e) {
			// When the URL is not a valid URI, for example with a raw space, the URL's undecoded
			// path is used instead.
			return new File(value.getPath());
		}
	}
}
