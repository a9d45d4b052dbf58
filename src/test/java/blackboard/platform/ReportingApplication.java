package blackboard.platform;

import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Test application: prints the host of the context the launcher set and ends with
 * SUCCESS_WITH_ERRORS (exit status 1).
 */
public class ReportingApplication implements Application
{
  public void init( ConfigurationService cfgService, String[] args )
  {
  }

  public ResultCode execute()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      // Goes to standard output, which launch collects together with the child's error output.
      System.out.println( "host=" + ctx.getVirtualHost().getHostname() );
    }
    catch ( PersistenceException e )
    {
      return ResultCode.FAILURE;
    }
    // Not SUCCESS, so the exit status (1) shows that this application's result reached the process
    // exit code.
    return ResultCode.SUCCESS_WITH_ERRORS;
  }

  public void abort()
  {
  }

  public StatusCode getStatusCode()
  {
    return StatusCode.OPERATING;
  }
}
