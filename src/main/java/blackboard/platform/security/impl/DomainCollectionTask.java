/*
 * Recalculates domain collections on a timer: runTask hands this object to SingletonManager, which
 * is given the fixed lock id from getLockId and calls execute, which loads the domains with
 * getDomains(true) and asks each one to recalculate its collections.
 */
package blackboard.platform.security.impl;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.VISpecificTimerTask;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

/**
 * Recalculate domain collections
 */
@BackendProcess
public class DomainCollectionTask extends VISpecificTimerTask implements SingletonOperation
{
  public final static String LOCK_ID = "bb.domain.calculation";

  private int _delayInterval;

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);

    // getInterval returns this stored period, so init must run before the timer reads the
    // interval.
    _delayInterval = td.getPeriod().intValue();
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }

  @Override
  public void runTask()
  {
    // Domain work goes through SingletonManager, keyed by LOCK_ID, rather than calling execute
    // directly.
    SingletonManager.execute(this);
  }

  @Override
  public String getLockId()
  {
    return LOCK_ID;
  }

  @Override
  public void execute() throws Exception
  {
    runDomainUpdate();
  }

  /**
   * Go through the domains and run any calculations that are needed
   */
  private void runDomainUpdate()
  {
    DomainManager dm = DomainManagerFactory.getInstance();

    try
    {
      for(Domain d : dm.getDomains(true))
      {
        d.calculateCollections();
      }
    }
    catch(Exception e)
    {
      // An exception from any domain ends the loop, so the remaining domains are skipped, yet the
      // message names only loading.
      LogServiceFactory.getInstance().logError("Error populating domains: could not load domains", e);
    }
  }
}
