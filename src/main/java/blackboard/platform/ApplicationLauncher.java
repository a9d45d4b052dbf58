package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.system.event.SystemLifecycleEventHandler;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.ExceptionUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Class for invoking command-line programs launched with the Java interpreter. In parsing the command line args,
 * the ApplicationLauncher can detect -V and -B flags for Provider mode local execution as well as -S flags and a
 * -A flag for configuration and execution of an application class with the appropriate ServiceConfig and application
 * configuration.
 * <P>
 * The arguments are as follows:
 * <table>
 *   <tr>
 *     <td>S</td><td>The application-specific service configuration required.</td>
 *   </tr>
 *   <tr>
 *     <td>A</td><td>The application name to run.</td>
 *   </tr>
 *   <tr>
 *     <td>C</td><td>The application-specific configuration file to be loaded into the properties. If null, only
 *              the default application configuration data will be loaded.</td>
 *   </tr>
 *   <tr>
 *     <td>V</td><td>The virtual host for provider mode execution.</td>
 *   </tr>
 *   <tr>
 *     <td>B</td><td>The BbUid key.</td>
 *   </tr>
 *   <tr>
 *     <td>P</td><td>The password for remote access.</td>
 *   </tr>
 *   <tr>
 *     <td>L</td><td>Level checking, on or off.</td>
 *   </tr>
 * </table>
 */
@PublicAPI
public class ApplicationLauncher
{
  public final static String PARSE_ARGS = "S:A:C:V:P:B:L:";

  public final static String ERROR_MSG =
    "Invalid parameter list provided.{0}Flags {1} required.{0}Flags {2} optional.{0}Provided {3}{0}Review documentation.";
  
  /**
   * Context attribute key for the application class name
   */
  public static final String APPLICATION_NAME = "ApplicationLauncher.applicationName";
  
  public static void main(String[] args)
  {
    LongOpt[] long_options = new LongOpt[0];
    // Getopt receives a copy so its argument permuting leaves args intact for the pass-through
    // list below.
    Getopt opt = new Getopt("ParseArgs", getArrayCopy(args), PARSE_ARGS,
                            long_options);

    // Disable Getopt error messages - handling all error reporting ourselves
    opt.setOpterr(false);

    int c;
    Log log = null;
    String logFileName = "";
    String errorMsg = null;
    String serviceConfig = null;
    String applicationClass = null;
    String applicationConfig = null;
    String host = null;
    String bbuid = null;
    String pwd = null;
    Boolean doLevelChecking = Boolean.TRUE;
    
    BbSystemWrapper.println("");
    
    while( (c = opt.getopt()) != -1 )
    {
      switch(c)
      {
        case 'S':
          serviceConfig = opt.getOptarg();
          break;
        case 'A':
          applicationClass = opt.getOptarg();
          break;
        case 'V':
          host = opt.getOptarg();
          break;
        case 'B':
          bbuid = opt.getOptarg();
          break;
        case 'P':
          pwd = opt.getOptarg();
          break;
        case 'C':
          applicationConfig = opt.getOptarg();
          break;
        case 'L':
          // Any value other than "off" keeps level checking on.
          String state = opt.getOptarg();
          
          if(state.equalsIgnoreCase("off"))
          {
            doLevelChecking = Boolean.FALSE;
          }
          
          break;
        default:
          // ignore
          break;
      }
    }

    List<String> passThruArgs = new ArrayList<String>(); 
    // Every argument except -L and the value after it is forwarded to the application, so -S, -A,
    // -C, -V, -B and -P reach it too.
    for(int i = 0; i < args.length; i++)
    {
      if(!args[i].equals("-L"))
      {
        passThruArgs.add(args[i]);
      }
      else
      {        
        // Skips the -L value; this only works when the value is a separate argument such as "-L
        // off", not "-Loff".
        i++;
      }
    }
        
    // FAILURE is kept when anything before execute throws, so the error is attached to it and the
    // process exits with its status.
    ResultCode rCode = ResultCode.FAILURE;
       
    try
    {
      if( (serviceConfig == null) || (applicationClass == null ) )
      {
        String req      = "{-S:Service Configuration File,-A:Application class}";
        String optional =
            "{-V:Virtual Host,-B:BbUid Key,-C:Application Configuration File,-P:Password,-L:on/off}";
        String provided = "-S " + serviceConfig;
        provided += " -A " + applicationClass;
        provided += " -V " + host;
        provided += " -B " + bbuid;
        provided += " -C " + applicationConfig;
        // The password is masked so it never appears in the error text.
        provided += " -P " + (pwd == null ? "null" : "*****");
        Object[] msgVals = {PlatformUtil.EOL(), req, optional, provided};
        errorMsg = MessageFormat.format(ERROR_MSG, msgVals);
        throw new InitializationException(errorMsg);
      }
      

      Properties bbprops = new Properties();
      addSetting(bbprops, "remote.access.domain", host);
      addSetting(bbprops, "remote.access.password", pwd);

      //we need to init before since we have to try creating the Application
      BbServiceManager.init(serviceConfig, bbprops, doLevelChecking.booleanValue());
      fireReadyForRequests();

      File aConfig = null;

      if(applicationConfig != null)
        aConfig = new File(applicationConfig);

      // The class must have a public no-argument constructor and implement Application, or the
      // catch below records the failure.
      Application app = (Application)Class.forName(applicationClass).newInstance();

      if(aConfig != null)
        ConfigurationServiceFactory.getInstance().addCustomProperties(applicationConfig, aConfig, false);
      
      // Context must be set before init so the application starts inside the selected virtual
      // host.
      setRunningContext(host);
      setContextApplicationName(applicationClass);
      
      app.init(ConfigurationServiceFactory.getInstance(), passThruArgs.toArray(new String[passThruArgs.size()]));

      ManagedOSInterrupt mi = new ManagedOSInterrupt(app);
      Thread lInterrupt = new Thread(mi, "ManagedOSInterrupt");
      // The hook calls abort when the JVM is shut down, e.g. on interrupt, while execute is
      // running.
      Runtime.getRuntime().addShutdownHook(lInterrupt);

      rCode = app.execute();
      // Context is released only when both host and bbuid were given; it is skipped if execute
      // throws.
      releaseRunningContext(host, bbuid);
    }
    catch(InitializationException ie)
    {
      rCode.setError(ie);
    }
    catch(Throwable t)
    {
      // ThreadDeath is handed back to ExceptionUtil instead of being recorded as an application
      // error.
      ExceptionUtil.checkForThreadDeath(t);
      rCode.setError(t);
    }
    finally
    {
      // Look up the logger before shutdown; it may not be available if the
      // services were never initialized.
      try
      {
        log = LogServiceFactory.getInstance();
        logFileName = log.getLogFileName();
      }
      catch(RuntimeBbServiceException re) {}

      // Errors go to both console and log only when a logger could be obtained; otherwise they are
      // printed alone.
      if(rCode != ResultCode.SUCCESS && log != null && rCode.getError() != null)
      {
        // log the error out to the console
        errorMsg = rCode.getError().getLocalizedMessage();

        if(StringUtil.isEmpty(errorMsg))
        {
          errorMsg = rCode.getMessage();
        }
       
        BbSystemWrapper.println(errorMsg);
        BbSystemWrapper.println("Review log " + logFileName + " for details");

        // then log out in the log
        log.logError(rCode.getError().getLocalizedMessage(), rCode.getError());
      }
      else
      {
        if(rCode.getError() != null)
        {
          BbSystemWrapper.println("Error running app: " + rCode.getError().getLocalizedMessage());
        }
        else if(StringUtil.notEmpty(rCode.getMessage()))
        {
          BbSystemWrapper.println(rCode.getMessage());
        }
      }
      
      // Services are shut down on every path before the exit below.
      BbServiceManager.shutdown();
    }
    // The exit status comes from the ResultCode, so callers see FAILURE unless execute returned
    // success.
    System.exit(rCode.getExitStatus());
  }

  /**
   * The started program is ready: tells the system lifecycle handlers (extension point
   * blackboard.platform.systemLifecycleEventHandler), so the services get learnStartupComplete and
   * deferred threads start.
   */
  static void fireReadyForRequests()
  {
    Collection<SystemLifecycleEventHandler> handlers =
        ExtensionRegistryFactory.getInstance().getExtensions(SystemLifecycleEventHandler.EXTENSION_POINT);
    for (SystemLifecycleEventHandler handler : handlers)
    {
      handler.readyForRequests();
    }
  }

  /**
   * Utility method to set the application name in the context
   * @param applicationClass
   */
  private static void setContextApplicationName(String applicationClass)
  {
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      cm.getContext().setAttribute(APPLICATION_NAME, applicationClass);
    }
    catch(Exception e)
    { /*ignore errors, if they happened, we'll just skip setting the context name*/
      
    }
  }

  private static void addSetting(Properties props, String label, String value)
  {
    if (value != null)
      props.setProperty(label, value);
  }

  private static void releaseRunningContext(String host, String bbuid)
  {
    if (!StringUtil.isEmpty(host) && !StringUtil.isEmpty(bbuid))
    {
      ContextManagerFactory.getInstance().releaseContext();
    }
  }

  static void setRunningContext(String hostName)
  {
    VirtualHost vHost = null;
    ContextManagerServerImpl cMgr = null;

    try
    {
      // Without a server context manager no context is set, and the application runs without one.
      cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    }
    catch (RuntimeBbServiceException e)
    {
      return;
    }

    try
    {
      VirtualInstallationManager vMgr =
          VirtualInstallationManagerFactory.getInstance();
      if (StringUtil.notEmpty(hostName))
      {
        vHost = vMgr.getVirtualHost(hostName);
      }
      else
      {
        vHost = vMgr.getDefaultVirtualHost();
      }

      UserDbLoader userLoader = UserDbLoader.Default.getInstance();
      // The context runs as the "administrator" account; if it cannot be loaded the catch falls
      // back to a host-name-only context.
      User admin = userLoader.loadByUserName("administrator");

      if (vHost != null)
        cMgr.setContext(vHost.getId(), Id.UNSET_ID, admin.getId(), Id.UNSET_ID,
                        Id.UNSET_ID);

    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      // Fallback when the virtual host or user lookup fails, context is set from the host name
      // alone.
      cMgr.setContext(hostName);
    }
  }
  
  private static String[] getArrayCopy(String[] args)
  {
    String[] result = new String[args.length];
    
    System.arraycopy(args, 0, result, 0, args.length);

    return result;
  }

  private static class ManagedOSInterrupt implements Runnable
  {
     private final Application _app;

     protected ManagedOSInterrupt(Application app)
     {
       _app = app;
     }

     public void run()
     {
       _app.abort();
     }
  }
}
