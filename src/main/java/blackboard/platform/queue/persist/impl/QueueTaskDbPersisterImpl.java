/*
 * Writes and deletes queued task rows through the shared QueueTaskDbMap mapping. The one-argument
 * persist and deleteById forward to their Connection overloads with a null connection. init
 * registers permissions under the QueueTask name. deleteById checks the inherited delete
 * permission before running a delete procedure keyed on the task id.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class QueueTaskDbPersisterImpl
        extends NewBaseDbPersister<QueueTask>
        implements QueueTaskDbPersister
{
   @Override
   public void init(BbPersistenceManager pm, AppVersion appVersion)
   {
      super.init(pm, appVersion);
      initPermissions( "QueueTask" );
   }

   @Override
   public void persist(QueueTask target)
           throws ValidationException, PersistenceException
   {
      persist(target, null);
   }

   @Override
   public void persist(QueueTask target, Connection con)
           throws ValidationException, PersistenceException
   {
      // Every save goes through the same shared MAP, so its mapping use flags decide which columns
      // are written.
      super.doPersist(QueueTaskDbMap.MAP, target, con);
   }

   @Override
   public void deleteById(Id id)
           throws KeyNotFoundException, PersistenceException
   {
      deleteById(id, null);
   }

   @Override
   public void deleteById(Id id, Connection con)
           throws KeyNotFoundException, PersistenceException
   {
      // The permission check comes first, so a caller without it fails before any query runs.
      SecurityUtil.checkPermission( _deletePermission );

      DeleteProcedureQuery query =
              new DeleteProcedureQuery(QueueTaskDbMap.MAP);
      // The parameter is named after the id mapping, which binds to pk1.
      query.addParameter("id", id);
      super.runQuery(query, con);
   }
}
