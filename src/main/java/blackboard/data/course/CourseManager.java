/*
 * Declares the course operations: creating, loading by key, course id, batch uid or uuid,
 * searching and counting, removing and recycling, and copying settings between courses. It also
 * covers welcome page preferences at system and course level and conversion to the Ultra view.
 * Several methods come in overloads that add flags or a term.
 */
package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseSearch;
import blackboard.platform.BbServiceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Contract of {@link blackboard.data.course.impl.CourseManagerImpl}.
 */
public interface CourseManager
{
  public Course createCourse(Course courseInput) throws PersistenceException, ValidationException, BbSecurityException;

  /**
   * Works like the one-argument form but also takes a term key for the new course.
   */
  public Course createCourse(Course courseInput, Id termId) throws PersistenceException, ValidationException, BbSecurityException;

  public boolean doesCourseIdExist(String courseId) throws PersistenceException;

  public boolean doesBatchUidExist(String batchUid) throws PersistenceException;

  public void remove(Id id) throws PersistenceException, IOException, FileSystemException;

  /**
   * The flags choose whether permission is checked, whether row status is ignored and whether
   * course files are removed too. Only this overload declares AccessException.
   */
  public void remove(Id id, boolean checkPermission, boolean ignoreRowStatus, boolean removeCourseFiles) throws PersistenceException, FileSystemException, IOException, AccessException;

  /**
   * Takes many keys plus a course type string and returns a list of courses.
   */
  public List<Course> remove(List<Id> ids, String courseType) throws PersistenceException, IOException, FileSystemException;

  public void recycle(String courseId) throws FileSystemException, IOException;

  public Course getCourse(Id id) throws PersistenceException;

  public Course getCourseIgnoreRowStatus(Id id) throws PersistenceException;

  public void persist(Course course) throws PersistenceException, ValidationException;

  public boolean isSystemCourse(Course possibleSystemCourse);

  /**
   * Four overloads copy settings from source to target. The others add a copy-to-new-course flag,
   * a set of setting restrictions, or that flag plus one on whether to persist.
   */
  public void duplicateSettings(Course srcSite, Course tgtSite) throws PersistenceException, ValidationException;

  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse) throws PersistenceException, ValidationException;

  public void duplicateSettings(Course srcSite, Course tgtSite, Set<String> settingRestrictions) throws PersistenceException, ValidationException;

  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse, boolean canPersist) throws PersistenceException, ValidationException;

  public void setDefaultSettings(Course tgtSite) throws PersistenceException, ValidationException;

  public String getCourseIdByCoursePkId(Id coursePkId);

  /**
   * System-level welcome page preferences take a service level and course-level ones take a
   * course; each setter has a matching reader below.
   */
  public void setWelcomePageSystemPreference(Course.ServiceLevel serviceLevel, boolean disable);

  public void setWelcomePageCoursePreference(Course course, boolean disable);

  public boolean isWelcomePageCourseDisabled(Course course);

  public boolean isWelcomePageSystemDisabled(Course.ServiceLevel serviceLevel);

  public void setWelcomePageCustomHelp(Course.ServiceLevel serviceLevel, FormattedText ft);

  /**
   * For a course this returns a list of texts, while the service-level form below returns a single
   * text.
   */
  public List<FormattedText> getWelcomePageCustomCourseHelp(Course course);

  public FormattedText getWelcomePageCustomHelp(Course.ServiceLevel serviceLevel);

  public List<String> getCourseAlerts(Id courseId, Id userId);

  /**
   * executeSearch and executeCount take the same CourseSearch: one returns the matching courses,
   * the other returns how many there are.
   */
  public List<Course> executeSearch(CourseSearch courseSearch) throws PersistenceException;

  public Integer executeCount(CourseSearch courseSearch) throws PersistenceException;

  /**
   * All three loaders declare KeyNotFoundException as well as PersistenceException.
   */
  public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException;

  public Course loadByBatchId(String batchUid) throws KeyNotFoundException, PersistenceException;

  public Course loadByUuid(String uuid) throws KeyNotFoundException, PersistenceException;

  public Course convertToUltra(Course classicCourse);

  /**
   * Unlike convertToUltra, this method is named for a new classic course and for a conditional
   * conversion.
   */
  public Course conditionallyConvertNewCourseToUltra(Course newClassicCourse);

  public void setCourseDurationFields(Course course, String durationTypeStr, Calendar startDate, Calendar endDate, int numDaysOfUse);

  /**
   * termId and bannerFileName come paired with the isUpdateTerm and isUpdateBanner flags. The
   * throws clause also lists plain Exception, so callers must catch it.
   */
  public void updateCourse(Course course, boolean isUpdateTerm, Id termId, boolean isUpdateBanner, String bannerFileName) throws IOException, BbServiceException, PersistenceException, ValidationException, Exception;
}
