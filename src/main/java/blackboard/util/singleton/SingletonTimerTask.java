package blackboard.util.singleton;

import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;

/**
 * A scheduled task of which only one run happens at a time on all application servers: each run
 * goes through the {@link SingletonManager} under the task's lock id.
 */
public abstract class SingletonTimerTask extends BbTimerTask implements SingletonOperation
{
  private final String _lockId;
  private int _interval;

  protected SingletonTimerTask( String lockId )
  {
    _lockId = lockId;
  }

  @Override
  public void init( TaskDescriptor td )
  {
    // A descriptor without a period gives 0, which marks the task as not repeated.
    _interval = ( td.getPeriod() == null ) ? 0 : td.getPeriod().intValue();
  }

  @Override
  public void run()
  {
    // Every timer run goes through the manager, so a non-serial run is skipped while the lock is
    // held elsewhere.
    SingletonManager.execute( this );
  }

  public String getLockId()
  {
    return _lockId;
  }

  public int getInterval()
  {
    return _interval;
  }
}
