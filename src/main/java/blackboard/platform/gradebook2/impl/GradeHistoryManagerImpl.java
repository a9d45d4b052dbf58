/*
 * Answers gradebook-history settings questions and fetches history entries for a course,
 * optionally narrowed to one gradable item and a start time. Every method except clearHistory
 * first runs GradebookSecurityUtil.checkFullGradebookAccess with the constructor's flag and
 * validates arguments only after that. An unauthorized caller therefore hits the security check
 * before any IllegalArgumentException. The settings answers are fixed: logging is reported enabled
 * for any non-null service level, while logging control and deletion are reported unavailable.
 * Entry queries go either straight to GradeHistoryDAO or through a GradeHistorySearch that carries
 * paging.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

public class GradeHistoryManagerImpl implements GradeHistoryManager
{
  /**
   * securityCheck is passed to every access check. The field's default of true is overwritten
   * here, because field initializers run before the constructor body.
   */
  public GradeHistoryManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;    
  }
  
  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#isLoggingEnabledForCourse(blackboard.persist.Id, blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // The course id must be non-null and set, and the service level non-null. The course is not
    // consulted beyond that; the answer comes from the system-level rule.
    if (courseId == null || !courseId.isSet() || sl == null) throw new IllegalArgumentException();
    return isLoggingEnabledForSystem(sl);
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#isLoggingEnabledForSystem(blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    if (sl == null) throw new IllegalArgumentException();
    // Fixed answer: any non-null level yields true, so isLoggingEnabledForCourse also yields true
    // for every valid input.
    return true;
  }
  
  
  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#isLoggingControlAvailable(blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    if (sl == null) throw new IllegalArgumentException();
    // Fixed false for any non-null level, as is isLoggingDeletionAllowed.
    return false;
  }
  
  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#isLoggingDeletionAllowed(blackboard.data.course.Course.ServiceLevel)
   */
  @Override
  public boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    if (sl == null) throw new IllegalArgumentException();
    return false;
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#setGradebookCourseAvailability(blackboard.persist.Id, blackboard.data.course.Course.ServiceLevel, boolean)
   */
  @Override
  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    if (courseId == null || !courseId.isSet() || sl == null) throw new IllegalArgumentException();
    
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#clearHistory(blackboard.persist.Id)
   */
  @Override
  public void clearHistory(Id courseId) throws BbSecurityException
  {
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#getCourseGradeHistoryViewableByCurrentUser(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar)
   */
  @Override
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since);
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#getCourseGradeHistoryViewableByCurrentUser(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar, boolean, int, int)
   */
  @Override
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage, int resultsPerPage)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Paged variant: the six-argument constructor sets ascending, currentPage and resultsPerPage
    // on the search query and switches paging on before the DAO runs it.
    GradeHistorySearch historySearch = new GradeHistorySearch(courseId, gradableItemId, since, ascending, currentPage, resultsPerPage);
    return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSinceBySearch(historySearch);
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#getCourseGradeHistoryViewableByCurrentUserCountBySince(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar)
   */
  @Override
  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Built with the unpaged constructor, so the count covers all entries matching course, item
    // and since rather than one page.
    GradeHistorySearch historySearch = new GradeHistorySearch(courseId, gradableItemId, since);
    return historySearch.getTotalCount();
  }

  /*
   * @see blackboard.platform.gradebook2.GradeHistoryManager#getNumCourseGradeHistoryViewableByCurrentUser(blackboard.persist.Id)
   */
  @Override
  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeHistoryDAO.get().getNumCourseGradeHistoryViewableByCurrentUser(courseId);
  }
  
  /**
   * Defaults to true, but the constructor always replaces it with its argument.
   */
  private boolean _securityCheck = true;
}
