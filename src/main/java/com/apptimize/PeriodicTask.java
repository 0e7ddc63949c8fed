package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicTask {

  private final BaseTask task;
  long period; //(ms) timestamp the elapsed time is measured from
  private long delay; //(ms) delay for waiting until the next scheduled execution

  private final ScheduledExecutorService executor;
  private boolean paused = true;
  private boolean cancelled = false;
  private boolean restartPending = false;

  private ScheduledFuture<?> future;

  PeriodicTask(ScheduledExecutorService executor, BaseTask task, Long lastRun) {
    this.task = new PeriodicRunnable(this, task);
    this.executor = executor;
    if (lastRun != null) {
      this.period = lastRun;
    }
  }

  /**
   * Stop re-executing the task and remove it from the executor's queue
   */
  public synchronized void cancel() {
    if (cancelled) {
      return;
    }
    cancelFuture();
    cancelled = true;
  }

  /**
   * Schedule a paused task, correcting the first delay by the elapsed time
   */
  public synchronized void pause() {
    if (cancelled || !paused) {
      return;
    }
    cancelFuture();
    schedule(null);
    this.paused = false;
  }

  /**
   * Schedule a paused task, waiting a full delay before the first execution
   */
  public synchronized void resume() {
    if (cancelled || !paused) {
      return;
    }
    cancelFuture();
    schedule(delay);
    paused = false;
  }

  /**
   * Run the task without delay, or on the next scheduling if it is paused
   */
  public synchronized void restart() {
    if (cancelled) {
      return;
    }
    restartPending = true;
    if (paused) {
      return;
    }
    cancelFuture();
    schedule(null);
  }

  public synchronized void setDelay(long delay) {
    if (cancelled) {
      return;
    }
    this.delay = delay;
    if (paused) {
      return;
    }
    cancelFuture();
    schedule(null);
  }

  private void cancelFuture() {
    if (future != null) {
      future.cancel(false);
      future = null;
    }
  }

  private void schedule(Long firstDelay) {
    int mode = ScheduleFlags.mode;
    long delay;
    if (restartPending) {
      delay = 0;
      restartPending = false;
      if (mode == 0) {
        future = executor.scheduleWithFixedDelay(task, delay, this.delay, TimeUnit.MILLISECONDS);
        return;
      }
    }
    if (firstDelay != null) {
      delay = firstDelay;
      if (mode != 0) {
        delay = this.delay - (System.currentTimeMillis() - period);
      }
    } else {
      long elapsedTime = System.currentTimeMillis() - period;
      delay = this.delay - elapsedTime;
    }
    delay = Math.max(delay, 0);
    delay = Math.min(delay, this.delay);
    future = executor.scheduleWithFixedDelay(task, delay, this.delay, TimeUnit.MILLISECONDS);
  }
}
