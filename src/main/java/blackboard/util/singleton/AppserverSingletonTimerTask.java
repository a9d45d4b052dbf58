package blackboard.util.singleton;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A singleton task that runs once on each application server: its lock id carries the host name.
 */
public abstract class AppserverSingletonTimerTask extends SingletonTimerTask
{
  protected AppserverSingletonTimerTask( String lockId )
  {
    // The host name in the id gives each server its own lock, e.g. "task.app1".
    super( lockId + "." + hostName() );
  }

  private static String hostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch ( UnknownHostException e )
    {
      // Servers that cannot resolve their name all share the "localhost" lock.
      return "localhost";
    }
  }
}
