/*
 * Gives every thread the same fixed object as its starting value, so all threads begin from one
 * shared reference.
 */
package dev.dortetra.cloudready.transform.rt;

/**
 * ThreadLocal whose initial value is a fixed constant, handed to every thread.
 * The constant is kept in a final instance field and returned unchanged by
 * {@link #initialValue()}.
 */
public final class ConstantThreadLocal extends ThreadLocal<Object> {

    /** The constant initial value to hand to every thread. */
    private final Object initial;

    public ConstantThreadLocal(Object initial) {
        this.initial = initial;
    }

    @Override
    protected Object initialValue() {
        // The same reference goes to every thread, so a mutable constant is shared by all threads
        // rather than copied per thread.
        return initial;
    }
}
