/*
 * Keeps static, volatile state shared by all threads: an armed flag and an exit check; check(int)
 * runs the installed check whether or not the gate is armed.
 */
package dev.dortetra.cloudready.exitgate;

import java.util.function.IntConsumer;

/**
 * A hook on the exit path: an installed check is consulted before the process exits with a given
 * status, so that an exit which would end other sessions can be refused.
 */
public final class ExitGate {

    private ExitGate() {}

    private static volatile IntConsumer check;
    private static volatile boolean armed;

    /** Marks the gate as armed. */
    public static void arm() {
        armed = true;
    }

    public static boolean isArmed() {
        return armed;
    }

    /** Installs the check that is run for every exit status. */
    public static void install(IntConsumer exitCheck) {
        check = exitCheck;
    }

    /** Runs the installed check, if any, for the exit status {@code status}. */
    public static void check(int status) {
        // Copied into a local so a concurrent install between the null test and the call cannot
        // turn it into null.
        IntConsumer c = check;
        if (c != null) {
            c.accept(status);
        }
    }
}
