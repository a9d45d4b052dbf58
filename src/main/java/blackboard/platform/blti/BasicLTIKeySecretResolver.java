/*
 * Declares lookups that return a ResolvedKeySecret for a course content item, a placement handle
 * with a consumer key, or a consumer key alone. Callers get the implementation through the Factory
 * field.
 */
package blackboard.platform.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blti.impl.BasicLTIKeySecretResolverImpl;

import java.net.URISyntaxException;
import java.util.List;

public interface BasicLTIKeySecretResolver
{
  /**
   * SingletonFactory supplies the BasicLTIKeySecretResolverImpl behind this interface.
   */
  public static final IFactory<? extends BasicLTIKeySecretResolver> Factory = SingletonFactory.getFactory(BasicLTIKeySecretResolverImpl.class);

  public ResolvedKeySecret resolveByCourseContentId(Id courseContentId, boolean isResourceLink,
      String availableConsumerKeys) throws PersistenceException, URISyntaxException;

  /**
   * Returns a list, so one consumer key can resolve to several entries.
   */
  public List<ResolvedKeySecret> resolveByConsumerKey(String consumerKey);

  ResolvedKeySecret resolveByPlacementHandle(String placementHandle, String consumerKey)
      throws PersistenceException, URISyntaxException;
}
