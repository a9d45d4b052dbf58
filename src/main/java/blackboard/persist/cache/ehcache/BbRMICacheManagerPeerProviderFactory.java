package blackboard.persist.cache.ehcache;

import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CacheManagerPeerProviderFactory;
import net.sf.ehcache.util.PropertyUtil;

/**
 * Builds a peer provider chosen by the peerDiscovery property: "automatic" or "semiAutomatic".
 */
public class BbRMICacheManagerPeerProviderFactory
    extends CacheManagerPeerProviderFactory
{

  /**
   * The peerDiscovery property for the cache manager configuration.
   */
  private static final String PEER_DISCOVERY = "peerDiscovery";

  /**
   * Use automatic discovery of peers.
   */
  private static final String AUTOMATIC_PEER_DISCOVERY = "automatic";

  /**
   * Use semi-automatic discovery of peers (i.e. specify base URLs but populate URLs dynamically).
   */
  private static final String SEMI_AUTOMATIC_PEER_DISCOVERY = "semiAutomatic";
  /**
   * The property for providing base RMI URLs (with multiple URLs delimited by the value of
   * {@link #URL_DELIMITER}).
   */
  private static final String RMI_URLS = "rmiUrls";

  /**
   * The delimiter for providing RMI URLs.
   */
  private static final String URL_DELIMITER = "|";

  /**
   * 
   * @see net.sf.ehcache.distribution.CacheManagerPeerProviderFactory#createCachePeerProvider(net.sf.ehcache.CacheManager,
   *      java.util.Properties)
   */
  @Override
  @SuppressWarnings("deprecation")
  public CacheManagerPeerProvider createCachePeerProvider(CacheManager cacheManager,
                                                          Properties properties)
      throws CacheException
  {
    // The mode is matched ignoring case; a missing or unknown value ends in CacheException.
    String peerDiscovery = PropertyUtil.extractAndLogProperty(PEER_DISCOVERY, properties);

    if (AUTOMATIC_PEER_DISCOVERY.equalsIgnoreCase(peerDiscovery))
    {
      return createAutomaticCachePeerProvider(cacheManager);
    }
    else if (SEMI_AUTOMATIC_PEER_DISCOVERY.equalsIgnoreCase(peerDiscovery))
    {
      return createSemiAutomaticCachePeerProvider(cacheManager, properties);
    }
    else
    {
      throw new CacheException("Invalid peerDiscovery mode: " + peerDiscovery);
    }
  }

  private CacheManagerPeerProvider createAutomaticCachePeerProvider(CacheManager cacheManager)
  {
    // Discovery runs in the provider's constructor, so a discovery failure reaches the caller as a
    // RuntimeException.
    return new AutomaticRMICacheManagerPeerProvider(cacheManager);
  }

  /**
   * Create a semi-automatic peer provider: the base RMI URLs are read from the
   * properties, and cache names are appended to them as caches are added.
   */
  private CacheManagerPeerProvider createSemiAutomaticCachePeerProvider(CacheManager cacheManager,
                                                                        Properties properties)
  {
    List<String> rmiUrls = getRmiUrls(properties);

    // An empty list only warns; the provider is still built but has no base URLs, so it registers
    // no peers.
    if (rmiUrls.isEmpty()) {
      LogServiceFactory.getInstance().logWarning("No rmiUrls provided for "
          + SEMI_AUTOMATIC_PEER_DISCOVERY + " cache peer provider");
    }

    SemiAutomaticRMICacheManagerPeerProvider peerProvider = new SemiAutomaticRMICacheManagerPeerProvider(cacheManager);

    for (String baseRmiUrl : rmiUrls)
    {
      peerProvider.addBaseRmiUrl(baseRmiUrl);
    }

    return peerProvider;
  }

  private List<String> getRmiUrls(Properties properties)
  {
    List<String> result = new ArrayList<String>();

    String rmiUrls = PropertyUtil.extractAndLogProperty(RMI_URLS, properties);

    // A missing rmiUrls property yields an empty list, not an error.
    if (null == rmiUrls)
    {
      return result;
    }

    rmiUrls = rmiUrls.trim();
    // Consecutive delimiters yield no empty token, e.g. "//a:1||//b:2" gives "//a:1" and "//b:2";
    // each token is then trimmed.
    StringTokenizer stringTokenizer = new StringTokenizer(rmiUrls, URL_DELIMITER);
    while (stringTokenizer.hasMoreTokens())
    {
      String baseRmiUrl = stringTokenizer.nextToken();
      baseRmiUrl = baseRmiUrl.trim();
      result.add(baseRmiUrl);
    }

    return result;
  }

}
