/*
 * Saves and deletes gradebook grade records (Outcome) together with their attempts. persist hands
 * a PersistDatabaseTransaction to GradebookUtil.performTransaction. The transaction first reuses
 * an existing grade row for the same membership and item, then writes the grade and logs grade
 * history. After that it writes each attempt in pk1 order, refreshes the grade aggregate from the
 * attempts and drops cached statistics for the item. deleteById checks the delete permission and
 * clears cached statistics before calling gradebook_grade_rm. deleteByOutcomeDefId calls that
 * procedure keyed by item id. Overloads without a connection pass null.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.CachedItemStatDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO.OperationType;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Deprecated
public class OutcomeDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements OutcomeDbPersister
{
  /**
   * Grade history DAO fetched once per persister instance and used by the transaction to log both
   * grade and attempt changes.
   */
  private final GradeHistoryDAO _gradeHistoryDao = GradeHistoryDAO.get();

  public OutcomeDbPersisterImpl()
  {
    // do nothing
  }

  /**
   * Perform any initialization needed. This method is called before
   * the other methods when the DbPersister instance is first obtained
   * from the DbPersistenceManager
   *
   * @param pm         BbPersistenceManager
   * @param appVersion An object representing the app or module
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);

    // Permissions are registered under the name "Outcome"; deleteById later checks the inherited
    // _deletePermission.
    initPermissions("Outcome");
  }

  public void persist(Outcome outcome) throws ValidationException, PersistenceException
  {
    persist(outcome, null);
  }

  public void persist(Outcome outcome, Connection con)
      throws ValidationException, PersistenceException
  {
    // The helper receives both the database and the caller's connection, so the null con from the
    // one-argument overload still has a database to run against.
    GradebookUtil.performTransaction(new PersistDatabaseTransaction(outcome), _bbDatabase, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    try {
      SecurityUtil.checkPermission(_deletePermission);
      // delete cached item statistics for the grade before it is deleted
      CachedItemStatDAO.get().deleteByGradeId(id);
      // The removal procedure is keyed by the single grade id passed in.
      DeleteByIdQuery query = new DeleteByIdQuery("gradebook_grade_rm", id);
      super.runQuery(query, con);
    } catch (PersistenceRuntimeException e) {
      // Any PersistenceRuntimeException from the permission check, the cache delete or the query
      // is caught here and handed to convertToCheckedPE.
      e.convertToCheckedPE();
    }
  }

  public void deleteByOutcomeDefId(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteByOutcomeDefId(id, null);
  }

  public void deleteByOutcomeDefId(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Calls the same gradebook_grade_rm procedure as deleteById but binds the item id to its
    // gradebook_main_pk1 parameter. No permission check or cache clearing happens on this path.
    ClearGradebookAttemptsQuery rmAttemptsQuery = new ClearGradebookAttemptsQuery(id);
    runQuery(rmAttemptsQuery, con);
  }

  // ---------------------------------------------------------------------------------------
  // Helper classes
  // ---------------------------------------------------------------------------------------

  private static class ClearGradebookAttemptsQuery extends StoredProcedureQuery
  {
    private static final String OUTCOMEDEF_ID_PARAMETER = "gradebook_main_pk1";

    private final Id _outcomeDefId;

    public ClearGradebookAttemptsQuery(Id outcomeDefId)
    {
      super("gradebook_grade_rm");

      addInputParameter(OUTCOMEDEF_ID_PARAMETER);
      _outcomeDefId = outcomeDefId;
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // The parameter is registered by name in the constructor and its position is looked up only
      // when binding.
      Bb5Util.setId(stmt, getColumnPosition(OUTCOMEDEF_ID_PARAMETER), _outcomeDefId);
    }
  }

  /**
   * Calls update_gradebook_grade to recompute a grade from its attempts. attempt_pk1 is always
   * bound as null and gradebook_grade_pk1 receives the grade id.
   */
  private static class UpdateGradebookGradeAggQuery extends StoredProcedureQuery
  {
    private static final String ATTEMPT_ID_PARAMETER = "attempt_pk1";
    private static final String GRADEBOOK_GRADE_ID = "gradebook_grade_pk1";

    private final Id _outcomeObjectId;

    public UpdateGradebookGradeAggQuery(Id outcomeObjectId)
    {
      super("update_gradebook_grade");

      addInputParameter(ATTEMPT_ID_PARAMETER);
      _outcomeObjectId = outcomeObjectId;

      addInputParameter(GRADEBOOK_GRADE_ID);
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition(ATTEMPT_ID_PARAMETER), null);
      Bb5Util.setId(stmt, getColumnPosition(GRADEBOOK_GRADE_ID), _outcomeObjectId);
    }
  }

  /**
   * Runs all writes for one persist on a single connection, so the grade, its attempts, history
   * rows and the aggregate update share one transaction.
   */
  private class PersistDatabaseTransaction extends DatabaseTransaction
  {
    private final Outcome _outcome;

    private PersistDatabaseTransaction(Outcome outcome)
    {
      super("OutcomeDbPersisterImpl.persist");
      _outcome = outcome;
    }

    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // acting user and address for the grade history
      Id userId = null;
      String ip = null;
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // Without a context, history entries are logged with a null user and a null address.
      if (ctx != null)
      {
        userId = ctx.getUserId();
        ip = ctx.getIPAddress();
      }

      // An outcome whose id is not set is treated as new, unless the lookup below finds an
      // existing row.
      boolean isNew = PersistUtil.willRequireInsert(_outcome.getId());

      // reuse an existing grade row for this member and item
      if (isNew)
      {
        Id gradeId =
            GradeDAO.get().getGradeId(_outcome.getCourseMembershipId(),
                _outcome.getOutcomeDefinitionId());
        if (null != gradeId)
        {
          // The found id is given the Outcome data type and set on the outcome, so doPersist
          // updates that row rather than inserting a second grade for the same membership and
          // item.
          gradeId.setDataType(Outcome.DATA_TYPE);
          _outcome.setId(gradeId);
          isNew = false;
        }
      }

      // The history logging, attempt linking and aggregate update below all read _outcome.getId()
      // after this call.
      OutcomeDbPersisterImpl.super.doPersist(OutcomeDbMap.MAP, _outcome, con);

      // no history for a new grade that still needs grading
      if (!(isNew && _outcome.getGradebookStatus() == Outcome.GradebookStatus.NEEDSGRADING))
      {
        // log grade history
        OperationType[] ot;
        if (isNew)
        {
          // a new grade logs only the parts that are set
          List<OperationType> otList = new ArrayList<OperationType>();
          otList.add(OperationType.PERSISTED);

          String manualGrade = _outcome.getManualGrade();
          Id lowestAttemptId = _outcome.getLowestAttemptId();
          Id highestAttemptId = _outcome.getHighestAttemptId();
          // Example: a new grade with a blank trimmed manual grade, manual and average scores of 0
          // and no set attempt ids gets only PERSISTED. A manual grade of "A" or a manual score of
          // 5 adds GRADE_MODIFIED.
          if (((manualGrade != null) && ((manualGrade = manualGrade.trim()).length() > 0))
              || (_outcome.getManualScore() > 0) || (_outcome.getAverageScore() > 0)
              || ((lowestAttemptId != null) && lowestAttemptId.isSet())
              || ((highestAttemptId != null) && highestAttemptId.isSet()))
          {
            otList.add(OperationType.GRADE_MODIFIED);
          }
          String comment = _outcome.getStudentComments();
          if (comment != null && comment.trim().length() > 0)
          {
            otList.add(OperationType.COMMENT_MODIFIED);
          }
          FormattedText notesAsFormattedText = _outcome.getInstructorCommentsAsFormattedText();
          // Instructor notes are tested through their formatted-text form, not as a plain string.
          if (StringUtil.notEmpty(notesAsFormattedText))
          {
            otList.add(OperationType.NOTE_MODIFIED);
          }
          ot = otList.toArray(new OperationType[otList.size()]);
        }
        else
        {
          // An existing grade always logs all four operations, because the code does not compare
          // old and new values.
          ot = new OperationType[4];
          ot[0] = OperationType.PERSISTED;
          ot[1] = OperationType.GRADE_MODIFIED;
          ot[2] = OperationType.COMMENT_MODIFIED;
          ot[3] = OperationType.NOTE_MODIFIED;
        }

        // if there's something to write to the history
        if (ot.length > 1 || ot[0] != OperationType.PERSISTED)
        {
          // A list holding only PERSISTED is skipped, so a new grade with nothing set writes no
          // history row.
          _gradeHistoryDao.logGradeChange(con, _outcome.getId(), ip, userId, "", ot);
        }
      }

      // process the attempts in pk1 order
      Attempt[] attempts = _outcome.getAttempts();
      // Sorting a copy leaves the array from getAttempts in its original order.
      ArrayList<Attempt> alAttempts = new ArrayList<Attempt>(Arrays.asList(attempts));
      Collections.sort(alAttempts, Attempt.AttemptPk1Comparator);

      for (Attempt attempt : alAttempts)
      {
        // Attempts whose outcome id is not valid are linked to this grade, so the attempts of a
        // new grade point at the row persisted above.
        if (!_pm.isValidId(attempt.getOutcomeId()))
        {
          attempt.setOutcomeId(_outcome.getId());
        }

        OutcomeDbPersisterImpl.super.doPersist(AttemptDbMap.MAP, attempt, con);

        // log attempts that need grading or are completed
        IAttempt.Status status = attempt.getStatus();
        // Only NEEDS_GRADING and COMPLETED attempts get history entries. Attempts with any other
        // status are saved without one.
        if (status == IAttempt.Status.NEEDS_GRADING || status == IAttempt.Status.COMPLETED)
        {
          _gradeHistoryDao.logAttemptChange(con, attempt.getId(), ip, userId, null, "",
              OperationType.PERSISTED, OperationType.GRADE_MODIFIED, OperationType.COMMENT_MODIFIED,
              OperationType.NOTE_MODIFIED);
        }
      }

      // refresh the grade's aggregate from its attempts
      if (_outcome.getAttemptCount() > 0)
      {
        // Skipped when getAttemptCount is zero, which leaves the aggregate as the grade persist
        // wrote it.
        UpdateGradebookGradeAggQuery updtAsmQuery = new UpdateGradebookGradeAggQuery(_outcome
            .getId());
        OutcomeDbPersisterImpl.this.runQuery(updtAsmQuery, con);
      }

      // drop cached item statistics for the item
      CachedItemStatDAO.get().deleteByItemId(_outcome.getOutcomeDefinitionId());
    }
  }
}
