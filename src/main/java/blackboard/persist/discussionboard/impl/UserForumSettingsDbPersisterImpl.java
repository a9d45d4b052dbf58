/*
 * Saves and deletes user forum settings rows in the database, with a forum permission check before
 * each operation. The one-argument persist and deleteById forms pass a null connection to their
 * connection-taking forms. Those forms check the matching permission and then hand a map-driven
 * operation to the base persister: a save through doPersist, or a delete procedure through
 * runQuery.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserForumSettingsDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class UserForumSettingsDbPersisterImpl extends NewBaseDbPersister<UserForumSettings> implements UserForumSettingsDbPersister
{
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  /**
   * Checked on every persist call; it is built once per persister instance, so all saves check the
   * same ("Forum", "persist") permission.
   */
  private final PersistPermission _persistPermission = new PersistPermission("Forum", "persist");

  /**
   * The delete counterpart of the persist permission, checked by both deleteById forms.
   */
  private final PersistPermission _deletePermission = new PersistPermission("Forum", "delete");

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsDbPersister#persist(blackboard.data.discussionboard.UserForumSettings)
   */
  public void persist(UserForumSettings target)
    throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsDbPersister#persist(blackboard.data.discussionboard.UserForumSettings, java.sql.Connection)
   */
  public void persist(UserForumSettings target, Connection con)
    throws ValidationException, PersistenceException
  {
    // The permission is checked before doPersist, so no write is attempted for a caller who lacks
    // it. The column mapping for the save comes from UserForumSettingsDbMap.MAP.
    SecurityUtil.checkPermission(_persistPermission);

    super.doPersist(UserForumSettingsDbMap.MAP, target, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Same order as persist: the delete permission is checked before the delete procedure query is
    // built and run.
    SecurityUtil.checkPermission(_deletePermission);

    DeleteProcedureQuery query = new DeleteProcedureQuery(UserForumSettingsDbMap.MAP);
    // The row to delete is identified only by this "id" parameter, bound against the settings map.
    query.addParameter("id", id);

    super.runQuery(query, con);
  }
}
