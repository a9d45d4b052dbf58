/*
 * Writes and deletes UploadedFile rows through UploadedFileDbMap.MAP, each method passing the
 * caller's connection straight to the base persister. Only the overloads taking a Connection are
 * provided.
 */
package blackboard.persist.content.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.content.UploadedFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

public class UploadedFileDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements UploadedFileDbPersister
{
  public void persist(UploadedFile uploadedFile, Connection con) throws PersistenceException, ValidationException
  {
    // The row layout comes entirely from UploadedFileDbMap.MAP.
    super.doPersist(UploadedFileDbMap.MAP, uploadedFile, con);
  }


  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(UploadedFileDbMap.MAP);
    // The name "id" matches the property name of the primary key mapping in UploadedFileDbMap.
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
