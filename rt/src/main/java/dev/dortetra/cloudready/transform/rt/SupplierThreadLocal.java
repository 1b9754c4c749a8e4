/*
 * Produces each thread's starting value by calling a no-arg method that the owner class itself
 * declares, looked up by name through reflection. The call happens when a thread first reads the
 * value, or reads again after remove.
 */
package dev.dortetra.cloudready.transform.rt;

import java.lang.reflect.Method;

/**
 * ThreadLocal whose initial value is produced by a no-arg static method on the owner
 * class, invoked reflectively on first access in each thread.
 */
public final class SupplierThreadLocal extends ThreadLocal<Object> {

    private final Class<?> owner;
    private final String methodName;

    public SupplierThreadLocal(Class<?> owner, String methodName) {
        this.owner = owner;
        this.methodName = methodName;
    }

    @Override
    protected Object initialValue() {
        try {
            // The lookup is repeated on each call rather than cached, and getDeclaredMethod sees
            // only methods declared on owner, not inherited ones.
            Method m = owner.getDeclaredMethod(methodName);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            // This includes a missing method and exceptions thrown by the method itself, which
            // reach here wrapped in InvocationTargetException.
            throw new ExceptionInInitializerError(e);
        }
    }
}
