/* Sample bundle activator: registers a mutable service and starts a worker thread. */
package sample;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    static int starts;

    @Override
    public void start(BundleContext context) {
        starts++;
        context.registerService(Registry.class, new Registry(), null);
        new Worker().start();
    }

    @Override
    public void stop(BundleContext context) {
    }

    static class Worker extends Thread {
        @Override
        public void run() {
            Counter.hit("worker");
        }
    }
}
