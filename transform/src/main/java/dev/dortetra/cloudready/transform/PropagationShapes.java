/*
 * Holds the constants and pure checks used to recognise code that hands work to another thread: a
 * direct Thread subclass, and calls on a fixed set of JDK owner types that carry a single
 * Runnable, Callable or Supplier argument. Form names the kind of site, and formOf maps an owner
 * type to it. All names are JVM internal names and descriptors as ASM reports them, matched by
 * exact string equality.
 */
package dev.dortetra.cloudready.transform;

import java.util.Set;

import org.objectweb.asm.Type;

/**
 * Shared vocabulary of the session-propagation system: the reserved session-field name, the async
 * dispatch types, and the shapes of code that hand work to another thread.
 */
public final class PropagationShapes {

	/** Name of the reserved session field. */
	public static final String SESSION_FIELD = "CloudReady_session";

	private PropagationShapes() {}

	/** The shape a captured site matched. */
	public enum Form {
		/** {@code extends Thread} with {@code run()} and no session field. */
		THREAD_SUBCLASS("thread-subclass"),
		/** A task handed to {@code Thread} or a {@code ThreadFactory}. */
		NEW_THREAD("new-thread"),
		/** A {@code CompletableFuture} call carrying a Runnable/Callable/Supplier. */
		COMPLETABLE_FUTURE("completable-future"),
		/** Any other async dispatch call carrying a task. */
		EXECUTOR_SUBMIT("executor-submit");

		/**
		 * Hyphenated text returned by label(), distinct from the constant name.
		 */
		private final String label;

		Form(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}

	// ----- the shared async vocabulary -----

	private static final String THREAD = "java/lang/Thread";
	private static final String COMPLETABLE_FUTURE = "java/util/concurrent/CompletableFuture";
	private static final String THREAD_FACTORY = "java/util/concurrent/ThreadFactory";
	/** Eclipse's Job worker thread, never treated as a thread subclass. */
	private static final String JOBS_WORKER = "org/eclipse/core/internal/jobs/Worker";

	/**
	 * Owners whose calls may run a passed task on another thread. {@code Supplier} tasks cover
	 * {@link java.util.concurrent.CompletableFuture#supplyAsync}.
	 */
	private static final Set<String> ASYNC_DISPATCH_TYPES = Set.of(
			"java/util/concurrent/Executor",
			"java/util/concurrent/ExecutorService",
			"java/util/concurrent/ScheduledExecutorService",
			"java/util/concurrent/AbstractExecutorService",
			"java/util/concurrent/ThreadPoolExecutor",
			"java/util/concurrent/ScheduledThreadPoolExecutor",
			"java/util/concurrent/ForkJoinPool",
			"java/util/concurrent/CompletableFuture",
			"java/lang/Thread",
			"java/util/concurrent/ThreadFactory");

	/**
	 * Matched against whole parameter descriptors, so only parameters declared as exactly one of
	 * these three interfaces count; a parameter declared as a subtype is not a task here.
	 */
	private static final Set<String> WRAPPABLE_TASKS = Set.of(
			"Ljava/lang/Runnable;",
			"Ljava/util/concurrent/Callable;",
			"Ljava/util/function/Supplier;");

	/**
	 * True iff the class is a direct {@code Thread} subclass that declares {@code run()}, has no session
	 * field yet, and is not Eclipse's Job worker.
	 */
	public static boolean isThreadSubclass(String className, String superName, boolean declaresRun, boolean hasSessionField) {
		// superName must equal Thread exactly, so a class extending another Thread subclass gives
		// false.
		return THREAD.equals(superName) && declaresRun && !hasSessionField
				&& !JOBS_WORKER.equals(className);
	}

	/**
	 * The index of the task parameter a call passes to another thread, or {@code -1} when this is not
	 * an async entry point or the call carries no task or more than one.
	 */
	public static int taskArgIndex(String owner, String methodDescriptor) {
		// The owner is compared exactly, so a call whose owner is a user subclass of
		// ThreadPoolExecutor gives -1.
		if (!ASYNC_DISPATCH_TYPES.contains(owner)) {
			return -1;
		}
		Type[] args = Type.getArgumentTypes(methodDescriptor);
		int index = -1;
		// The index counts declared arguments, not local-variable or stack slots. Example:
		// ScheduledExecutorService.schedule with
		// (Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;) gives 0;
		// CompletableFuture.runAsync(Runnable, Executor) also gives 0 because Executor is not a
		// task type.
		for (int i = 0; i < args.length; i++) {
			if (WRAPPABLE_TASKS.contains(args[i].getDescriptor())) {
				if (index >= 0) {
					return -1; // two tasks: not our shape
				}
				index = i;
			}
		}
		return index;
	}

	/** The form a dispatch call takes, by its owner type. */
	public static Form formOf(String owner) {
		// Only the owner is consulted, not ASYNC_DISPATCH_TYPES, so any owner other than Thread,
		// ThreadFactory or CompletableFuture maps to EXECUTOR_SUBMIT.
		if (THREAD.equals(owner) || THREAD_FACTORY.equals(owner)) {
			return Form.NEW_THREAD;
		}
		return COMPLETABLE_FUTURE.equals(owner) ? Form.COMPLETABLE_FUTURE : Form.EXECUTOR_SUBMIT;
	}
}
