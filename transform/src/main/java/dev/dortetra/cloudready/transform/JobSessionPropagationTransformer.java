/*
 * Rewrites four Eclipse jobs classes with ASM so that a session handle stored on each job object
 * is set, carried and cleared at the right points. transform picks a rewrite by class name. Each
 * rewrite first looks for a marker that its own output would contain and returns the bytes
 * unchanged if it finds one. Otherwise it streams the class through a ClassWriter, buffering some
 * methods as MethodNodes so their instruction lists can be searched and edited before they are
 * replayed. It counts the anchors it patched and throws if an expected anchor count is off. The
 * JobManager, Worker and JobListeners rewrites all access the field that the InternalJob rewrite
 * adds, so they rely on InternalJob being transformed too.
 */
package dev.dortetra.cloudready.transform;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes a platform job run with the session that created or scheduled it, by carrying the
 * session on the job object rather than on a thread.
 *
 * <pre>
 *   InternalJob gains an Object field, set at construction from SessionContext.current(),
 *   and overwritten in schedule(long) when a session is current.
 *
 *   JobManager.wakeUp(job, delay) likewise stamps the current session, if any, onto the job,
 *   and startJob(Worker) binds the session of the job returned by nextJob().
 *
 *   Worker.run() sets SessionContext.current() from currentJob.session immediately
 *   before run(IProgressMonitor) executes, and clears it back to null immediately
 *   before the worker idles in pool.startJob(), so an idle worker does not hold onto
 *   the session of whichever job it happened to run last.
 *
 *   JobListeners.add/remove(IJobChangeListener) report each listener to SessionListeners,
 *   and sendEvent only notifies a global listener when SessionListeners.accepts it for
 *   the session of the job being reported on.
 * </pre>
 */
public final class JobSessionPropagationTransformer {

  private static final String SESSION_CONTEXT = "dev/dortetra/cloudready/transform/rt/SessionContext";
  private static final String SESSION_HANDLE = "dev/dortetra/cloudready/transform/rt/SessionHandle";

  /**
   * Descriptors of SessionContext.current() and SessionContext.setCurrent(SessionHandle).
   */
  private static final String CURRENT_DESC = "()Ldev/dortetra/cloudready/transform/rt/SessionHandle;";
  private static final String SET_CURRENT_DESC = "(Ldev/dortetra/cloudready/transform/rt/SessionHandle;)V";

  static final String INTERNAL_JOB = "org/eclipse/core/internal/jobs/InternalJob";
  static final String JOB_MANAGER = "org/eclipse/core/internal/jobs/JobManager";
  static final String WORKER = "org/eclipse/core/internal/jobs/Worker";
  /**
   * Name of the field added to InternalJob; it is package-visible so tests or sibling code can
   * refer to the same name.
   */
  static final String SESSION_FIELD = "CloudReady_session";
  /**
   * Typed Object rather than SessionHandle, so every read that feeds setCurrent needs a CHECKCAST
   * to SessionHandle.
   */
  private static final String SESSION_FIELD_DESC = "Ljava/lang/Object;";
  private static final String WAKE_UP_DESC = "(Lorg/eclipse/core/internal/jobs/InternalJob;J)V";

  private static final String JOB = "org/eclipse/core/runtime/jobs/Job";
  private static final String START_JOB_DESC = "(Lorg/eclipse/core/internal/jobs/Worker;)L" + JOB + ";";
  private static final String NEXT_JOB_DESC = "()L" + JOB + ";";

  private static final String ISTATUS = "org/eclipse/core/runtime/IStatus";

  static final String JOB_LISTENERS = "org/eclipse/core/internal/jobs/JobListeners";
  private static final String SESSION_LISTENERS = "dev/dortetra/cloudready/transform/rt/SessionListeners";
  private static final String IJOB_CHANGE_EVENT = "org/eclipse/core/runtime/jobs/IJobChangeEvent";
  static final String NOTIFY_GLOBAL = "CloudReady_notifyGlobal";

  private JobSessionPropagationTransformer() {}

  /**
   * Only the class name is parsed here; any class other than the four targets is returned as the
   * very same array.
   */
  public static byte[] transform(byte[] classBytes, ClassLoader loader) {
    String internalName = new ClassReader(classBytes).getClassName();
    if (INTERNAL_JOB.equals(internalName)) return rewriteInternalJob(classBytes, loader);
    if (JOB_MANAGER.equals(internalName)) return rewriteJobManager(classBytes, loader);
    if (WORKER.equals(internalName)) return rewriteWorker(classBytes, loader);
    if (JOB_LISTENERS.equals(internalName)) return rewriteJobListeners(classBytes, loader);
    return classBytes;
  }

  private static byte[] rewriteInternalJob(byte[] classBytes, ClassLoader loader) {
    // The field is the marker: bytes that already declare it are returned untouched, so running
    // the transform twice adds nothing.
    if (hasSessionField(classBytes)) return classBytes;
    ClassReader reader = new ClassReader(classBytes);
    // Frames are recomputed because the inserted null checks add branches that need new stack map
    // frames.
    ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
    // The superclass name is what seedAtConstruction uses to tell a super(...) call from a
    // this(...) call.
    String superName = new ClassReader(classBytes).getSuperName();
    int[] sites = new int[2]; // [0] construction capture, [1] schedule(long) stamp
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature, exceptions);
        if (delegate == null) return null;
        // Constructors are buffered whole so that visitEnd can search for the super call, insert
        // the seed, and then replay the edited method into the real writer.
        if ("<init>".equals(name)) {
          return new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions) {
            @Override public void visitEnd() {
              seedAtConstruction(this, superName, sites);
              accept(delegate);
            }
          };
        }
        if ("schedule".equals(name) && "(J)V".equals(desc)) {
          // Counts each schedule(long) declared in the class; the check after the pass only needs
          // one.
          sites[1]++;
          return new MethodVisitor(Opcodes.ASM9, delegate) {
            @Override public void visitCode() {
              super.visitCode();
              Label unbound = new Label();
              Label done = new Label();
              // if (SessionContext.current() != null) { this.CloudReady_session = current; }
              super.visitMethodInsn(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "current", CURRENT_DESC, false);
              // Stack trace: current() leaves [s]; DUP gives [s, s]; IFNULL pops one. If non-null,
              // ALOAD 0 and SWAP give [this, s] for PUTFIELD, leaving the stack empty. If null,
              // POP drops the remaining copy. Because this is emitted in visitCode, it runs before
              // the original body, and a null session never overwrites the value captured at
              // construction.
              super.visitInsn(Opcodes.DUP);
              super.visitJumpInsn(Opcodes.IFNULL, unbound);
              super.visitVarInsn(Opcodes.ALOAD, 0);
              super.visitInsn(Opcodes.SWAP);
              super.visitFieldInsn(Opcodes.PUTFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC);
              super.visitJumpInsn(Opcodes.GOTO, done);
              super.visitLabel(unbound);
              super.visitInsn(Opcodes.POP);
              super.visitLabel(done);
            }
          };
        }
        return delegate;
      }

      @Override
      public void visitEnd() {
        // Emitted in visitEnd so the field is declared once after all existing members. Volatile
        // makes a value written by the scheduling thread visible to the worker thread that later
        // reads it.
        super.visitField(Opcodes.ACC_PUBLIC
                | Opcodes.ACC_SYNTHETIC
                | Opcodes.ACC_VOLATILE,
            SESSION_FIELD, SESSION_FIELD_DESC, null, null).visitEnd();
        super.visitEnd();
      }
    }, ClassReader.EXPAND_FRAMES);
    if (sites[0] == 0) throw anchorMissing(INTERNAL_JOB, "a constructor calling super()",
        "the point where a Job records the session that built it, so a job created under a session but "
            + "scheduled from a framework thread would run with no session at all.");
    if (sites[1] == 0) throw anchorMissing(INTERNAL_JOB, "schedule(long)",
        "the sole choke point where a Job enters JobManager, so the scheduling session would never "
            + "be captured.");
    return writer.toByteArray();
  }

  /** Sets CloudReady_session = SessionContext.current() right after the first super()
   * constructor call in the constructor's instruction list. */
  private static void seedAtConstruction(MethodNode ctor, String superName, int[] sites) {
    // Iterates over a copied array so the insertion does not disturb the walk. It returns after
    // the first match, so each constructor is seeded at most once. A constructor that only calls
    // this(...) has the class itself as owner, so it is skipped; it still gets the value through
    // the constructor it delegates to.
    for (AbstractInsnNode insn : ctor.instructions.toArray()) {
      if (!(insn instanceof MethodInsnNode call)) continue;
      if (call.getOpcode() != Opcodes.INVOKESPECIAL
          || !"<init>".equals(call.name)
          || !superName.equals(call.owner)) continue;
      InsnList post = new InsnList();
      post.add(new VarInsnNode(Opcodes.ALOAD, 0));
      post.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "current", CURRENT_DESC, false));
      post.add(new FieldInsnNode(Opcodes.PUTFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC));
      // Inserted after the call because the object counts as initialized only once the super
      // constructor has returned.
      ctor.instructions.insert(call, post);
      sites[0]++;
      return;
    }
  }

  private static byte[] rewriteJobManager(byte[] classBytes, ClassLoader loader) {
    // An unmodified JobManager never stores to the session field, so finding such a store means
    // the wakeUp rewrite has already been applied.
    if (writesJobSessionField(classBytes)) return classBytes;
    ClassReader reader = new ClassReader(classBytes);
    ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
    boolean[] captured = {false};
    int[] bound = {0};
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // startJob is buffered so that each nextJob() call site inside it can be found and
        // patched.
        if (mv != null && "startJob".equals(name) && START_JOB_DESC.equals(desc)) {
          MethodVisitor delegate = mv;
          return new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions) {
            @Override public void visitEnd() {
              bindAfterNextJob(this, bound);
              accept(delegate);
            }
          };
        }
        if (mv != null && "wakeUp".equals(name) && WAKE_UP_DESC.equals(desc)) {
          captured[0] = true;
          return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override public void visitCode() {
              super.visitCode();
              Label unbound = new Label();
              Label done = new Label();
              // if (SessionContext.current() != null) { job.CloudReady_session = current; }
              super.visitMethodInsn(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "current", CURRENT_DESC, false);
              super.visitInsn(Opcodes.DUP);
              super.visitJumpInsn(Opcodes.IFNULL, unbound);
              // Slot 1 is the InternalJob argument, because slot 0 of this instance method holds
              // this; the long delay sits in slots 2 and 3.
              super.visitVarInsn(Opcodes.ALOAD, 1);
              super.visitInsn(Opcodes.SWAP);
              super.visitFieldInsn(Opcodes.PUTFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC);
              super.visitJumpInsn(Opcodes.GOTO, done);
              super.visitLabel(unbound);
              super.visitInsn(Opcodes.POP);
              super.visitLabel(done);
            }
          };
        }
        return mv;
      }
    }, ClassReader.EXPAND_FRAMES);
    if (!captured[0]) throw anchorMissing(JOB_MANAGER, "wakeUp(InternalJob, long)",
        "the second entry to the job queue, so a job that sleeps between runs would keep whatever "
            + "session was bound at its first schedule for the rest of its life.");
    if (bound[0] == 0) throw anchorMissing(JOB_MANAGER, "the nextJob() call in startJob(Worker)",
        "the point where a worker takes its next job, so shouldRun, the aboutToRun listeners and "
            + "createMonitor would run with no session bound.");
    return writer.toByteArray();
  }

  /** Binds job.CloudReady_session (or null when no job was returned) as the current session
   * immediately after each nextJob() call in startJob(Worker), so the rest of startJob sees
   * the job's session rather than whatever the worker thread had bound before. */
  private static void bindAfterNextJob(MethodNode startJob, int[] bound) {
    // There is no early return, so every nextJob() call in startJob is patched, and bound counts
    // all of them.
    for (AbstractInsnNode insn : startJob.instructions.toArray()) {
      if (!(insn instanceof MethodInsnNode call)) continue;
      if (!(JOB_MANAGER.equals(call.owner) && "nextJob".equals(call.name) && NEXT_JOB_DESC.equals(call.desc))) {
        continue;
      }
      LabelNode noJob = new LabelNode();
      LabelNode bind = new LabelNode();
      InsnList post = new InsnList();
      // Stack trace after nextJob leaves [j]: two DUPs give [j, j, j], and IFNULL pops one. If j
      // is non-null, GETFIELD turns the top copy into its session, giving [j, s]. If j is null,
      // POP and ACONST_NULL give [null, null]. Both paths meet at bind with [j, value]. setCurrent
      // consumes the value, so startJob's own code still finds the returned job on the stack.
      post.add(new InsnNode(Opcodes.DUP));
      post.add(new InsnNode(Opcodes.DUP));
      post.add(new JumpInsnNode(Opcodes.IFNULL, noJob));
      post.add(new FieldInsnNode(Opcodes.GETFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC));
      post.add(new JumpInsnNode(Opcodes.GOTO, bind));
      post.add(noJob);
      post.add(new InsnNode(Opcodes.POP));
      post.add(new InsnNode(Opcodes.ACONST_NULL));
      post.add(bind);
      post.add(new TypeInsnNode(Opcodes.CHECKCAST, SESSION_HANDLE));
      post.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "setCurrent", SET_CURRENT_DESC, false));
      startJob.instructions.insert(call, post);
      bound[0]++;
    }
  }

  private static byte[] rewriteWorker(byte[] classBytes, ClassLoader loader) {
    // Only a rewritten Worker reads the session field, so such a read marks the class as done.
    if (readsJobSessionField(classBytes)) return classBytes;
    ClassReader reader = new ClassReader(classBytes);
    ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
    int[] sites = new int[2]; // [0] job body, [1] idle/pin-release
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature, exceptions);
        // Only run() with no arguments is instrumented; every other method passes straight to the
        // writer.
        if (delegate == null || !"run".equals(name) || !"()V".equals(desc)) return delegate;
        return new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions) {
          @Override public void visitEnd() {
            instrumentWorkerRun(this, sites);
            accept(delegate);
          }
        };
      }
    }, ClassReader.EXPAND_FRAMES);
    if (sites[0] == 0) throw anchorMissing(WORKER, "the InternalJob.run(IProgressMonitor) call in run()",
        "the point where the job body is invoked, so the job would run with no session bound.");
    if (sites[1] == 0) throw anchorMissing(WORKER, "the WorkerPool.startJob call in run()",
        "the loop's blocking point, so an idle worker would keep pinning the session of the job it "
            + "last ran.");
    return writer.toByteArray();
  }

  /** Precedes the InternalJob.run(IProgressMonitor) job-body call with a SessionContext.setCurrent()
   * that sets the session from currentJob.CloudReady_session, and releases the pin with a
   * setCurrent(null) immediately before WorkerPool.startJob() re-blocks this thread, waiting
   * for its next assignment. */
  private static void instrumentWorkerRun(MethodNode run, int[] sites) {
    // Both kinds of call are patched at every occurrence, and each kind has its own counter, so
    // the checks after the pass can report which anchor is missing.
    for (AbstractInsnNode insn : run.instructions.toArray()) {
      if (!(insn instanceof MethodInsnNode call)) continue;
      if (isJobBodyCall(call)) {
        InsnList pre = new InsnList();
        // Reads this.currentJob.CloudReady_session. The inserted sequence has a net stack effect
        // of zero, so it can sit between the already pushed arguments and the run call.
        pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
        pre.add(new FieldInsnNode(Opcodes.GETFIELD, WORKER, "currentJob",
            "L" + INTERNAL_JOB + ";"));
        pre.add(new FieldInsnNode(Opcodes.GETFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC));
        pre.add(new TypeInsnNode(Opcodes.CHECKCAST, SESSION_HANDLE));
        pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "setCurrent", SET_CURRENT_DESC, false));
        run.instructions.insertBefore(call, pre);
        sites[0]++;
      } else if (isIdleWaitCall(call)) {
        InsnList pre = new InsnList();
        // Passing null clears the current session. Like the job-body insertion, it leaves the
        // stack as it found it, so any arguments already pushed for startJob are not disturbed.
        pre.add(new InsnNode(Opcodes.ACONST_NULL));
        pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SESSION_CONTEXT, "setCurrent", SET_CURRENT_DESC, false));
        run.instructions.insertBefore(call, pre);
        sites[1]++;
      }
    }
  }

  private static boolean isJobBodyCall(MethodInsnNode call) {
    if (call.getOpcode() != Opcodes.INVOKEVIRTUAL) return false;
    if (!INTERNAL_JOB.equals(call.owner) || !"run".equals(call.name)) return false;
    // Matches by owner, name and an IStatus return type only, so the parameter list of run is not
    // checked.
    return ISTATUS.equals(Type.getReturnType(call.desc).getInternalName());
  }

  private static boolean isIdleWaitCall(MethodInsnNode call) {
    if (call.getOpcode() != Opcodes.INVOKEVIRTUAL) return false;
    // Matches any startJob on WorkerPool, whatever its descriptor.
    return "org/eclipse/core/internal/jobs/WorkerPool".equals(call.owner) && "startJob".equals(call.name);
  }

  /** Reports every IJobChangeListener passed to add/remove to SessionListeners.register/unregister,
   * and routes sendEvent's notify call for the global listener list through
   * CloudReady_notifyGlobal, which only notifies a listener that SessionListeners.accepts for
   * the session of the job being reported on. */
  private static byte[] rewriteJobListeners(byte[] classBytes, ClassLoader loader) {
    // The helper method that this rewrite generates serves as the marker of a class that has
    // already been rewritten.
    if (hasMethod(classBytes, NOTIFY_GLOBAL)) return classBytes;
    ClassReader reader = new ClassReader(classBytes);
    ClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
    // [0] add register, [1] remove unregister, [2] the single notify() inside sendEvent's
    // loop over the global listener list.
    int[] sites = new int[3];
    // Filled in by redirectGlobalNotify and read in visitEnd, so the helper's signature matches
    // the call it replaces.
    String[] notifyCall = new String[2]; // [0] doit owner, [1] notify() desc
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature, exceptions);
        if (delegate == null) return null;
        boolean add = "add".equals(name);
        // Slot 1 is the listener argument. It is reported at method entry, before the original
        // body runs, so an early return inside add or remove cannot skip it.
        if ((add || "remove".equals(name)) && "(Lorg/eclipse/core/runtime/jobs/IJobChangeListener;)V".equals(desc)) {
          sites[add ? 0 : 1]++;
          return new MethodVisitor(Opcodes.ASM9, delegate) {
            @Override public void visitCode() {
              super.visitCode();
              super.visitVarInsn(Opcodes.ALOAD, 1);
              super.visitMethodInsn(Opcodes.INVOKESTATIC, SESSION_LISTENERS,
                  add ? "register" : "unregister", "(Ljava/lang/Object;)V", false);
            }
          };
        }
        // Every sendEvent, whatever its descriptor, is searched; the redirect counter is shared
        // across all of them.
        if ("sendEvent".equals(name)) {
          return new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions) {
            @Override public void visitEnd() {
              redirectGlobalNotify(this, sites, notifyCall);
              accept(delegate);
            }
          };
        }
        return delegate;
      }

      @Override
      public void visitEnd() {
        // The helper is generated only if a redirect happened, since its descriptor comes from the
        // replaced call; cv here is the writer.
        if (notifyCall[0] != null) emitNotifyGlobal(cv, notifyCall[0], notifyCall[1]);
        super.visitEnd();
      }
    }, ClassReader.EXPAND_FRAMES);
    if (sites[0] == 0 || sites[1] == 0) throw anchorMissing(JOB_LISTENERS,
        "add/remove(IJobChangeListener)", "where a listener joins the JVM-wide list, so its "
            + "session could not be recorded and every session's listeners would hear every job.");
    // Exactly one redirect is required. If two sendEvent overloads each read global before a
    // notify, the count reaches 2 and the rewrite also fails.
    if (sites[2] != 1) throw anchorMissing(JOB_LISTENERS,
        "the IListenerDoit.notify call of the `global` loop in sendEvent(JobChangeEvent)",
        "the dispatch to the JVM-wide listeners, so a listener of one session would keep handling "
            + "another session's jobs.");
    return writer.toByteArray();
  }

  /** Within sendEvent, redirects the first interface notify call that follows a read of the
   * `global` field to CloudReady_notifyGlobal. */
  private static void redirectGlobalNotify(MethodNode sendEvent, int[] sites, String[] notifyCall) {
    boolean afterGlobal = false;
    for (AbstractInsnNode insn : sendEvent.instructions.toArray()) {
      // Once a read of global has been seen, the flag stays set, so the first interface notify
      // anywhere after it is taken, even if other instructions come in between.
      if (insn instanceof FieldInsnNode field && field.getOpcode() == Opcodes.GETFIELD
          && JOB_LISTENERS.equals(field.owner) && "global".equals(field.name)) {
        afterGlobal = true;
      } else if (afterGlobal && insn instanceof MethodInsnNode call
          && call.getOpcode() == Opcodes.INVOKEINTERFACE && "notify".equals(call.name)) {
        notifyCall[0] = call.owner;
        notifyCall[1] = call.desc;
        // The stack already holds [doit, listener, event] for the interface call, and these become
        // the static method's three arguments. For example, notify desc (LA;LB;)V with owner D
        // becomes (LD;LA;LB;)V.
        sendEvent.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, JOB_LISTENERS,
            NOTIFY_GLOBAL, "(L" + call.owner + ";" + call.desc.substring(1), false));
        sites[2]++;
        return;
      }
    }
  }

  /** private static void CloudReady_notifyGlobal(doit, listener, event):
   * if (SessionListeners.accepts(listener, event.getJob().CloudReady_session)) doit.notify(listener, event); */
  private static void emitNotifyGlobal(ClassVisitor cv, String doitOwner, String notifyDesc) {
    // Locals: 0 is the doit object, 1 is the listener and 2 is the event, matching the descriptor
    // built in redirectGlobalNotify.
    MethodVisitor mv = cv.visitMethod(
        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
        NOTIFY_GLOBAL, "(L" + doitOwner + ";" + notifyDesc.substring(1), null, null);
    mv.visitCode();
    Label skip = new Label();
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, IJOB_CHANGE_EVENT, "getJob",
        "()L" + JOB + ";", true);
    // getJob returns a Job, and the field is read through InternalJob, where the rewrite declared
    // it.
    mv.visitFieldInsn(Opcodes.GETFIELD, INTERNAL_JOB, SESSION_FIELD, SESSION_FIELD_DESC);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, SESSION_LISTENERS, "accepts",
        "(Ljava/lang/Object;Ljava/lang/Object;)Z", false);
    // When accepts returns false (0), control jumps past the notify straight to the return.
    mv.visitJumpInsn(Opcodes.IFEQ, skip);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, doitOwner, "notify", notifyDesc, true);
    mv.visitLabel(skip);
    mv.visitInsn(Opcodes.RETURN);
    // The zero values are placeholders; the writer's COMPUTE_FRAMES mode computes the real stack
    // and local sizes.
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Looks only at method declarations, so code, debug info and frames are skipped.
   */
  private static boolean hasMethod(byte[] classBytes, String method) {
    boolean[] found = {false};
    new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        if (method.equals(name)) found[0] = true;
        return null;
      }
    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    return found[0];
  }

  private static IllegalStateException anchorMissing(String owner, String anchor, String under) {
    return new IllegalStateException(
        "cloudready job-session-propagation: could not find " + anchor + " in "
            + owner.replace('/', '.') + " — " + under
            + " This transform is pinned to org.eclipse.core.jobs internals; failing loudly "
            + "rather than shipping a bundle whose session propagation is silently inert. "
            + "Re-point JobSessionPropagationTransformer at the new shape.");
  }

  private static boolean readsJobSessionField(byte[] classBytes) {
    return referencesJobSessionField(classBytes, Opcodes.GETFIELD);
  }

  private static boolean writesJobSessionField(byte[] classBytes) {
    return referencesJobSessionField(classBytes, Opcodes.PUTFIELD);
  }

  /**
   * Unlike the declaration checks, this one needs method bodies, so only debug info and frames are
   * skipped. A match on any method sets the flag.
   */
  private static boolean referencesJobSessionField(byte[] classBytes, int opcode) {
    boolean[] found = {false};
    new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitFieldInsn(int op, String owner, String fieldName, String fieldDesc) {
            if (op == opcode && INTERNAL_JOB.equals(owner) && SESSION_FIELD.equals(fieldName)) {
              found[0] = true;
            }
          }
        };
      }
    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    return found[0];
  }

  /** A class already carrying the field is already instrumented. */
  private static boolean hasSessionField(byte[] classBytes) {
    boolean[] found = {false};
    new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public FieldVisitor visitField(
          int access, String name, String desc, String signature, Object value) {
        if (SESSION_FIELD.equals(name)) found[0] = true;
        return null;
      }
    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    return found[0];
  }
}
