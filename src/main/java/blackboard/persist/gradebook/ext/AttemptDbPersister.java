/*
 * Declares writing and deleting grade book attempts. A write may carry a rubric evaluation id and
 * returns a long. Deletes go by attempt id, by outcome definition id and type, or by outcome or
 * outcome definition id within a start and end date. Most operations come both with and without
 * the caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;
import java.util.Calendar;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.AttemptDbPersisterImpl}.
 */
public interface AttemptDbPersister extends Persister
{
  public static final String TYPE = "AttemptDbPersister";

  public static final DbPersisterFactory<AttemptDbPersister> Default = DbPersisterFactory.newInstance(AttemptDbPersister.class, TYPE);

  /**
   * Each persist form returns a long, here and in the three overloads below.
   */
  public long persist(Attempt attempt) throws ValidationException, PersistenceException;

  /**
   * Same write with a rubric evaluation id attached; the connection form below takes both.
   */
  public long persist(Attempt attempt, Id rubricEvalId) throws ValidationException, PersistenceException;

  public long persist(Attempt attempt, Connection con) throws ValidationException, PersistenceException;

  public long persist(Attempt attempt, Id rubricEvalId, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeDefIdAndType(Id id, String type) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeDefIdAndType(Id id, String type, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes an outcome's attempts between startDate and endDate; the next pair does the same keyed
   * by outcome definition.
   */
  public void deleteByOutcomeIdAndDate(Id id, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeIdAndDate(Id id, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeDefIdAndDate(Id id, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeDefIdAndDate(Id id, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes only a course id, declares no checked exceptions and has no Connection form, unlike the
   * other operations.
   */
  public void completeSurveyAttemptsInNeedsGradingStatus(Id courseId);
}
