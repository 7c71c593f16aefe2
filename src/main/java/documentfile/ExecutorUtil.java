package documentfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil {

  /* Shuts the executor down and waits until its work has finished; the common pool is left alone. */
  public static void shutdownExecutor(ExecutorService service) {
    boolean terminated = false;
    boolean interrupted = false;
    // The common pool cannot be shut down and is skipped.
    if (service != ForkJoinPool.commonPool()) {
      terminated = service.isTerminated();
      if (!terminated) {
        service.shutdown();
        while (!terminated) {
          try {
            // Waits in one-day slices until termination.
            terminated = service.awaitTermination(1, TimeUnit.DAYS);
          } catch (InterruptedException ex) {
            // On the first interrupt stop the running tasks, then keep waiting
            if (!interrupted) {
              service.shutdownNow();
              interrupted = true;
            }
          }
        }
        // Restores the interrupt status swallowed while waiting, so the caller still sees it.
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
