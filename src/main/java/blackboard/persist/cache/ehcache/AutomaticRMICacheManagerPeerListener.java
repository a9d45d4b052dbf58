package blackboard.persist.cache.ehcache;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.net.UnknownHostException;
import java.rmi.RemoteException;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.RMICacheManagerPeerListener;

/**
 * Override the default "manual" RMICacheManagerPeerListener behavior to
 * <ul>
 * <li>Take the host name for the base RMI URL from the
 * bbconfig.appserver.fullhostname property.</li>
 * <li>Register the presence of this peer with the provided PeerDiscoveryManager
 * when the listener is started up.</li>
 * </ul>
 */
public class AutomaticRMICacheManagerPeerListener extends RMICacheManagerPeerListener
{

  public static final String SERVICE_ID = "ehcache_rmi";

  public AutomaticRMICacheManagerPeerListener(String hostName, Integer port, Integer remoteObjectPort, CacheManager cacheManager, Integer socketTimeoutMillis) throws UnknownHostException
  {
    super(hostName, port, remoteObjectPort, cacheManager, socketTimeoutMillis);
  }

  @Override
  protected void startRegistry() throws RemoteException
  {
    // The service is advertised only after the RMI registry is up; a failed registration is logged
    // and rethrown, which aborts startup.
    super.startRegistry();

    try
    {
      String baseRmiUrl = getBaseRmiUrl();
      PeerDiscoveryManagerFactory.getInstance().registerService(getServiceId(), baseRmiUrl);
    }
    catch (RuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Peer registration failed", e);
      throw e;
    }
  }

  @Override
  protected void stopRegistry() throws RemoteException
  {
    super.stopRegistry();

    // the peer stays registered with the PeerDiscoveryManager
  }

  public String getBaseRmiUrl()
  {
    String hostname = ConfigurationServiceFactory.getInstance()
        .getBbProperty("bbconfig.appserver.fullhostname");
    // For example, fullhostname "app1" and port 40001 give "//app1:40001"; peers append "/" +
    // cache name to this payload.
    return "//" + hostname + ":" + port;
  }

  /**
   * It must match the id AutomaticRMICacheManagerPeerProvider searches for and listens to.
   */
  protected String getServiceId()
  {
    return SERVICE_ID;
  }

}
