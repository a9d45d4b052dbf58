package blackboard.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This thread pool factory is used to obtain named thread pools.
 * NOTE: it is a wrapper around various Executors methods.
 * @see NamedThreadFactory 
 */
public class ThreadPoolFactory {

	  public static ExecutorService getThreadPool(String poolName, int threadCount){
		  // threadCount sets a fixed pool size; threads are created lazily and named by
		  // NamedThreadFactory.
		  return Executors.newFixedThreadPool(threadCount, new NamedThreadFactory(poolName));
	  }
}
