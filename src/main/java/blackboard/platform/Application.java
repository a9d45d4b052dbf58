package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;

/**
 * Interface to a generic application command line program. This interfaces along
 * with the ApplicationLauncher class, allows for the generic starting of command
 * line driven programs. This interface is referenced by the java -A flag.
 * 
 * java blackboard.platform.ApplicationLauncher -S serviceConfig -A
 * blackboard.platform.Application -C configFile
 * 
 * This interface makes the ApplicationLauncher flow control robust in terms of
 * the ability for the Application to allow for normal configuration and
 * shutdown while still returning the correct return codes.  The
 * core principal is, do not allow the Application to know about any virtual
 * installations, resources or other things outside of it's pool of information
 * provided by BbServiceManager.
 * 
 * This is what ApplicationLauncher is for so that things like producing error
 * logs and virtual installation handling are kept outside the Application world.
 * 
 * @see ApplicationLauncher
 */
@PublicAPI
public interface Application
{
  
  /**
   * This is called to initialize the Application. Configuration is available
   * through the open ConfigurationService; the remaining command line
   * arguments are passed in args.
   */
  public void init(ConfigurationService cfgService, String args[])
      throws InitializationException;
  
  /**
   * The is called to execute the program's main behavior. 
   * @see ResultCode
   */
  public ResultCode execute() throws BbServiceException;

  /**
   * This is the ability to abort the program. It is called from a shutdown
   * hook when the launcher is interrupted. Implementation of this method should
   * include state control of the Application, typically in the form of a
   * boolean work state flag. 
   */
  public void abort();
  
  /**
   * The status code represents the state of the program for monitoring purposes.
   */
  public StatusCode getStatusCode();  
}
