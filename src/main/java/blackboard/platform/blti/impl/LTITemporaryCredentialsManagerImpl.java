/*
 * Issues single-use registration credentials for a tool proxy and checks them. create generates a
 * random key and password plus a formatted GUID, persists them, and returns the object.
 * validateToolProxy loads the record by key, requires an exact match of both values, and deletes
 * the record on success, so a pair validates only once. Failed lookups and mismatches are logged
 * and return false.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.LTITemporaryCredentials;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.LTITemporaryCredentialsDAO;
import blackboard.platform.blti.LTITemporaryCredentialsManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UuidFactory;

public class LTITemporaryCredentialsManagerImpl implements LTITemporaryCredentialsManager
{
  @Override
  public LTITemporaryCredentials create()
  {
    final LTITemporaryCredentials creds = new LTITemporaryCredentials();
    final String key = UuidFactory.createUuid();
    final String pw = UuidFactory.createUuid();
    final String tpg = UuidFactory.createFormattedUuid();
    creds.setKey(key);
    creds.setPassword(pw);
    creds.setToolProxyGuid(tpg);

    LTITemporaryCredentialsDAO.Factory.getInstance().persist(creds);
    return creds;
  }

  @Override
  public boolean validateToolProxy(String key, String secret) throws PersistenceException
  {
    try
    {
      final LTITemporaryCredentials creds = LTITemporaryCredentialsDAO.Factory.getInstance().loadByKey(key);
      if (toolProxyIsValid(creds, key, secret))
      {
        // Deleting on success makes the credentials single-use; a second call with the same pair
        // finds no key and returns false.
        LTITemporaryCredentialsDAO.Factory.getInstance().deleteByKey(creds.getKey());
        return true;
      }
      LogServiceFactory.getInstance().logError("Tool proxy secret does not match temporary password.");
      return false;
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError("This tool proxy was not issued a temporary key/password.", e);
      return false;
    }

  }

  @Override
  public void deleteExpired()
  {
    LTITemporaryCredentialsDAO.Factory.getInstance().deleteExpired();
  }

  private boolean toolProxyIsValid(LTITemporaryCredentials tempCreds, String proxyKey, String proxySecret)
  {
    // Both comparisons use String.equals, so they are exact and case-sensitive.
    return tempCreds.getKey().equals(proxyKey) && tempCreds.getPassword().equals(proxySecret);
  }

}
