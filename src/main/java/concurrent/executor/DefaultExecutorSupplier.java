/*
 * Gives the default factory, which first calls InstanceHolder.getInstance() and then returns a new
 * single-thread scheduled executor on each call, wrapped so callers cannot reconfigure it.
 */
package concurrent.executor;

import gms.base.InstanceHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultExecutorSupplier implements ExecutorSupplier.Factory {
  @Override
  public final ScheduledExecutorService getBackgroundExecutor() {
    InstanceHolder.getInstance();

    return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1));
  }
}
