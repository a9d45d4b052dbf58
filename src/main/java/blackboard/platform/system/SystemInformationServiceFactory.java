package blackboard.platform.system;

import blackboard.platform.system.impl.LinuxSystemInformationService;
import blackboard.platform.system.impl.SolarisSystemInformationService;
import blackboard.platform.system.impl.WindowsSystemInformationService;
import blackboard.util.ExceptionUtil;
import blackboard.util.PlatformUtil;

import java.util.regex.Pattern;

/**
 * Factory for SystemInformationService.  Uses the OS the application is running on to determine which
 * service to instantiate.
 */
public final class SystemInformationServiceFactory
{

  /**
   * Returns an instance based on the OS the application is running on.  However if this is being called
   * via the Catalina engine a runtime exception is thrown since this information is meant for system administrators
   * accessing via the command line.
   *
   * @return the system information service for the current OS
   */
  public static SystemInformationService getInstance()
  {
    // Double-checked locking: the field is volatile, so an instance published by the synchronized
    // setter is fully visible to unsynchronized readers.
    if (INSTANCE == null)
    {
      setInstance();
    }

    return INSTANCE;
  }

  private static synchronized void setInstance()
  {
    if (INSTANCE == null)
    {
      // The current stack is checked for a ".catalina." class, so calls made from inside the
      // servlet container are refused.
      if (ExceptionUtil.isClassInStackTrace(new Exception(), CATALINA))
      {
        throw new RuntimeException("This service is meant for command-line use.");
      }

      if (PlatformUtil.osIsWindows())
      {
        INSTANCE = new WindowsSystemInformationService();
      }
      else if (PlatformUtil.osIsSolaris())
      {
        INSTANCE = new SolarisSystemInformationService();
      }
      else
      {
        INSTANCE = new LinuxSystemInformationService();
      }
    }
  }

  /**
   * The pattern is quoted, so the dots match literally rather than as any character.
   */
  private static final Pattern CATALINA = Pattern.compile(Pattern.quote(".catalina."));

  private static volatile SystemInformationService INSTANCE;

}
