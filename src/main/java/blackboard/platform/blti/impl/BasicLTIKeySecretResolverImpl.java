package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.BasicLTILinkCredentialDAO;
import blackboard.persist.blti.BasicLTIPlacementDAO;
import blackboard.platform.blti.BasicLTIContentManagerFactory;
import blackboard.platform.blti.BasicLTIKeySecretResolver;
import blackboard.platform.blti.ResolvedKeySecret;
import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the key and secret of an LTI link or placement: a link uses its own credential when its
 * domain config has per-link credentials, otherwise the domain config's key and secret.
 */
public class BasicLTIKeySecretResolverImpl implements BasicLTIKeySecretResolver
{
  /**
   * @param availableConsumerKeys comma separated keys the result must be one of; null accepts any
   * @return null when no key and secret are set for the link
   */
  public ResolvedKeySecret resolveByCourseContentId(Id courseContentId, boolean isResourceLink,
      String availableConsumerKeys) throws PersistenceException, URISyntaxException
  {
    BasicLTIContent content = BasicLTIContentManagerFactory.getInstance().loadById(courseContentId);
    // A malformed URL surfaces as URISyntaxException to the caller.
    String host = new URI(content.getUrl()).getHost();
    BasicLTIDomainConfig config;
    try
    {
      // Domain configs are matched on the lower-cased host, so "Tool.Example.com" looks up
      // "tool.example.com".
      config = BasicLTIDomainConfigDAO.getInstance().loadByDomain(host.toLowerCase());
    }
    catch (KeyNotFoundException e)
    {
      // A host with no domain config has no credentials, which gives null rather than an
      // exception.
      return null;
    }
    ResolvedKeySecret result;
    if (config.isPerLinkCredentials())
    {
      try
      {
        // With per-link credentials only the link's own record counts. The domain key is not used
        // as a fallback.
        BasicLTILinkCredential cred = BasicLTILinkCredentialDAO.getInstance().loadByContentId(courseContentId);
        result = toKeySecret(cred.getKey(), cred.getSecret());
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    else
    {
      result = toKeySecret(config.getKey(), config.getSecret());
    }
    // The list is split on commas with no trimming, so "a, b" does not accept key "b". A null list
    // accepts any key.
    if (result != null && availableConsumerKeys != null
        && !Arrays.asList(availableConsumerKeys.split(",")).contains(result.getKey()))
    {
      return null;
    }
    return result;
  }

  public List<ResolvedKeySecret> resolveByConsumerKey(String consumerKey)
  {
    List<ResolvedKeySecret> result = new ArrayList<ResolvedKeySecret>();
    for (BasicLTIDomainConfig config : BasicLTIDomainConfigDAO.getInstance().loadAll())
    {
      // Matches only configs whose key equals consumerKey exactly and that have a secret. A null
      // consumerKey gives an empty list. Several configs may share a key, so all of them are
      // returned.
      if (consumerKey != null && consumerKey.equals(config.getKey()) && StringUtil.notEmpty(config.getSecret()))
      {
        result.add(new ResolvedKeySecret(config.getKey(), config.getSecret()));
      }
    }
    return result;
  }

  /**
   * @return the key and secret of the placement's domain config, or null when it has none or its
   *         key is not the consumer key given
   */
  public ResolvedKeySecret resolveByPlacementHandle(String placementHandle, String consumerKey)
      throws PersistenceException, URISyntaxException
  {
    BasicLTIPlacement placement = BasicLTIPlacementDAO.Factory.getInstance().loadByHandle(placementHandle);
    // A placement without a domain config has no credentials.
    if (!Id.isValid(placement.getBasicLTIDomainConfigId()))
    {
      return null;
    }
    BasicLTIDomainConfig config = BasicLTIDomainConfigDAO.getInstance().loadById(placement.getBasicLTIDomainConfigId());
    ResolvedKeySecret result = toKeySecret(config.getKey(), config.getSecret());
    // A null consumerKey accepts whatever key the config holds.
    if (result == null || (consumerKey != null && !consumerKey.equals(result.getKey())))
    {
      return null;
    }
    return result;
  }

  private ResolvedKeySecret toKeySecret(String key, String secret)
  {
    // The key and the secret must both be non-empty, otherwise there is no result.
    return StringUtil.notEmpty(key) && StringUtil.notEmpty(secret) ? new ResolvedKeySecret(key, secret) : null;
  }
}
