package blackboard.platform.servlet.processing;

import blackboard.platform.CorePlatformService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs work that outlasts a request on a shared thread pool; stored tasks can be looked up again
 * by their id.
 */
public interface LongRunningTaskThreadPoolService extends CorePlatformService
{
  public Future<?> executeTask(Callable<?> aWorker);

  /**
   * With storeTask true the task is kept so isFutureDone, getFutureByKey and getCallableByKey can
   * find it by id.
   */
  public Future<?> executeTask(Callable<?> aWorker, boolean storeTask);

  public Future<?> executeTask(Callable<?> aWorker, boolean storeTask, String threadName);

  public boolean isFutureDone(String id);

  public Future<?> getFutureByKey(String id);

  public Callable<?> getCallableByKey(String id);
}
