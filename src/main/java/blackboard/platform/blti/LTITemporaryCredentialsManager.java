package blackboard.platform.blti;

import blackboard.data.blti.LTITemporaryCredentials;
import blackboard.persist.PersistenceException;

/**
 * Contract of {@link blackboard.platform.blti.impl.LTITemporaryCredentialsManagerImpl}: short-lived
 * key and password pairs handed to a tool proxy while it registers.
 */
public interface LTITemporaryCredentialsManager
{
  LTITemporaryCredentials create();

  /**
   * True only when the pair matches credentials that were handed out.
   */
  boolean validateToolProxy(String key, String secret) throws PersistenceException;

  /**
   * Removes pairs whose lifetime has passed.
   */
  void deleteExpired();
}
