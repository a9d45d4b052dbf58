package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Access to the gradebook_log history. The query methods return only the entries the current user
 * may view, and they throw BbSecurityException when the caller lacks permission.
 */
public interface GradeHistoryManager
{
  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel serviceLevel) throws BbSecurityException;

  public boolean isLoggingEnabledForSystem(Course.ServiceLevel serviceLevel) throws BbSecurityException;

  public boolean isLoggingControlAvailable(Course.ServiceLevel serviceLevel) throws BbSecurityException;
 
  /**
   * Reports whether the history may be cleared at this service level. It is worth checking before
   * calling clearHistory.
   */
  public boolean isLoggingDeletionAllowed(Course.ServiceLevel serviceLevel) throws BbSecurityException;
  
  /**
   * Enable or disable logging for the specified course.
   * 
   * @param courseId owning course
   * @param serviceLevel level of service being requested
   * @param available true if logging is available, false otherwise
   * @throws BbSecurityException if the caller is not allowed to perform this
   *           action
   */
  @Deprecated
  @Transaction
  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel serviceLevel, boolean available) throws BbSecurityException;

  /**
   * Remove all history entries for the specified course.
   * 
   * @param courseId owning course
   * @throws BbSecurityException if the caller is not allowed to perform this
   *           action
   */
  @Deprecated
  @Transaction
  public void clearHistory(Id courseId) throws BbSecurityException;

  /**
   * Returns the list of {@link GradeHistoryEntry}s for the specified course that the current user may view.
   * 
   * @param courseId owning course
   * @param userId user whose entries are requested
   * @param since date from which entries are requested
   * @return the list of grade history entries for the specified course.
   * @throws BbSecurityException the caller is not allowed to perform this
   *           action
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id userId, Calendar since) throws BbSecurityException;


  /**
   * Returns the list of {@link GradeHistoryEntry}s for the specified course that the current user may view.
   * 
   * @param courseId owning course
   * @param userId user whose entries are requested
   * @param since date from which entries are requested
   * @param ascending whether to sort by date logged. If true, will sort ascending. If false, descending.
   * @param offset the offset of the resulting resultset to return
   * @param limit the maximum number of records to return
   * @return the list of grade history entries for the specified course.
   * @throws BbSecurityException the caller is not allowed to perform this action
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id userId, Calendar since, boolean ascending, int offset, int limit) throws BbSecurityException;
  
  /**
   * Counts the entries that the paged query would return across all pages with the same course,
   * user and since arguments, so that it can drive paging.
   */
  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id userId, Calendar since) throws BbSecurityException;

  /**
   * Total count for the course, with no user or date filter applied.
   */
  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException;
}
