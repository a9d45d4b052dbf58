package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * Persistence class for attempt files.
 */
public class AttemptFileDbPersisterImpl extends NewBaseDbPersister<AttemptFile>
    implements AttemptFileDbPersister 
{

  private final PersistPermission _persistPermission = 
      new PersistPermission("AttemptFile", "persist");

  private final PersistPermission _deletePermission =
      new PersistPermission("AttemptFile", "delete");

  /**
   * Initialize the attempt file persister via the super class initialization.
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion) 
  {
    super.init(pm, appVersion);
  }

  /**
   * Persist the given attempt file.
   * 
   * @param target to persist
   * @exception PersistenceException
   * @exception ValidationException
   */
  public void persist(final AttemptFile target)
      throws PersistenceException, ValidationException
  {
    ConnectionManager
        .getDefaultInstance()
        .performTransaction(
            new DatabaseTransaction("attemptfile.persist")
            {
              public void run(Connection con) throws PersistenceException,
                  ValidationException 
              {
                // Runs the connection overload inside a single transaction.
                AttemptFileDbPersisterImpl.this.persist(target, con);
              }
            });
    return;
  }

  /**
   * Persist the given attempt file using the given Connection.
   * 
   * @param target to persist
   * @param con connection to use
   * @exception PersistenceException
   */
  public void persist(AttemptFile target, Connection con)
      throws PersistenceException, ValidationException 
  {
    // Without a connection, start a new transaction, which calls back here with one.
    if (null == con)
    {
      persist(target);
      return;
    }
    SecurityUtil.checkPermission(_persistPermission);
    // Checked before doPersist, which assigns the id; a new file gets its join row only once, and
    // updates leave the join row as it is.
    boolean saveJoin = ! _pm.getContainer().isValidId(target.getId());
    super.doPersist(AttemptFileDbMap.MAP, target, con);
    if(saveJoin)
    {
      CallableStatement stmt = null;
      try 
      {
        // Parameters: file id, attempt id, file type code, and an output BIGINT that is registered
        // but never read.
        stmt = con.prepareCall("{call attempt_files_cr(?,?,?,?)}");
        Bb5Util.setId(stmt, 1, target.getId());
        Bb5Util.setId(stmt, 2, target.getAttemptId());
        AttemptFileDbMap.FILE_TYPE_MAPPING.marshall(_pm.getContainer(), stmt, 3, target.getFileType());
        stmt.registerOutParameter(4, java.sql.Types.BIGINT);
        stmt.execute();
      }
      catch (Exception e)
      {
        // Any failure in the join insert is rethrown with an empty message, so the surrounding
        // transaction can roll back.
        throw new PersistenceException("", e);
      }
      finally
      {
        DbUtil.close(stmt);
      }   
    }
  }

  /**
   * Delete the File with the given id
   * 
   * @param id of file to delete
   * @exception KeyNotFoundException
   * @exception PersistenceException
   */
  public void deleteById(final Id id)
  throws KeyNotFoundException, PersistenceException
  {
    try
    {
      ConnectionManager
          .getDefaultInstance()
          .performTransaction(
              new DatabaseTransaction("attemptfile.deleteById")
              {
                public void run(Connection con) throws PersistenceException,
                    ValidationException
                {
                  AttemptFileDbPersisterImpl.this.deleteById(id, con);
                }
              });
      return;
    }
    catch (ValidationException ve)
    {
      throw new PersistenceException(ve);
    }
  }

  /**
   * Delete the File with the given id using the given Connection
   * 
   * @param id id of file to delete
   * @param con Connection to use
   * @exception KeyNotFoundException 
   * @exception PersistenceException 
   */
  public void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    if (null == con)
    {
      // Without a connection, start a new transaction, which calls back here with one.
      deleteById(id);
      return;
    }
    SecurityUtil.checkPermission(_deletePermission);
    
    DeleteProcedureQuery attemptFilesQuery = new DeleteProcedureQuery(
        AttemptFileDbMap.ATTEMPT_FILES_MAP);
    attemptFilesQuery.addParameter("id", id);
    
    // The join row is deleted first, before the file row it points to.
    super.runQuery(attemptFilesQuery, con);
    
    DeleteProcedureQuery fileQuery = new DeleteProcedureQuery(
        AttemptFileDbMap.MAP);
    fileQuery.addParameter("id", id);
    
    super.runQuery(fileQuery, con);
  }
}
