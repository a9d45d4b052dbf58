package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO.OperationType;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Stores and deletes Attempt rows. Persisting also logs grade history for some statuses and
 * updates the owning gradebook_grade record.
 */
@Deprecated
public class AttemptDbPersisterImpl extends NewBaseDbPersister<Attempt> implements AttemptDbPersister
{   
  /**
   * Permissions
   */
  private final PersistPermission _persistPermission = new PersistPermission("Attempt", "persist"); 
  /**
   * Deletion needs its own permission, separate from persist.
   */
  private final PersistPermission _deletePermission1 = new PersistPermission("Attempt", "delete"); 
  
  private final GradeHistoryDAO _gradeHistoryDao = GradeHistoryDAO.get();
  
  /**
   * Constructs an <code>AttemptDbPersisterImpl</code> object.
   */
  public AttemptDbPersisterImpl()
  {
  }

  /**
   * Initializes this persister.
   * 
   * @param pm the persistence manager in charge of this category of object
   * @param appVersion the application version for persistence layer versioning
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  /**
   * Store an instance of <code>Attempt</code> in the database. If the Id is set on this object, an update
   * will occur. Otherwise an insert will occur.
   *
   * @param attempt the object to persist
   * @exception ValidationException the data is not valid
   * @exception PersistenceException an unexpected error occurred with database connectivity
   */
  public long persist(Attempt attempt) throws ValidationException, PersistenceException
  {
    // Persist without rubric evaluation id or caller connection.
    return persist(attempt,null, null);
  }
  public long persist(Attempt attempt, Id rubricEvalId) throws ValidationException, PersistenceException{
    return persist(attempt, rubricEvalId, null);
  }

  public long persist(Attempt attempt, Connection con) throws ValidationException, PersistenceException
  {
    return persist(attempt, null, con);
  }

  public long persist(Attempt attempt, Id rubricEvalId, Connection con) throws ValidationException, PersistenceException
  {
    // The id is captured before persisting. Comparing it with the id afterwards shows whether this
    // call inserted a new row.
    Id oldAttemptId = attempt.getId();
    // The permission check runs before any transaction starts.
    SecurityUtil.checkPermission(_persistPermission); 
    PersistDatabaseTransaction pdt = new PersistDatabaseTransaction(attempt, rubricEvalId);

    // Runs the transaction on con when one is given, otherwise through _bbDatabase.
    GradebookUtil.performTransaction(pdt, _bbDatabase, con);
    
    if (Id.isNewObject(oldAttemptId, attempt.getId()))
    {
      // The new-attempt event is raised only for inserts, and only after the transaction has
      // completed.
      GradeEventManager.Factory.getInstance().registerNewAttemptSaved(attempt);
    }
    
    // Returns the history timestamp from the transaction. The value is 0 when no history was
    // logged, because the status was neither NEEDS_GRADING nor COMPLETED.
    return (Long)pdt.getResult();
  }

  /**
   * Delete a single instance of <code>Attempt</code> from the database based on the primary identifier
   * of the object.
   *
   * @param id the Id to remove from the database
   * @exception KeyNotFoundException the data does not exist to remove
   * @exception PersistenceException unexpected error with database connectivity
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(final Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete permission is checked before the transaction starts.
    SecurityUtil.checkPermission(_deletePermission1);
    try {
    GradebookUtil.performTransaction(new DatabaseTransaction("AttemptDbPersisterImpl.deleteById(Id, Connection)")
    {
      public void run(Connection con) throws PersistenceException
      {
        // With no current context, the history entry is written with a null user and null IP.
        Id userId = null;
        String ip = null;
        Context ctx = ContextManagerFactory.getInstance().getContext();
        if (ctx != null) 
        {
          userId = ctx.getUserId();
          ip = ctx.getIPAddress();
        }
        // The history entry is written before attempt_rm, inside the same transaction as the
        // delete.
        _gradeHistoryDao.logAttemptChange(con, id, ip, userId, null, "", OperationType.DELETED);
        
        StoredProcedureQuery query = new StoredProcedureQuery("attempt_rm", new String[] {"p1", "log_delete"})
        {
          protected void marshallParams(CallableStatement stmt) throws SQLException
          {
            Bb5Util.setId(stmt, 1, id);
            // Passes 'N' as the log_delete parameter of attempt_rm.
            DbUtil.setChar(stmt, 2, 'N');
          }
        };
        AttemptDbPersisterImpl.this.runQuery(query, con);
      }
    }, _bbDatabase, con);
    } catch (ValidationException e) {
      // The transaction signature allows ValidationException; a delete surfaces it as a
      // PersistenceException.
      throw new PersistenceException(e);
    }
  }

  /**
   * Delete all attempts for a given outcome-definition id and type.
   * 
   * @param id
   *          The outcome-definition id to remove attempts for.
   * @param type
   *          The attempt type.
   * @exception KeyNotFoundException
   *              the data does not exist to remove
   * @exception PersistenceException
   *              unexpected error with database connectivity
   */
  public void deleteByOutcomeDefIdAndType(Id id, String type) throws KeyNotFoundException, PersistenceException
  {
    deleteByOutcomeDefIdAndType(id, type, null);
  }

  public void deleteByOutcomeDefIdAndType(Id id, String type, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // remove the attempts
    ClearAttemptsByTypeQuery rmAttemptsQuery = new ClearAttemptsByTypeQuery(id, type);
    // A single stored-procedure call with no permission check and no grade-history entry.
    runQuery(rmAttemptsQuery, con);
  }

  
  public void deleteByOutcomeIdAndDate(Id id, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException{
    deleteByOutcomeIdAndDate(id, startDate, endDate , null);
  }
  
  /**
   * Delete all attempts for a given outcome-id and date.
   * 
   * @param id
   *          The outcome id to remove attempts for.
   * @param startDate
   *          Start date for association.
   * @param endDate
   *          End date for association.
   * @param con
   *          Connection to SQL statements to run against the database. 
   * @exception KeyNotFoundException
   *              the data does not exist to remove
   * @exception PersistenceException
   *              unexpected error with database connectivity
   */
  
  public void deleteByOutcomeIdAndDate(Id id, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException{
    // Outcome-definition id is null here, so only the gradebook_grade_pk1 parameter carries a
    // value.
    ClearAttemptsByDateQuery rmAttemptsQuery = new ClearAttemptsByDateQuery(null, id, startDate,endDate);
    runQuery(rmAttemptsQuery, con);
  }
  
  /**
   * Delete all attempts for a given outcome-definition id and date.
   * 
   * @param id
   *          the outcome-definition id to remove attempts for.
   * @param startDate
   *          Start date for association.
   * @param endDate
   *          End date for association.
   * @exception KeyNotFoundException
   *              the data does not exist to remove
   * @exception PersistenceException
   *              unexpected error with database connectivity
   */
  public void deleteByOutcomeDefIdAndDate(Id id, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException{
	  deleteByOutcomeDefIdAndDate(id, startDate, endDate, null);
  }
  
  public void deleteByOutcomeDefIdAndDate(Id id, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException{
    // Outcome id is null here, so only the gradebook_main_pk1 parameter carries a value.
    ClearAttemptsByDateQuery rmAttemptsQuery = new ClearAttemptsByDateQuery(id, null, startDate,endDate);
    runQuery(rmAttemptsQuery, con);
  }
  
  
  /**
   * Runs the external query that completes the survey attempts of a course
   * that are in needs-grading status.
   * 
   * @param courseId
   *        Identifier for the course
   */
  public void completeSurveyAttemptsInNeedsGradingStatus(Id courseId) 
  {
    // Loads the named external modify query; the name must match a registered query.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("assessment/assessment/complete.surveyattempts.inneedsgradingstatus");
    query.setValue("courseId", courseId);
    try 
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // This method declares no checked exceptions, so failures are rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Thin wrapper for the stored procedure used to delete attempts by
   * outcome-definition id and type.
   * 
   */
  private static class ClearAttemptsByTypeQuery extends StoredProcedureQuery
  {
    private static final String OUTCOMEDEF_ID_PARAMETER = "gradebook_main_pk1";
    private static final String ATTEMPT_TYPE = "attempt_type";

    private final Id _outcomeDefId;
    private final String _type;

    public ClearAttemptsByTypeQuery(Id outcomeDefId, String type)
    {
      super("rm_gradebook_attempts");
      // Parameters are registered in call order, and marshallParams looks each one up by name.
      addInputParameter(OUTCOMEDEF_ID_PARAMETER);
      _outcomeDefId = outcomeDefId;
      addInputParameter(ATTEMPT_TYPE);
      _type = type;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition(OUTCOMEDEF_ID_PARAMETER), _outcomeDefId);
      DbUtil.setString(stmt, getColumnPosition(ATTEMPT_TYPE), _type); 
    }
  }
  
  
  
  /**
   * Thin wrapper for the stored procedure used to delete attempts by
   * outcome-id or outcome-definition id and date.
   * 
   */
  private static class ClearAttemptsByDateQuery extends StoredProcedureQuery 
   {
      private static final String OUTCOMEDEF_ID_PARAMETER = "gradebook_main_pk1";
      private static final String OUTCOME_ID_PARAMETER = "gradebook_grade_pk1";
      private static final String STARTDATE = "start_date";
      private static final String ENDDATE = "end_date";

      private final Id _outcomeId;
      private final Id _outcomeDefId;
      private final Calendar _startDate;
      private final Calendar _endDate;
      

      
      public ClearAttemptsByDateQuery(Id outcomeDefId, Id outcomeId, Calendar startDate, Calendar endDate)
      {
        // Both id parameters are always registered, and the one not in use is bound as null.
        super("rm_attempts_bydate");
        addInputParameter(OUTCOMEDEF_ID_PARAMETER);
        _outcomeDefId = outcomeDefId;
        addInputParameter(OUTCOME_ID_PARAMETER);
        _outcomeId = outcomeId;
        addInputParameter(STARTDATE);
        _startDate = startDate;
        addInputParameter(ENDDATE);
        _endDate = endDate;
 
      }

      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, getColumnPosition(OUTCOMEDEF_ID_PARAMETER), _outcomeDefId);
        Bb5Util.setId(stmt, getColumnPosition(OUTCOME_ID_PARAMETER), _outcomeId);
        DbUtil.setCalendar(stmt, getColumnPosition(STARTDATE), _startDate); 
        DbUtil.setCalendar(stmt, getColumnPosition(ENDDATE), _endDate);
        
      }
    }
  
  
  /**
   * Thin wrapper for the stored procedure that updates the gradebook grade
   * of an attempt.
   */
  private static class UpdateGradebookGradeAggQuery extends StoredProcedureQuery
  {
    private static final String ATTEMPT_ID_PARAMETER = "attempt_pk1";
    private static final String GRADEBOOK_GRADE_ID = "gradebook_grade_pk1";
    private final Id _attemptObjectId;
    
    public UpdateGradebookGradeAggQuery(Id attemptObjectId)
    {
      // Calls update_gradebook_grade with the attempt id.
      super("update_gradebook_grade");
      
      addInputParameter(ATTEMPT_ID_PARAMETER); 
      _attemptObjectId = attemptObjectId;
      // This parameter is registered, but it is always bound to null in marshallParams.
      addInputParameter(GRADEBOOK_GRADE_ID); 
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition(ATTEMPT_ID_PARAMETER), _attemptObjectId);
      // A null grade id is passed, so only the attempt id is given to the procedure.
      Bb5Util.setId(stmt, getColumnPosition(GRADEBOOK_GRADE_ID), null);
    }
    
  }

  
  /**
   * Database transaction used internally
   *
   * @see blackboard.db.DatabaseTransaction
   */
  private class PersistDatabaseTransaction extends DatabaseTransaction
  {
    private final Attempt _attempt;
    private final Id _rubricEvalId;
    
    /**
     * Constructs the insert/update database transaction.
     * 
     * @param attempt
     *          to persist (insert or update)
     */
    private PersistDatabaseTransaction(Attempt attempt, Id rubricEvalId)
    {
      
      // The transaction name is "AttemptDbPersisterImpl.persist".
      super("AttemptDbPersisterImpl.persist");
      _attempt = attempt;
      _rubricEvalId = rubricEvalId;
    }

    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // The event key is "submit" only for NEEDS_GRADING; other statuses log an empty key.
      String eventKey = "";
      if ( _attempt.getStatus() == IAttempt.Status.NEEDS_GRADING )
      {
        eventKey = "submit";
      }
      
      
      // persist the attempt
      AttemptDbPersisterImpl.super.doPersist(AttemptDbMap.MAP, _attempt, con);

      // Stays 0 unless grade history is logged below; persist returns it.
      long historyDate = 0;
      
      // Status is re-read after doPersist, which may have changed the attempt.
      IAttempt.Status status = _attempt.getStatus();
      // grade history is logged only for attempts that need grading or are completed
      if (status == IAttempt.Status.NEEDS_GRADING || status == IAttempt.Status.COMPLETED)
      {
        Id userId = null;
        String ip = null;
        Context ctx = ContextManagerFactory.getInstance().getContext();
        if (ctx != null) 
        {
          userId = ctx.getUserId();
          ip = ctx.getIPAddress();
        }
        // The history entry must follow doPersist, so that a newly inserted attempt already has
        // its id.
        historyDate = _gradeHistoryDao.logAttemptChange(con, _attempt.getId(), ip, userId, _rubricEvalId, eventKey, OperationType.PERSISTED, 
            OperationType.GRADE_MODIFIED,
            OperationType.COMMENT_MODIFIED,
            OperationType.NOTE_MODIFIED
        );
      }

      // Update the gradebook_grade record for this attempt
      UpdateGradebookGradeAggQuery updtAsmQuery = new UpdateGradebookGradeAggQuery(_attempt.getId());
      // The gradebook_grade update runs last, after the attempt row is saved, within the same
      // connection.
      AttemptDbPersisterImpl.this.runQuery(updtAsmQuery, con);
      _result = Long.valueOf(historyDate);
    }
  }
  
}
