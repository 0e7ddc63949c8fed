/*
 * Coordinates task execution between calling threads, a dedicated dispatcher thread and a looper
 * thread. The looper is the main looper, or a private HandlerThread when none exists. A lazily
 * created singleton starts the dispatcher thread, which drains queued sync jobs. ownerId and a
 * nesting depth, guarded by one static lock, let a single thread run tasks at a time. Main-thread
 * work is queued in pendingSyncJobs and drained either by a posted runnable or by the looper
 * thread itself while it waits. Async tasks wait until an owner releases and then go through the
 * main-thread path.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks on one of Apptimize's internal threads or posts async tasks to the main thread.
 */
public class ThreadDispatcher {
	private static final String tag = ThreadDispatcher.class.getSimpleName();
	/**
	 * Public and mutable. setLevel only picks ON or OFF, so MAIN_THREAD is reached only by
	 * assigning the field directly.
	 */
	public static DispatchLevel level = DispatchLevel.ON;

	/**
	 * Guards ownerId, depth and the queues, and is also the monitor every waiting thread sleeps
	 * on. Changes that can unblock others are followed by notifyAll.
	 */
	private static final Object lock = new Object();
	private static ThreadDispatcher instance = null;
	private static final String[] strings;

	static {
		// Fills the four slots of strings in order 0 through 3, XORing each character of one
		// encoded text with a five-value key chosen by position mod 5, and stops after slot 3.
		String[] all = new String[4];
		String[] target = all;
		int index = 0;
		String encoded = "";
		int nextState = -1;
		decoding:
		while (true) {
			int state = nextState;
			char[] buffer = encoded.toCharArray();
			int length = buffer.length;
			int position = 0;
			int end = length;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] current = buffer;
					int slot = position;
					while (true) {
						char ch = current[slot];
						int keyByte;
						switch (position % 5) {
							case 0:
								keyByte = 41;
								break;
							case 1:
								keyByte = 57;
								break;
							case 2:
								keyByte = 78;
								break;
							case 3:
								keyByte = 119;
								break;
							default:
								keyByte = 45;
								break;
						}
						current[slot] = (char) (ch ^ keyByte);
						position++;
						if (end != 0) {
							break;
						}
						current = buffer;
						slot = end;
					}
					phase = 1;
					continue;
				}
				if (end <= position) {
					String decoded = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = decoded;
							target = all;
							index = 2;
							encoded = "";
							nextState = 1;
							continue decoding;
						case 1:
							target[index] = decoded;
							target = all;
							index = 3;
							encoded = "";
							nextState = 2;
							continue decoding;
						case 2:
							target[index] = decoded;
							break decoding;
						default:
							target[index] = decoded;
							target = all;
							index = 1;
							encoded = "";
							nextState = 0;
							continue decoding;
					}
				}
				phase = 0;
			}
		}
		strings = all;
	}

	/**
	 * Identifies the one thread that may block in enqueueSyncJob and that drains pendingSyncJobs
	 * from runJob.
	 */
	private long looperThreadId;
	private Looper looper;

	private HandlerThread workerThread;
	/**
	 * Id of the thread currently running tasks, or null when free. depth counts nested
	 * acquisitions by that owner, so the owner releases only at its outermost exit.
	 */
	private Long ownerId = null;
	private int depth = 0;
	/**
	 * Compared against thread ids as the dispatcher thread's id. Unboxing it while null throws, so
	 * it must be set before getCount or the ownership checks use it.
	 */
	Long counter = null;
	boolean running = false;

	/**
	 * Main-thread jobs whose submitters block until the job is marked done.
	 */
	private final Queue<MainThreadJob> pendingSyncJobs = new ConcurrentLinkedQueue<MainThreadJob>();
	/**
	 * Run only when an owner fully releases, or after the dispatcher thread finishes a sync job.
	 */
	private final Queue<BaseTask> asyncTasks = new ConcurrentLinkedQueue<BaseTask>();
	private final Queue<SyncJob> syncJobs = new ConcurrentLinkedQueue<SyncJob>();

	private ThreadDispatcher() {
		looper = Looper.getMainLooper();
		if (looper == null) {
			// Without a main looper, a private HandlerThread named strings[3] supplies the looper
			// that main-thread jobs are posted to.
			workerThread = new HandlerThread(strings[3]);
			workerThread.start();
			looper = workerThread.getLooper();
		}
		looperThreadId = looper.getThread().getId();
	}

	/**
	 * Set the level at which the thread will run tasks
	 * @param on
	 */
	public static void setLevel(boolean on) {
		level = on ? DispatchLevel.ON : DispatchLevel.OFF;
	}

	/**
	 * Runs the task inline, or on the main thread when the level asks for it.
	 * @param task
	 */
	public static void dispatch(BaseTask task) {
		// Unless the level is MAIN_THREAD, the task runs inline and normally stops there. With
		// Apptimize.controlFlag set, it then also runs through runOnMain, so it runs twice.
		if (level != DispatchLevel.MAIN_THREAD) {
            runInline(task);
            if (!Apptimize.controlFlag) {
				return;
			}
        }
		runOnMain(task);
	}

	public static long getCount() {
		// Returns counter, the dispatcher thread's id, not a count.
		return getInstance().getDispatcherThreadId();
	}

	/**
	 * Queue the task for the dispatcher thread
	 * @param task
	 */
	public static void submit(BaseTask task) {
		getInstance().enqueueSyncJob(task, 0);
	}

	/**
	 * Queue the task for the dispatcher thread and, on the looper thread, wait for it
	 * @param task
	 * @param blockingTimeoutMs
	 */
	public static void submitWithTimeout(BaseTask task, int blockingTimeoutMs) {
		getInstance().enqueueSyncJob(task, blockingTimeoutMs);
	}

	/**
	 * Run the task inline with the calling thread
	 * @param task
	 */
	public static void runInline(BaseTask task) {
		getInstance().runJob(task);
	}

	/**
	 * Run the task on the main thread. If already on the main thread, the task is run inline.
	 * @param task
	 */
	public static void runOnMain(BaseTask task) {
		getInstance().dispatchSyncToMainThread(task);
	}

	/**
	 * Queue the task to run on the main thread later.
	 * @param task
	 */
	public static void postAsync(BaseTask task) {
		getInstance().enqueueAsync(task);
	}

	private static ThreadDispatcher getInstance() {
		// Creation and thread start both happen under the lock, so a racing first caller waits
		// until startThread has returned.
		synchronized (lock) {
			if (instance == null) {
				instance = new ThreadDispatcher();
				instance.startThread();
			}
		}

		return instance;
	}

	private long getDispatcherThreadId() {
		return counter;
	}

	private void startThread() {
		// startThread returns only after the latch handed to DispatcherLoop is counted down. An
		// interrupt is logged and startThread returns without waiting further.
		final CountDownLatch latch = new CountDownLatch(1);
		final Thread thread = new Thread(new DispatcherLoop(this, latch));
		thread.setName(tag);
		// Priority 9 sits between normal (5) and maximum (10).
		thread.setPriority(9);
		thread.start();

		try {
			latch.await();
		} catch (InterruptedException e) {
			ApptimizeLogger.errorGated(tag, strings[0] + e);
		}
	}

    /**
     * Loop run on the dispatcher thread while running is true. Each turn, under the lock, takes
     * one of three paths. It takes the next job if one is queued and the dispatcher is free or
     * already owned by this thread, claiming ownership with depth 1. It releases ownership and
     * wakes waiters once the queue is empty. Otherwise it waits. Jobs run outside the lock.
     */
    final void drainSyncJobs() {
        final boolean flag = Apptimize.controlFlag;
		while (running) {
			try {
                SyncJob job = null;
				synchronized (lock) {
					if ((!syncJobs.isEmpty()) &&
                            (ownerId == null || ownerId.longValue() == counter.longValue())) {
						ownerId = counter;
						depth = 1;
						job = syncJobs.poll();
					} else if ((syncJobs.isEmpty()) && (ownerId != null && ownerId.longValue() == counter.longValue())) {
						ownerId = null;
						depth = 0;
						lock.notifyAll();
                        // With controlFlag set, it waits right after releasing instead of looping
                        // back to check the queue.
                        if (flag) {
                            lock.wait();
                        }
					} else {
						lock.wait();
					}
				}

                if (job != null) {
                    try {
                        ThreadPoolFactory.runWithTag(tag, job.task);
                    } finally {
                        // Marked done even when the task throws, so a blocked submitter can stop
                        // waiting.
                        job.done = true;
                    }
                    // also must run the main thread's queue here
                    drainAsync();
                }
            } catch (Exception e) {
                ApptimizeLogger.errorGatedThrowable(tag, strings[1], e);
                // With controlFlag set, the first exception ends the loop; otherwise it is logged
                // and the loop continues.
                if (flag) {
                    break;
                }
			}
		}
	}

	/**
	 * Queues a job for the dispatcher thread and wakes it. Only a positive timeout on the looper
	 * thread blocks. While blocked, that thread keeps running main-thread jobs, so a dispatcher
	 * job that needs the main thread can still finish. Example: with a timeout of 200 and the job
	 * unfinished after one 200 ms wait, the remaining time drops to zero or below and it returns
	 * with the job still queued.
	 */
	private void enqueueSyncJob(BaseTask task, int blockingTimeoutMs) {
        final boolean flag = Apptimize.controlFlag;
		final SyncJob job = new SyncJob(this, task);

		synchronized (lock) {
			syncJobs.add(job);
			lock.notifyAll();
		}

		if (blockingTimeoutMs > 0) {
			final long thisThread = Thread.currentThread().getId();

			// Only the looper thread waits, running main-thread jobs meanwhile.
			if (looperThreadId != thisThread) {
				return;
			}

			final long deadline = System.currentTimeMillis() + blockingTimeoutMs;
            while (blockingTimeoutMs > 0  && !job.done) {
				synchronized (lock) {
					if (!job.done &&
                            pendingSyncJobs.isEmpty()) {
						try {
                            lock.wait(blockingTimeoutMs);
						} catch (InterruptedException e) {
                            // NOP
						}
					}
				}

                drainQueue();
                // Recomputed from the fixed deadline, so repeated wakeups never extend the total
                // wait.
                blockingTimeoutMs = (int) (deadline - System.currentTimeMillis());

                if (flag) {
                    break;
                }
            }
		}
	}

	/**
	 * Runs the task on the caller's thread once that thread may own execution. That holds if it is
	 * the dispatcher thread, if nobody owns it and no sync job is queued, or if it already owns
	 * it, in which case depth grows. Otherwise the thread waits on the lock and retries. The
	 * looper thread drains main-thread jobs every round, so an owner that is waiting on the main
	 * thread can progress.
	 */
	private void runJob(BaseTask task) {
        final boolean flag = Apptimize.controlFlag;
		final long thisThread = Thread.currentThread().getId();
		while (task != null) {
			boolean didAcquire = false;
			try {
				synchronized (lock) {
					if (thisThread == counter ||
                            (ownerId == null && syncJobs.isEmpty()) ||
							(ownerId != null && ownerId == thisThread)) {
						ownerId = thisThread;
						depth++;
						didAcquire = true;
					}
				}

				// Drain the thread queue if possible
				if (looperThreadId == thisThread) {
					drainQueue();
				}

				if (didAcquire) {
					try {
						if (DebugLog.tracer != null) {
							DebugLog.tracer.taskStarted(task);
						}
						task.run();
						// Clearing task ends the loop after a successful run. If run throws, the
						// exception propagates after the finally blocks release ownership.
						task = null;
					} finally {
						if (DebugLog.tracer != null) {
							DebugLog.tracer.taskFinished();
						}
					}
				} else {
					synchronized (lock) {
						if (ownerId != null &&
                                ownerId != thisThread &&
                                (looperThreadId != thisThread || pendingSyncJobs.isEmpty())) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								// NOP
							}
						}
					}
				}
			} finally {
				if (didAcquire) {
					boolean resetThread = false;
					try {
						synchronized (lock) {
							--depth;
							if (depth == 0) {
								resetThread = true;
							}
						}

						// At the outermost exit, async tasks are dispatched before ownerId is
						// cleared, so they run while this thread still owns execution.
						if (resetThread) {
							drainAsync();
						}
					} finally {
						if (resetThread) {
							synchronized (lock) {
								ownerId = null;
								lock.notifyAll();
							}
						}
					}
				}
			}
            // With controlFlag set, only one attempt is made, and a task that could not acquire
            // ownership is never run.
            if (flag) {
                return;
            }
        }
	}


	/**
	 * Runs queued main-thread jobs one at a time, polling under the lock but running outside it.
	 * Each job is marked done and its waiting submitter is notified. Returns how many jobs ran.
	 */
	final int drainQueue() {
		int jobsRun = 0;
		MainThreadJob job;
		do {
			job = null;
			synchronized (lock) {
				if (!pendingSyncJobs.isEmpty()) {
					job = pendingSyncJobs.poll();
				}
			}
			if (job != null) {
				++jobsRun;
				try {
					ThreadPoolFactory.runWithTag(tag, job.task);
				} finally {
					// notify is enough because dispatchSyncToMainThread, the submitter, is the
					// only thread waiting on the job's monitor.
					synchronized (job) {
						job.done = true;
						job.notify();
					}
				}
			}
		} while (job != null);

		return jobsRun;
	}

	/**
	 * Each async task goes through dispatchSyncToMainThread, so a caller off the main thread
	 * blocks until each one has finished.
	 */
	private void drainAsync() {
		BaseTask job;

		do {
			job = null;
			synchronized (lock) {
				job = asyncTasks.poll();
			}

			if (job != null) {
				dispatchSyncToMainThread(job);
			}
		} while (job != null);
	}

	/**
	 * Runs inline when already on the main thread. Otherwise it queues a job, wakes lock waiters
	 * so a blocked looper thread can drain it, posts the drainer to the looper, and waits until
	 * the job is done. Interrupts are logged and the wait resumes, so it never returns before the
	 * job finishes.
	 */
	private void dispatchSyncToMainThread(BaseTask task) {
		MainThreadJob job;

		if (ExternalStorageDirs.isOnMainThread()) {
			try {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.mainTaskStarted(task);
                }
				task.run();
			} finally {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.taskFinished();
                }
			}
			return;
		}

		job = new MainThreadJob(task);

		synchronized (lock) {
			pendingSyncJobs.add(job);
			lock.notifyAll();
		}

		// A new Handler is made per call, but every post shares the single postRunnable instance.
		Handler handler = new Handler(looper);
		handler.post(postRunnable);

		synchronized (job) {
			while (!job.done) {
				try {
					job.wait();
				} catch (InterruptedException e) {
					ApptimizeLogger.errorSecondaryThrowable(tag, strings[2], e);
				}
			}
		}
	}

    private BaseTask postRunnable = new MainThreadDrainer(this);

	private void enqueueAsync(BaseTask task) {
		synchronized (lock) {
			// notifyAll wakes the dispatcher thread, but the task still waits until an owner
			// releases or a sync job completes.
			asyncTasks.add(task);
			lock.notifyAll();
		}
	}
}
