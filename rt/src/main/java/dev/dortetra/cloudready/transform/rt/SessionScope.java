package dev.dortetra.cloudready.transform.rt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-session scope store. The hosting session's
 * {@link SessionHandle#cloudReadySlots()} holds an
 * {@code Object[]} indexed by per-JVM-registered slot index; each entry holds
 * the per-session value for that slot.
 *
 * <p>Each key gets its own slot via {@link #slotFor(String)}; the slot array
 * grows as needed.
 *
 * <p>First-read semantics: a registered first-read hook runs first; if it leaves
 * the slot unset, the value comes from a registered supplier, else a fresh
 * instance of a registered class, else the registered default, else {@code null}.
 */
public final class SessionScope {
    /** Per-slot registered default. */
    private static volatile Object[] defaults = new Object[0];

    /** Per-slot fresh-instance class. When non-null at first per-session read, the
     *  accessor constructs an instance through the class's declared no-arg
     *  constructor and persists it. */
    private static volatile Class<?>[] newInstanceTypes = new Class[0];

    /** Per-slot supplier: a no-arg static method invoked reflectively at first
     *  per-session read; its result is persisted. */
    private static volatile Method[] suppliers = new Method[0];

    /** Per-slot first-read hook, run when a slot is first read unset in a session,
     *  before the initial value is resolved. The hook may publish a value into the
     *  slot itself. Null entry = no hook. */
    private static volatile Runnable[] firstReadHooks = new Runnable[0];

    /** Sentinel meaning "this slot has not been written yet for this session" — lets
     *  the accessor distinguish "never set" from "explicitly null". */
    static final Object UNSET = new Object();

    /** Sentinel for "explicit null write" so {@link #UNSET} can mean only "not set". */
    private static final Object NULL_VALUE = new Object();

    /** Slot index allocator. Per-JVM, populated at first slot lookup. */
    private static final Map<String, Integer> SLOT_BY_KEY =
            new ConcurrentHashMap<>();

    /**
     * Changed only inside computeIfAbsent under the class lock, so indices are 0, 1, 2 and so on,
     * in order of each key's first lookup.
     */
    private static int nextSlot = 0;

    /** Slots shared by all callers when no session is current. */
    private static Object[] noSessionSlots = new Object[0];

    private SessionScope() {}

    /** Returns (and allocates on first call) the slot index for {@code key}.
     * <p>Allocation happens under the class lock so distinct keys get distinct
     * slots and a key is never allocated twice. */
    public static int slotFor(String key) {
        // This fast path takes no lock; once the key is present, every caller gets the same index
        // without synchronizing.
        final Integer existing = SLOT_BY_KEY.get(key);
        if (existing != null) return existing;
        synchronized (SessionScope.class) {
            // computeIfAbsent checks again under the lock, so two threads racing on a new key both
            // receive the one index it allocates.
            return SLOT_BY_KEY.computeIfAbsent(key, k -> nextSlot++);
        }
    }

    /** Registers the initial value for {@code slot}. */
    public static synchronized void setDefault(int slot, Object defaultValue) {
        if (slot >= defaults.length) {
            // The grown copy is built first and then published through the volatile field, so
            // readers see either the old array or the new one.
            defaults = Arrays.copyOf(defaults, slot + 1);
        }
        defaults[slot] = defaultValue;
    }

    /**
     * Registers a fresh-instance class for {@code slot}. On the first per-session read
     * that finds the slot unset, {@link #get(int)} instantiates the class through its
     * declared no-arg constructor and persists it.
     *
     * @param slot      slot index (from {@link #slotFor(String)})
     * @param instClass the class to instantiate; a missing no-arg constructor surfaces on
     *                  first read as an {@link ExceptionInInitializerError}.
     */
    public static synchronized void registerNewInstance(int slot, Class<?> instClass) {
        if (slot >= newInstanceTypes.length) {
            newInstanceTypes = Arrays.copyOf(newInstanceTypes, slot + 1);
        }
        newInstanceTypes[slot] = instClass;
    }

    /**
     * Registers a per-session value supplier for {@code slot}. On the first per-session
     * read that finds the slot unset, {@link #get(int)} calls the no-arg static
     * {@code ownerCls.methodName()}, stores the result, and returns it.
     *
     * @param slot       slot index (from {@link #slotFor(String)})
     * @param ownerCls   the class declaring the no-arg static method
     * @param methodName the no-arg static supplier method name
     * @throws IllegalArgumentException if the method does not exist
     */
    public static void registerSupplier(int slot, Class<?> ownerCls, String methodName) {
        final Method m;
        try {
            // getDeclaredMethod finds only a method declared on ownerCls itself, not an inherited
            // one, and it is looked up once here rather than on each read.
            m = ownerCls.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(
                    "no per-session supplier " + ownerCls.getName() + "." + methodName + "()", e);
        }
        m.setAccessible(true);
        synchronized (SessionScope.class) {
            if (slot >= suppliers.length) {
                suppliers = Arrays.copyOf(suppliers, slot + 1);
            }
            suppliers[slot] = m;
        }
    }

    /**
     * Registers a first-read hook for {@code slot}, run when the slot is read unset in a
     * session, before the initial value is resolved.
     * @param slot    slot index (from {@link #slotFor(String)})
     * @param hook    the {@link Runnable} to invoke on first read
     */
    public static synchronized void onFirstRead(int slot, Runnable hook) {
        if (slot >= firstReadHooks.length) {
            firstReadHooks = Arrays.copyOf(firstReadHooks, slot + 1);
        }
        firstReadHooks[slot] = hook;
    }

    /** Reads {@code slot} for the current session. Lazily grows the per-session
     *  slots array to cover {@code slot}. A read that finds {@link #UNSET} resolves a
     *  starting value (first-read hook, then supplier → fresh instance → default →
     *  {@code null}) and persists it. Subsequent reads return the stored value. */
    public static Object get(int slot) {
        final SessionHandle session = SessionContext.current();
        Object[] slots = slotsFor(session, slot);
        Object v = slots[slot];
        // UNSET exists only in grown but unwritten entries; an explicit null write is stored as
        // NULL_VALUE and never lands here.
        if (v == UNSET) {
            // The first-read hook runs before the initial-value resolution and may
            // publish a value into the slot itself.
            final Runnable hook = session == null ? null : firstReadHook(slot);
            if (hook != null) {
                hook.run();
                // The hook may have replaced the session's slot array, so re-read it.
                slots = slotsFor(session, slot);
                v = slots[slot];
                if (v != UNSET) {
                    return v == NULL_VALUE ? null : v;
                }
            }
            Object init = initialValue(slot);
            // Storing NULL_VALUE for a null result stops later reads from resolving again; e.g. an
            // unregistered slot read twice resolves once and returns null both times. The store
            // goes to the current array under the lock that guards its growth, as in set.
            synchronized (session == null ? SessionScope.class : session) {
                slotsFor(session, slot)[slot] = init == null ? NULL_VALUE : init;
            }
            return init;
        }
        return v == NULL_VALUE ? null : v;
    }

    /** Returns the first-read hook for {@code slot}, or {@code null} if no hook
     *  is registered. */
    private static Runnable firstReadHook(int slot) {
        final Runnable[] hooks = firstReadHooks;
        return slot < hooks.length ? hooks[slot] : null;
    }

    /** Resolves the initial value for a slot the first time it is read in a session.
     *  Precedence: supplier ({@link #registerSupplier(int, Class, String)}) → fresh
     *  instance ({@link #registerNewInstance(int, Class)}) → default
     *  ({@link #setDefault(int, Object)}) → {@code null}. */
    private static Object initialValue(int slot) {
        final Method[] supp = suppliers;
        final Method supplier = slot < supp.length ? supp[slot] : null;
        if (supplier != null) {
            try {
                // Exceptions thrown by the supplier itself arrive wrapped in
                // InvocationTargetException, a ReflectiveOperationException, so they too surface
                // as ExceptionInInitializerError.
                return supplier.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        final Class<?>[] types = newInstanceTypes;
        final Class<?> instClass = slot < types.length ? types[slot] : null;
        if (instClass != null) {
            try {
                final Constructor<?> ctor = instClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                // A new instance is built on each session's first read, so sessions never share
                // this object.
                return ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        final Object[] d = defaults;
        // Slots never given a default, including those past the array's end, resolve to null.
        return slot < d.length ? d[slot] : null;
    }

    /** Writes {@code value} to {@code slot} for the current session, or to the shared
     *  no-session slots when no session is current. */
    public static void set(Object value, int slot) {
        final SessionHandle session = SessionContext.current();
        // The write holds the lock that guards the array's growth, so a grow on another thread
        // cannot copy the array before this write lands in it and lose the value.
        synchronized (session == null ? SessionScope.class : session) {
            final Object[] slots = slotsFor(session, slot);
            // Without a session this write goes to the shared array and is seen by every caller
            // that has no session.
            slots[slot] = value == null ? NULL_VALUE : value;
        }
    }

    /**
     * Drops every value stored under {@code session} by clearing its slot array; the
     * next read re-resolves initial values. {@code null} session is a no-op.
     */
    public static void clearSession(SessionHandle session) {
        if (session == null) {
            return;
        }
        // The next slotsFor call sees null and builds a new array filled with UNSET, so every slot
        // resolves again, hooks included.
        session.cloudReadySlots(null);
    }

    private static Object[] slotsFor(SessionHandle session, int slot) {
        if (session == null) {
            // No session bound: use the shared no-session slots, grown to cover slot.
            synchronized (SessionScope.class) {
                // The shared array is grown under the class lock and filled with UNSET as well, so
                // reads without a session still resolve initial values once, for all such callers
                // together.
                if (noSessionSlots.length <= slot) {
                    noSessionSlots = grow(noSessionSlots, slot + 1);
                }
                return noSessionSlots;
            }
        }
        // Double-checked growth of the session's slot array; grown entries start as UNSET.
        Object[] current = session.cloudReadySlots();
        if (current == null || current.length <= slot) {
            // The lock is the handle's own monitor, and the array is read again inside it so two
            // threads growing at once do not both install arrays and lose one's entries.
            synchronized (session) {
                current = session.cloudReadySlots();
                if (current == null || current.length <= slot) {
                    final Object[] grown = grow(current, slot + 1);
                    session.cloudReadySlots(grown);
                    return grown;
                }
                return current;
            }
        }
        return current;
    }

    private static Object[] grow(Object[] old, int minLen) {
        final int oldLen = old == null ? 0 : old.length;
        // Capacity at least doubles, with a floor of 8; e.g. length 0 and slot 3 gives max(4, 8) =
        // 8, and length 8 and slot 20 gives max(21, 16) = 21.
        final int newLen = Math.max(minLen, Math.max(8, oldLen * 2));
        final Object[] grown = old == null ? new Object[newLen] : Arrays.copyOf(old, newLen);
        // Only the new tail is filled; copyOf pads with null, which get would otherwise return as
        // a stored value instead of resolving one.
        Arrays.fill(grown, oldLen, newLen, UNSET);
        return grown;
    }

}
