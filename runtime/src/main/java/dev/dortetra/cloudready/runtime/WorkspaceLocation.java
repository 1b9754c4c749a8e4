/*
 * Exposes one session's workspace directory as an Eclipse Location. Every URL query recomputes the
 * file: URL from the session, so a directory assigned later shows up without any reset, and the
 * setters always refuse. lock opens .metadata/.lock under the workspace and keeps the channel and
 * FileLock together until release or close gives them up. The lock field is volatile so that
 * isLocked can read it outside the synchronized methods.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.service.datalocation.Location;

/**
 * Per-session Eclipse {@link Location} backed by the owning {@link Session}'s
 * workspace directory, so each concurrent session has its own filesystem
 * location.
 *
 * <p>With no session, or no workspace directory yet, the URL lookups return
 * {@code null}. Setting the location is refused; locking takes an OS-level
 * file lock on the workspace's {@code .metadata/.lock}.
 */
final class WorkspaceLocation implements Location, AutoCloseable {

    private static final Logger LOG = Logger.getLogger(WorkspaceLocation.class.getName());

    /** The owning Session, whose workspace directory this location exposes. */
    private final Session session;

    /**
     * Non-null exactly while this Location holds the OS lock; written only in the synchronized
     * lock and release, and read without locking by isLocked.
     */
    private volatile LockHandle lock;

    WorkspaceLocation(Session session) {
        this.session = session;
    }

    @Override
    public URL getURL() { return currentURL(); }

    @Override
    public URL getDefault() { return currentURL(); }

    @Override
    public boolean isSet() { return currentURL() != null; }

    @Override
    public boolean isReadOnly() { return false; }

    @Override
    public boolean allowsDefault() { return currentURL() != null; }

    @Override
    public Location getParentLocation() { return null; }

    @Override
    public URL getDataArea(String path) throws IOException {
        URL url = currentURL();
        if (url == null) {
            throw new IOException("WorkspaceLocation: no workspace bound for "
                + (session == null ? "a thread with no session" : "session " + session.sessionId()));
        }
        // A null path yields the workspace URL itself. The path resolves inside the workspace
        // whether or not its URL ends in a slash (Path.toUri gives one only for an existing
        // directory): file:/ws/ and file:/ws with ".metadata/x" give file:/ws/.metadata/x.
        String dir = url.toExternalForm();
        return new URL(dir.endsWith("/") ? url : new URL(dir + "/"), path != null ? path : "");
    }

    /**
     * The set hooks are no-ops: the location is fixed by the session's
     * workspace directory (see {@link Session#getWorkspaceDir()}).
     */
    @Override
    public boolean setURL(URL newValue, boolean lock) { return false; }

    @Override
    public boolean set(URL newValue, boolean lock) { return false; }

    @Override
    public boolean set(URL newURL, boolean canFallbackToDefault, String filename) { return false; }

    /**
     * Acquires an OS-level file lock on the session's workspace, so no other
     * process can claim the same workspace directory. Idempotent: a second
     * call on an already-locked Location returns {@code true}.
     *
     * <p>Returns {@code false} when there is no session or workspace directory,
     * on an I/O error opening or locking the {@code .metadata/.lock} file, or
     * (with a warning) when {@link FileChannel#tryLock()} returned {@code null}.
     */
    @Override
    public synchronized boolean lock() {
        Path ws = session == null ? null : session.getWorkspaceDir();
        if (ws == null) return false;
        // Checked after the workspace test, so with no workspace this returns false even when a
        // lock is still held.
        if (lock != null) return true;
        try {
            Path metadata = ws.resolve(".metadata");
            // Creates .metadata and any missing parents, including the workspace directory itself,
            // before the lock file is opened.
            Files.createDirectories(metadata);
            Path lockFile = metadata.resolve(".lock");
            FileChannel channel = FileChannel.open(lockFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns at once instead of blocking; null means another process holds the
            // lock, and the channel is closed so no handle is left open.
            FileLock fileLock;
            try {
                fileLock = channel.tryLock();
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }
            if (fileLock == null) {
                channel.close();
                LOG.warning("WorkspaceLocation.lock: " + lockFile
                    + " already held \u2014 another process owns this workspace");
                return false;
            }
            // The channel stays open inside the handle, because closing it would release the lock.
            lock = new LockHandle(channel, fileLock);
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING,
                "WorkspaceLocation.lock failed for session " + session.sessionId(), e);
            return false;
        }
    }

    /** Releases the OS-level file lock and closes the underlying channel.
     *  No-op when not currently locked. */
    @Override
    public synchronized void release() {
        LockHandle h = lock;
        if (h != null) {
            h.close();
            lock = null;
        }
    }

    @Override
    public boolean isLocked() { return lock != null; }

    @Override
    public Location createLocation(Location parent, URL defaultValue, boolean readonly) {
        // Child locations are plain FileLocation objects with no tie to any session.
        return new FileLocation(parent, defaultValue, readonly);
    }

    /** Releases any held lock. */
    @Override
    public void close() {
        release();
    }

    /** The session's workspace dir as a {@code file:} URL, or null when there
     *  is no session, no workspace dir, or the URI is malformed. */
    private URL currentURL() {
        Path ws = session == null ? null : session.getWorkspaceDir();
        if (ws == null) return null;
        try {
            return ws.toUri().toURL();
        } catch (MalformedURLException e) {
            LOG.log(Level.WARNING, "Bad workspace URI: " + ws, e);
            return null;
        }
    }

    private record LockHandle(FileChannel channel, FileLock lock) {
        void close() {
            try {
                // The lock is released before the channel is closed, and each step logs its own
                // failure, so a failed release still lets the channel close.
                lock.release();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not release a workspace lock", e);
            }
            try {
                channel.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not close a workspace lock file", e);
            }
        }
    }
}
