/*
 * Stand-in for a class of the maker's SWT fork, which no registry serves: it only keeps the
 * resolver of Display.getDefault() that the runtime hands in. Stock SWT never asks for it.
 */
package org.eclipse.swt.internal.cloudready;

import java.util.function.Supplier;

public final class DefaultDisplayResolver {

    private static volatile Supplier<?> resolver;

    private DefaultDisplayResolver() {}

    public static void set(Supplier<?> displayResolver) {
        resolver = displayResolver;
    }
}
