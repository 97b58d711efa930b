package com.raltavik.face;

import java.util.concurrent.Executor;

/**
 * Executor that forwards to a delegate until {@link #shutdown()}; after that nothing more runs,
 * not even the tasks already handed to the delegate.
 */
public class TaskExecutor implements Executor {
  private final Executor delegate;
  private volatile boolean shutdown;

  public TaskExecutor(Executor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void execute(Runnable command) {
    if (shutdown) {
      return;
    }
    delegate.execute(
        () -> {
          if (!shutdown) {
            command.run();
          }
        });
  }

  public void shutdown() {
    shutdown = true;
  }
}
