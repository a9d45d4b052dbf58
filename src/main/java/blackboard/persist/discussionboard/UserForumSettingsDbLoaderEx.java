package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Extended loader that is not annotated PublicAPI, unlike the other interfaces here. It has its
 * own TYPE key, separate from UserForumSettingsDbLoader.
 */
public interface UserForumSettingsDbLoaderEx extends Loader
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "UserForumSettingsDbLoaderEx";

  /**
   * Runs a caller-built SelectQuery and returns the matching settings. Which filters and columns
   * apply is decided entirely by the query passed in.
   */
  public List<UserForumSettings>loadBySelectQuery(SelectQuery query)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Looks up the extended loader by its own TYPE through the database persistence manager.
   */
  public static final class Default
  {
    /**
     * points to the default implementation for this interface
     *
     * @return UserForumSettingsDbLoaderEx
     * @throws PersistenceException
     */
    public static UserForumSettingsDbLoaderEx getInstance()
        throws PersistenceException
    {
      // Resolves the manager on every call. No instance is cached here.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException if whatever is registered under TYPE is not a
      // UserForumSettingsDbLoaderEx.
      return (UserForumSettingsDbLoaderEx) pm.getLoader(TYPE);
    }
  }
}
