package blackboard.platform.servlet.processing.impl;

import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.task.LongRunningTaskEvent;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.util.NamedThreadFactory;
import blackboard.util.ThreadUtil;
import blackboard.xml.XmlUtil;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the one-shot bulk threaded execution interface. All
 * threads are placed into the Thread Pool. Task Management is done via a
 * {@link LongRunningTaskCache}.
 * 
 */
public class LongRunningTaskThreadPoolServiceImpl implements LongRunningTaskThreadPoolService,
                                                             SingletonService {

    /**
     * Static and shared by every instance. It is null before serviceInit and after
     * serviceShutdown, and cache calls made at those times fail with a NullPointerException.
     */
    private static LongRunningTaskCache TASK_CACHE;

    // Configuration is currently bbconfig.properties file.
    private int _threadCount;
    private int _secondsToWait;
    private ExecutorService _threadPool;

    public LongRunningTaskThreadPoolServiceImpl() {
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.servlet.processing.LongRunningTaskThreadPoolService# executeTask(java.util.concurrent.Callable)
     */
    public Future<?> executeTask( Callable<?> aWorker ) {
        return executeTask( aWorker, true );
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.servlet.processing.LongRunningTaskThreadPoolService# executeTask(java.util.concurrent.Callable, boolean)
     */
    public Future<?> executeTask( Callable<?> aWorker, boolean storeTask ) {
        return submitTaskToPool(aWorker, storeTask);
    }

    public Future<?> executeTask(Callable<?> aWorker, boolean storetask, String threadName) {
      return submitTaskToPool(new ThreadNameCallable(aWorker, threadName), storetask);
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.servlet.processing.LongRunningTaskThreadPoolService# isFutureDone(java.lang.String)
     */
    public boolean isFutureDone( String id ) {
        Future<?> f = null;

        try {
            f = TASK_CACHE.getTaskById( id );
        }
        catch ( Exception e ) {
            LogHolder.LOG.logDebug(e.getMessage(), e);
        }

        // Returns false both for an unknown id and for a task still running, so the caller cannot
        // tell the two apart.
        return ( f != null ) && f.isDone();
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.servlet.processing.LongRunningTaskThreadPoolService# getFutureByKey(java.lang.String)
     */
    public Future<?> getFutureByKey( String id ) {
        Future<?> f = null;

        try {
            f = TASK_CACHE.getTaskById( id );
        }
        catch ( Exception e ) {
            LogHolder.LOG.logDebug(e.getMessage(), e);
        }

        // A finished or cancelled task is removed the first time it is fetched. Later calls with
        // the same id return null, so the caller must keep the returned Future.
        if ( f != null && ( f.isDone() || f.isCancelled() ) ) {
            TASK_CACHE.flushTaskByTaskId( id );
        }

        return f;
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.servlet.processing.LongRunningTaskThreadPoolService# getCallableByKey(java.lang.String)
     */
    public Callable<?> getCallableByKey( String id ) {
        return TASK_CACHE.getCallableById( id );
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.CorePlatformService# serviceShutdown()
     */
    public void serviceShutdown() {
        try {
            _threadPool.shutdown();

            // This gives running tasks up to _secondsToWait seconds to finish, then interrupts
            // whatever is still running.
            if ( !_threadPool.awaitTermination( _secondsToWait, TimeUnit.SECONDS ) ) {
                _threadPool.shutdownNow();
            }
        }
        catch ( InterruptedException ie ) {
            _threadPool.shutdownNow();
            // Restores the interrupt flag so the code that called shutdown can still see that it
            // was interrupted.
            Thread.currentThread().interrupt();
        }

        setTaskCache(null);
    }

    /*
     * (non-Javadoc)
     * @seeblackboard.platform.CorePlatformService# serviceInit(blackboard.platform.config.ConfigurationService)
     */
    public void serviceInit( ConfigurationService config ) {
      setTaskCache(LongRunningTaskCache.getInstance());
      ConfigurationService configService = ConfigurationServiceFactory.getInstance();
      String threadCountString = configService.getBbProperty("bbconfig.pleasewait.threadpool.size");
      String secondsString = configService.getBbProperty("bbconfig.pleasewait.seconds_to_wait");
      
      // Both values come from bbconfig properties. newFixedThreadPool rejects a thread count of
      // zero or less with an IllegalArgumentException.
      _secondsToWait = XmlUtil.parseInteger( secondsString );
      _threadCount = XmlUtil.parseInteger( threadCountString );
      _threadPool = Executors.newFixedThreadPool( _threadCount, new ContextPreservingThreadFactory() );
    }

    /**
     * Obtains the thread count.
     * 
     * @return The configured number of threads.
     */
    protected int getThreadCount() {
        return _threadCount;
    }

    /**
     * Sets the shared task cache instance.
     * 
     * @param tc
     */
    private static void setTaskCache( LongRunningTaskCache tc ) {
        TASK_CACHE = tc;
    }

    public Class<?> getServiceInterface() {
        return LongRunningTaskThreadPoolServiceImpl.class;
    }

    /**
     * Submit a task to the thread pool, and store in the future cache.
     * 
     * @param aWorker  The task to be run.
     * @param storeTask Indicates whether the worker task should be kept in the 
     *        cache. If <code>true</code>, will store the worker task in the
     *        cache for retrieval in the future, otherwise the task will not
     *        be stored.
     * @return The Future of the Callable Worker.
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    private Future<?> submitTaskToPool(Callable<?> aWorker, boolean storeTask) {
    	Callable<Object> task;
		// The monitoring state is checked once, at submit time. MonitoringCallable checks it again
		// when the task runs.
		if (TaskMonitorServiceFactory.getInstance().getMonitor().isMonitoring()) {
			task = new MonitoringCallable(aWorker);
		} else {
			task = new ContextPreservingCallable(aWorker);
		}
    	
        // Both wrappers are built on the submitting thread, so they capture that thread's class
        // loader and access control context.
        Future<?> future = _threadPool.submit( task );

        if ( storeTask ) {
            // The cache id is the Future's hashCode as a decimal string, and callers must get it
            // from the returned Future to look the task up later. Two Futures with the same hash
            // would overwrite each other's entries. The cache stores the unwrapped worker, not the
            // wrapper.
            TASK_CACHE.putTaskInCache( Integer.toString( future.hashCode() ), aWorker, future );
        }

        return future;
    }
    
    /**
     * Callable wrapper that provides the ability to name a Thread for the duration of Callable#call()
     * The thread's name will be reset after execution.
     * Optimally setting a thread name should be accomplished by the thread factory, but this
     * avoids changing the behavior of all the other threads in this ThreadPool.
     *
     */
    private static class ThreadNameCallable implements Callable<Object> {

      private final Callable<?> realCallable;
      private final String threadName;

      public ThreadNameCallable(Callable<?> target, String name)
      {
        this.realCallable = target;
        this.threadName = name;
      }

      public Object call() throws Exception {
        Thread thisThread = Thread.currentThread();
        String originalName = thisThread.getName();
        // The original name is restored in finally, so pooled threads do not keep a task's name
        // after the task ends, even when it throws.
        try
        {
          try
          {
            thisThread.setName(threadName);
          }
          catch(SecurityException e)
          {
            //do nothing we'll just leave the name as is
          }
          return realCallable.call();
        }
        finally
        {
          try
          {
            thisThread.setName(originalName);
          }
          catch(SecurityException e)
          {
            //do nothing here either the name couldn't be set on the thread it will continue to run
            //with its old thread name
          }
        }
      }

    }


    /**
     * Simple Thread Factory that indicates the source of the ThreadPool, and
     * the Application Context ClassLoader.
     * 
     * @see NamedThreadFactory for information on how threads are created.
     * 
     * @see LongRunningTaskThreadPoolService for more information.
     */
	private static class ContextPreservingThreadFactory extends NamedThreadFactory {
		public ContextPreservingThreadFactory() {
			super(LongRunningTaskThreadPoolServiceImpl.class.getSimpleName());
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = super.newThread(r);
			// Pool threads get this class's loader as their context loader.
			// ContextPreservingCallable still switches to the submitter's loader while each task
			// runs.
			thread.setContextClassLoader(getClass().getClassLoader());
			return thread;
		}
	}

	/**
	 * A Callable that ensures that the call to the delegate is routed through the {@link ThreadUtil#callWithContextClassLoader(Callable, ClassLoader)}
	 * using the context class loader of the thread that created the task. This ensures that
	 * on failed deserialization/classcastexceptions, the proper classloader is applied.
	 * <p>
	 * See {@link ObjectInputStream#resolveClass(ObjectStreamClass)}
	 */
	private static class ContextPreservingCallable implements Callable<Object> {
		protected final Callable<?> _delegate;
		private final ClassLoader _classLoader;
		
		/*
		 * The access control context in effect when the task is submitted is preserved
		 * and used while it is executing.
		 */
		private final AccessControlContext _accessControl = AccessController.getContext();  

		public ContextPreservingCallable(Callable<?> delegate) {
			// The loader is taken from the submitting thread at construction, before the task
			// moves to a pool thread.
			_classLoader = Thread.currentThread().getContextClassLoader();
			_delegate = delegate;
		}

		@Override
		public Object call() throws Exception {
			// Runs the delegate with the submitter's permissions, never with the wider permissions
			// of the pool thread.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws Exception {
					return ThreadUtil.callWithContextClassLoader(_delegate, _classLoader);
				}
			}, _accessControl);
		}
	}
	
	/**
	 * Publishes the LongRunningTaskEvent to the task monitor before and after calling
	 * {@link #_delegate}.
	 *
	 */
	private static class MonitoringCallable extends ContextPreservingCallable {
		public MonitoringCallable(Callable<?> delegate) {
			super(delegate);
		}

		@Override
		public Object call() throws Exception {
			TaskMonitorImpl monitor = (TaskMonitorImpl) TaskMonitorServiceFactory.getInstance().getMonitor();
			// The start time is taken before the start event, so the reported duration includes
			// the cost of firing it.
			long startTime = System.currentTimeMillis();
			if (monitor.isMonitoring()) {
				try {
					LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, _delegate);
					monitor.getMonitorSupport().fireEvent(event);
				} catch (Exception err) {
					LogHolder.LOG.logDebug(err.getMessage(), err);
				}
			}

			try {
				return super.call();
			} finally {
				if (monitor.isMonitoring()) {
					try {
						LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, _delegate, startTime, true);
						monitor.getMonitorSupport().fireEvent(event);
					} catch (Exception err) {
						LogHolder.LOG.logDebug(err.getMessage(), err);
					}
				}
			}
		}
	}

    /**
     * Holder class, so the log is looked up only the first time something is logged.
     */
    private static final class LogHolder {
        private static final Log LOG = LogServiceFactory.getInstance().getDefaultLog();
    }
}
