/*
 * Lazily creates one shared Factory, which defaults to DefaultExecutorSupplier. Because
 * getInstance is synchronized, two first calls at the same time cannot create two instances.
 */
package concurrent.executor;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledExecutorService;

@Deprecated
public class ExecutorSupplier {
  private static Factory instance;

  public interface Factory {
    @Deprecated
    @NonNull
    ScheduledExecutorService getBackgroundExecutor();
  }

  @Deprecated
  @NonNull
  public static synchronized Factory getInstance() {
    if (instance == null) {
      instance = new DefaultExecutorSupplier();
    }

    return instance;
  }
}
