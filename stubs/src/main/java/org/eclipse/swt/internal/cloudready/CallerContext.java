/*
 * Stand-in for a class of the maker's SWT fork, which no registry serves: it only keeps the
 * supplier of the calling session's executor that the runtime hands in. Stock SWT never asks for it.
 */
package org.eclipse.swt.internal.cloudready;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class CallerContext {

    private static volatile Supplier<? extends Executor> executor;

    private CallerContext() {}

    public static void set(Supplier<? extends Executor> supplier) {
        executor = supplier;
    }
}
