/*
 * Saves and deletes content handler rows and keeps their content types in step. persist writes the
 * handler row through ContentHandlerDbMap, clears the node-affiliate cache, then replaces all of
 * the handler's stored types inside a privileged block. deleteById checks the delete permission,
 * runs the delete procedure and clears the same cache.
 */
package blackboard.platform.plugin.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.institutionalhierarchy.service.impl.ContextualizedNodeAffiliateCache;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.List;

public class ContentHandlerDbPersisterImpl extends NewBaseDbPersister<ContentHandler> implements
    ContentHandlerDbPersister
{

  private final ContentHandlerTypeDAO _chTypeDao = new ContentHandlerTypeDAO();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // initPermissions is given ContentHandler as its name; deleteById later checks
    // _deletePermission.
    initPermissions("ContentHandler");
  }

  public void persist(ContentHandler target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.plugin.ContentHandlerDbPersister#persist(blackboard.platform.
   * plugin.ContentHandler, java.sql.Connection)
   */
  public void persist(final ContentHandler target, final Connection con) throws ValidationException,
      PersistenceException
  {
    // Runs first so that the target.getId() used for the types refers to the saved row.
    super.doPersist(ContentHandlerDbMap.MAP, target, con);
    // The cache is cleared before the type update, so it is cleared even if that update fails.
    notifyCache();

    try
    {
      // Type deletion and re-insertion run with the privileges of this code rather than those of
      // the caller.
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws Exception
        {
          // Delete any types then re-persist all.
          _chTypeDao.deleteByContentHandlerId(target.getId());

          List<ContentHandlerType> types = target.getTypes();
          // Null or empty types leave the handler with no stored types after the delete.
          if (types != null && !types.isEmpty())
          {
            for (ContentHandlerType t : types)
            {
              // Resetting the id makes each type save as a new row, since the old rows were just
              // deleted. For example, a type with id 12 is inserted fresh and linked to target.
              t.setId(Id.UNSET_ID);
              t.setContentHandlerId(target.getId());
              _chTypeDao.persist(t);
            }
          }
          return null;
        }

      });
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the exception thrown inside run so callers see the declared ValidationException or
      // PersistenceException; anything else is wrapped in PersistenceException.
      Throwable cause = e.getCause();
      if (cause instanceof ValidationException)
        throw (ValidationException) cause;

      if (cause instanceof PersistenceException)
        throw (PersistenceException) cause;

      throw new PersistenceException(cause);
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.plugin.ContentHandlerDbPersister#deleteById(blackboard.persist
   * .Id)
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.plugin.ContentHandlerDbPersister#deleteById(blackboard.persist
   * .Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentHandlerDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
    // The cache is cleared only after runQuery returns, so a failed delete leaves it untouched.
    notifyCache();
  }

  /**
   * Clear the cache.
   */
  private void notifyCache()
  {
    ContextualizedNodeAffiliateCache.get().clear();
  }

}
