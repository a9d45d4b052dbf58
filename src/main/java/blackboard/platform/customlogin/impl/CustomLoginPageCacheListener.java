/*
 * Copies the shared custom login pages into this node's login webapp whenever a cluster cache
 * notification arrives with the sync token. It does this by calling the login page manager's
 * syncCustomLoginPagesToWebapp. A failed copy is only logged, so refresh never passes on a
 * FileSystemException.
 */
package blackboard.platform.customlogin.impl;

import blackboard.persist.GlobalCacheListener;
import blackboard.persist.PersistenceException;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;

public class CustomLoginPageCacheListener implements GlobalCacheListener
{
  public final static String SYNC_TOKEN = "customLoginPageSyncToken";
  
  @Override
  public String getName()
  {
    return getClass().getName();
  }

  @Override
  public String[] getTokens()
  {
    // This is the single token that the manager's notifyOtherNodes sends after a page is set or
    // removed.
    return new String[] { SYNC_TOKEN };
  }

  @Override
  public void refresh(String token) throws PersistenceException
  {
    if(SYNC_TOKEN.equals(token))
    {
      try
      {
        CustomLoginPageManager.Factory.getInstance().syncCustomLoginPagesToWebapp();
      }
      catch(FileSystemException fse)
      {
        LogServiceFactory.getInstance().logError("Could not sync custom login pages to webapp", fse);
      }
    }
  }

}
