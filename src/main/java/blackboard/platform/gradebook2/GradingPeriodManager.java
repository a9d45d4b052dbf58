package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Reads and changes to a course's grading periods. Every method declares BbSecurityException for
 * calls the current user is not permitted to make. Only removeGradingPeriod is marked to run in a
 * transaction.
 */
public interface GradingPeriodManager
{
  /**
   * Get the grading period
   * @param id - id of requested grading period
   * @return the grading period
   * @throws KeyNotFoundException - id not found
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException - user does not have perms...
   */
  GradingPeriod getGradingPeriod(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Fetch grading periods for a course
   * @param courseId - the course id
   * @return the grading periods of the course
   * @throws BbSecurityException
   */
  List<GradingPeriod> getGradingPeriods( Id courseId ) throws BbSecurityException;
  
  /**
   * Remove a grading period
   * @param gradingPeriodId - the id of the grading period to remove
   * @throws BbSecurityException
   */
  @Transaction
  void removeGradingPeriod( Id gradingPeriodId ) throws BbSecurityException;
  
  /**
   * Update the position attribute of a grading period
   * @param gradingPeriodId
   * @param position
   * @throws BbSecurityException
   */
  void updateGradingPeriodPosition( Id gradingPeriodId, int position ) throws BbSecurityException;
  
  /**
   * Associate a grading period to a collection of GradableItems
   * @param gradingPeriod
   * @throws BbSecurityException
   */
  void associatePeriodToItems( GradingPeriod gradingPeriod ) throws BbSecurityException;
  
  void createGradingPeriod( GradingPeriod gradingPeriod, boolean delayUpdate ) throws BbSecurityException;
  
  /**
   * Checks a grading period id against a course id; it can also fail with a persistence runtime
   * exception.
   */
  boolean validateGradingPeriodBelongsToCourse( Id gradingPeriodId, Id courseId ) throws BbSecurityException, PersistenceRuntimeException;
}
