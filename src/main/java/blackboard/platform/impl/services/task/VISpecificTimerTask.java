package blackboard.platform.impl.services.task;

import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;

/**
 * <code>VISpecificTimerTask</code> derives from BbTimerTask. It enumerates over all virtual installations of the
 * server and runs the task only in those virtual installations that the task applies to. The Task implementation need
 * only implement runTask and may override appliesToVI. Otherwise, its identical to a BbTimerTask.
 */

public abstract class VISpecificTimerTask extends BbTimerTask
{
  @Override
  @SuppressWarnings("deprecation")
  public void init(TaskDescriptor td)
  {
    // initial startup configuration, if required
  }

  /**
   * The task execution method that will be executed each time the task is run. This will be called for each virtual
   * instance. The appliesToVI method may be overridden to restrict it to specific VIs.
   */
  @Override
  public void run()
  {
    BbServiceManager.State serviceState = BbServiceManager.getState();
    if(serviceState == BbServiceManager.State.STOPPING || serviceState == BbServiceManager.State.PRE_STOPPING)
    {
      // Skips all installations during shutdown, matching the check in TimerTaskProxy.
      return;
    }

    try
    {
      VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
      ContextManager cMgr = ContextManagerFactory.getInstance();
      List<VirtualInstallation> vList = vMgr.getAllVirtualInstallations();

      Iterator<VirtualInstallation> iter = vList.iterator();
      while(iter.hasNext())
      {

        VirtualInstallation vInst = iter.next();
        try
        {
          // Each installation runs under its own context, released in finally so the next
          // installation never inherits it.
          cMgr.setContext(vInst);

          if(appliesToVI(vInst))
          {
            runTask();
          }
        }
        catch(Exception e)
        {
          // A failure in one installation is logged and the loop moves on, so other installations
          // still run.
          LogServiceFactory.getInstance().logError("TimerTask failed", e);
        }
        finally
        {
          cMgr.releaseContext();
        }
      }
    }
    catch(Throwable e)
    {
      LogServiceFactory.getInstance().logError("Error in VISpecificTimerTask", e);
      // Do not swallow thread death
      ExceptionUtil.checkForThreadDeath(e);
    }
  }

  /**
   * Tells whether this task applies to the given virtual installation. A task loaded from a "/vi/" code source only
   * applies to the installation named in that path; any other task applies to all installations.
   * 
   * @param vInst
   * @return true if the task should run for the installation
   */
  public boolean appliesToVI(VirtualInstallation vInst) throws PrivilegedActionException
  {
    // Reading the code source may need permission the caller lacks, so it runs as a privileged
    // action.
    String codeSourceUrl = (String) AccessController.doPrivileged(new GetCodeSourcePrivilege(this));
    if(codeSourceUrl.contains("/vi/"))
    {
      String installationKey = vInst.getBbUid();
      // The trailing slash stops an installation whose id is a prefix of another from matching it.
      if(codeSourceUrl.contains("/vi/" + installationKey + "/"))
      {
        return true;
      }

      return false;
    }

    return true;
  }

  /**
   * Runs the task for the current virtual installation.
   */
  public abstract void runTask();

  /**
   * Used to get the code source location.
   * 
   */
  private static class GetCodeSourcePrivilege implements 
      PrivilegedExceptionAction<Object>
  {
    private final Object _obj;

    private GetCodeSourcePrivilege(Object obj)
    {
      _obj = obj;
    }

    @Override
    public Object run() throws Exception
    {
      return _obj.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
    }
  }
}
