package blackboard.persist.registry;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Helper Scheduled Task for SystemRegistry -updates SystemRegistry cache
 * 
 */
public class SystemRegistryUpdateCacheTask extends SingletonTimerTask
{
    /**
     * Lock name passed to the singleton timer task; every instance built with the public
     * constructor uses this same lock.
     */
    private final static String LOCK_ID = "bb.systemregistry.updatecache.task";

    /**
     * Set only in init, so execute relies on init having run first or logging a failure would
     * throw a NullPointerException.
     */
    protected Log _log;


    /**
     * Constructor
     */
    public SystemRegistryUpdateCacheTask()
    {
        // Every default-constructed task shares LOCK_ID.
        this(LOCK_ID);
    }

    /**
     * Constructor that takes the lock ID string.
     * @param lockId
     */
    SystemRegistryUpdateCacheTask(String lockId)
    {
        // Package-private so that code in this package can run the task under a different lock
        // name.
        super( lockId );
    }

    /**
     * Scheduled Task init method
     *
     * @param td task descriptor
     */
    @Override
    public void init(TaskDescriptor td)
    {
        // Calls the superclass first so the singleton task's own setup from the descriptor runs
        // before the log is set.
        super.init(td);
        // The log is created here rather than in the constructor, so it is only available once the
        // scheduler has called init.
        _log = LogServiceFactory.getInstance().getDefaultLog();
    }

    /**
     * This is the scheduled task implementation,
     * in which we request the SystemRegistryEntries, to refresh the cache
     *
     * @throws Exception
     */
    @Override
    public void execute() throws Exception {
        // Any failure is caught and logged instead of thrown, so one failed refresh does not
        // escape execute; the next scheduled run tries again.
        try {
            // just load the SystemRegistry using the default loader
            // - the Object is not actually used.
            // - It is just easier to call a loader method that refreshes the cache.
            SystemRegistryEntryDbLoader.Default.getInstance().loadRegistry();
        }
        catch (Exception e)
        {
            // log, not rethrowing the exception
            _log.logError(getClass().getName(), e);
        }

    }
}
