package blackboard.platform.course;

import blackboard.data.ReceiptOptions;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.StudentEnrollmentsRequestCache;
import blackboard.data.user.User;
import blackboard.data.user.ValidateAddEnrollmentResults;
import blackboard.db.Transaction;
import blackboard.persist.GroupByQueryParamsSupport;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserSearch;
import blackboard.platform.gradebook2.CourseUserInformation;

import java.util.List;
import java.util.Set;

/**
 * This is the manager used to manage enrollments between a course and a user.
 * 
 *
 */
public interface CourseEnrollmentManager
{
  /**
   * Loads a {@link CourseMembership} with the given id. Note that this user and course will not be
   * loaded.
   * 
   * @param id the id of the enrollment to load
   * @return the loaded {@link CourseMembership}, if one was found
   * @throws KeyNotFoundException if one was not found
   * @throws PersistenceException if the data store could not be accessed
   */
  CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link CourseMembership} with the given id.
   * 
   * @param id the id of the enrollment to load
   * @param loadUser whether or not to load the user
   * @param loadCourse whether or not to load the course
   * @return the loaded {@link CourseMembership}, if one was found
   * @throws KeyNotFoundException if one was not found
   * @throws PersistenceException if the data store could not be accessed
   */
  CourseMembership loadById(Id id, boolean loadUser, boolean loadCourse)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link CourseMembership} with the given batchUid. Note that this user and course will
   * not be loaded.
   * 
   * @param batchUid the batchUid of the enrollment to load
   * @return the loaded {@link CourseMembership}, if one was found
   * @throws KeyNotFoundException if one was not found
   * @throws PersistenceException if the data store could not be accessed
   */
  CourseMembership loadByBatchUID(String batchUid) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads the course memberships of a course.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * Loads the course memberships of a course.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseId(Id courseId, boolean loadUser, boolean loadCourse)
      throws PersistenceException;

  /**
   * Loads the course memberships of a course where the membership is an instructor. Only memberships
   * with the {@link CourseMembership.Role#INSTRUCTOR} role are loaded. Memberships that would
   * normally be {@link CourseMembership.Role#ASSISTANT} or {@link CourseMembership.Role#COURSE_BUILDER}
   * are loaded if they are flagged as instructors.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws PersistenceException;

  /**
   * Loads the course memberships of a course where the membership is an instructor. Only memberships
   * with the {@link CourseMembership.Role#INSTRUCTOR} role are loaded. Memberships that would
   * normally be {@link CourseMembership.Role#ASSISTANT} or {@link CourseMembership.Role#COURSE_BUILDER}
   * are loaded if they are flagged as instructors.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, boolean loadUser, boolean loadCourse)
      throws PersistenceException;

  /**
   * Loads the course memberships of a course, in batches, as defined by QueryPager.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @param activeOnly Only load active users
   * @param includeGradersorInstructors Include grades or instructors
   * @param enabled value of user
   * @param searchKey UserSearhc field to search upon
   * @param searchOperator type of search
   * @param searchValue value of search
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseIdWithUserSearch(Id courseId, boolean loadUser,
      boolean loadCourse, boolean activeOnly, boolean includeGradersorInstructors, Boolean enabled,
      UserSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue)
      throws PersistenceException;

  /**
   * Loads the course memberships of a course, in batches, as defined by QueryPager, for role
   * bucket.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @param activeOnly Only load active users
   * @param includeGradersorInstructors Include grades or instructors
   * @param searchKey UserSearhc field to search upon
   * @param searchOperator type of search
   * @param searchValue value of search
   * @param roleBucket value of bucket
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseIdWithUserAndRoleBucketSearch(Id courseId, boolean loadUser,
      boolean loadCourse, boolean activeOnly, boolean includeGradersorInstructors,
      UserSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
      CourseMembership.RoleBucket roleBucket) throws PersistenceException;

  /**
   * Loads the course memberships of a course, in batches, as defined by QueryPager for
   * Organization's multiple roles
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @param activeOnly Only load active users
   * @param includeGradersorInstructors Include grades or instructors
   * @param enabled value of user
   * @param searchKey UserSearhc field to search upon
   * @param searchOperator type of search
   * @param searchValue value of search
   * @param roles value of roles
   * @throws PersistenceException if there is a problem with the database access.
   */
  List<CourseMembership> loadByCourseIdWithUserAndRoleListSearch(Id courseId, boolean loadUser,
      boolean loadCourse, boolean activeOnly, boolean includeGradersorInstructors, Boolean enabled,
      UserSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
      List<CourseMembership.Role> roles, boolean includeDisabled) throws PersistenceException;

  /**
   * Load course memberships by course and role
   * 
   * @param courseId A course ID. Must be valid
   * @param role A role. Cannot be null
   * @return a list of CourseMemberships for the users in the course with the given role
   * @throws PersistenceException
   */
  List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws PersistenceException;

  /**
   * Load user ids by course and role
   * @param courseId the id of the course for which the user ids are to be loaded
   * @param role the role by which the user ids are to be filtered
   * @return returns a set of user ids which conform with the course id and the role passed
   * @throws PersistenceException thrown when there is a data access issue
   */
  Set<Id> loadUserIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws PersistenceException;

  /**
   * Load only active user ids by course and role
   * @param courseId the id of the course for which the user ids are to be loaded
   * @param role the role by which the user ids are to be filtered
   * @return returns a set of user ids which conform with the course id and the role passed
   * @throws PersistenceException thrown when there is a data access issue
   */
  Set<Id> loadUserIdsByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role)
      throws PersistenceException;

  /**
   * Load users ids by course and a list of roles
   * 
   * @param courseId A course ID. Must be valid
   * @param roles A list of roles. Cannot be null or empty
   * @return set of user ids for the users in the course with the given roles
   * @throws PersistenceException
   */
  Set<Id> loadUserIdsByCourseIdAndRolesList(Id courseId, List<CourseMembership.Role> roles)
      throws PersistenceException;
  
  /** Loads the user IDs of a course that fall within all roles
   * 
   * @param courseId the course id for which user ids will be
   * @return Returns a set of user ids which are associated with the course
   */
  Set<Id> loadAllUserIdsByCourseId(Id courseId)
      throws PersistenceException;
  
  /**
   * Gets the CourseMembership for the specified user and course
   * 
   * @param courseId
   * @param userId
   * @return the course membership or null if the user is not enrolled in the specified course
   * @throws PersistenceException if there is a problem with the database access.
   */
  CourseMembership getUserCourseMembership(Id courseId, Id userId) throws PersistenceException;

  /**
   * Gets the CourseMembership for the specified user and course
   * 
   * @param courseId
   * @param userId
   * @return the course membership or null if the user is not enrolled in the specified course
   * @throws PersistenceException if there is a problem with the database access.
   */
  CourseMembership getUserCourseMembership(String courseId, String userId) throws PersistenceException;

  /**
   * Check if the course and user are in an active enrollment relationship. Returns true if the user
   * is enrolled and the enrollment is active.
   * 
   * @param courseId the batch uid of the course
   * @param userId the batch uid of the user
   * @return true if the user is actively enrolled in the course
   */
  boolean isCourseUserEnrollmentAvailable(String courseId, String userId);

  /**
   * Check if the course and user are in an active enrollment relationship. Returns true if the user
   * is enrolled and the enrollment is active.
   * 
   * @param courseId the course id
   * @param userId the user id
   * @return true if the user is actively enrolled in the course
   */
  boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId);

  /**
   * Check if the user is explicitly disbaled in the course
   * 
   * @param courseId the batch uid of the course
   * @param userId the batch uid of the user
   * @return true if the user is explicitly disabled in the course
   */
  boolean isCourseUserExplicitlyDisabled(String courseId, String userId);

  /**
   * Loads the course membership counts of a course, in batches, as defined by QueryPager, and a
   * grouping, as defined by GroupByQueryParamsSupport.
   * 
   * @param courseId the id of the course whose memberships are to be counted
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @param activeOnly Only load active users
   * @param includeEveryone Include all memberships
   * @param isAdminOrIPS whether the current user is an administrator
   * @param searchKey UserSearhc field to search upon
   * @param searchOperator type of search
   * @param searchValue value of search
   * @param groupByParams try to group by roles and instructor flag
   * @return a list of membership counts
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership.CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(Id courseId, boolean loadUser,
      boolean loadCourse, boolean activeOnly, boolean includeEveryone, boolean isAdminOrIPS, UserSearch.SearchKey searchKey,
      SearchOperator searchOperator, String searchValue, GroupByQueryParamsSupport groupByParams)
      throws PersistenceException;

  /**
   * Gets count of course enrollments
   * 
   * @param courseId the id of the course whose memberships are to be counted
   * @param loadUser whether or not the user for each membership should be loaded
   * @param loadCourse whether or not the course for each membership should be loaded
   * @param activeOnly Only count active users
   * @param includeGradersorInstructors Include grades or instructors
   * @param includeDisabled Include disabled users
   * @param searchKey UserSearhc field to search upon
   * @param searchOperator type of search
   * @param searchValue value of search
   * @return long value of course enrollments
   * @throws PersistenceException if there is a problem with the database access.
   */
  long loadCountByCourseIdWithUserSearch(Id courseId, boolean loadUser, boolean loadCourse,
      boolean activeOnly, boolean includeGradersorInstructors, boolean includeDisabled, UserSearch.SearchKey searchKey,
      SearchOperator searchOperator, String searchValue) throws PersistenceException;

  /**
   * Persists a {@link CourseMembership} to the data store.
   * <p>
   * Requires the {@link Permission#CREATE} permission for new items on the CourseMembershipDbPersister
   * or the {@link Permission#MODIFY} permission for existing items on the CourseMembership.
   * 
   * @param pm the course membership to be persisted
   * @throws PersistenceException if the data store could not be accessed
   */
  void persist(CourseMembership pm) throws PersistenceException;

  /**
   * Modifies a {@link CourseMembership} with the user and course having the provided batch ids.
   * <p>
   * User must have the {@link Permission#MODIFY} for both the user and the course in order
   * for the join to be created.
   * 
   * @param courseId id of the course in this {@link CourseMembership}
   * @param userId id of the user in this {@link CourseMembership}
   * @param available whether the CourseMembership is available
   * @param role the role of this {@link CourseMembership}
   * @throws PersistenceException thrown when there is an issue with data access 
   */
  void modifyCourseEnrollment(String courseId, String userId, boolean available, String role)
      throws PersistenceException;

  /**
   * Deletes the {@link CourseMembership} by Course Id and User Id. This is used as a deleteById() wrapper used with Course Context.
   * 
   * @param courseId The Course id
   * @param userId The user Id
   * @throws PersistenceException thrown when there is an issue with data access
   */
  void deleteUserEnrollment(Id courseId, Id userId, Id membershipId) throws PersistenceException;

  /**
   * Deletes the list of {@link CourseMembership}
   * @param courseBatchUid
   * @param userBatchUid
   * @throws PersistenceException
   */
  void deleteCourseEnrollments(String courseBatchUid, String[] userBatchUid) throws PersistenceException, ValidationException;

  /**
   * Adds a {@link CourseMembership} with the user and course having the provided course and user
   * ids and persists that {@link CourseMembership} to the data store.
   * <p>
   * User must have the {@link Permission#MODIFY} permission for both courses and users in order for the join to work.
   * If User does not have either of these permissions, addCourseEnrollment returns null without inserting the join.
   * 
   * @param courseId if of a course that exists in the data store
   * @param userId if of a user that exists in the data store
   * @param available whether the CourseMembership is available
   * @param role the role of this {@link CourseMembership}
   * @return Id of the added {@link CourseMembership}, or null if not added
   * @throws PersistenceException thrown when there is an issue with data access
   */
  Id addCourseEnrollment(Id courseId, Id userId, boolean available, String role)
      throws PersistenceException;

  /**
   * Adds a {@link CourseMembership} with the user and course having the provided course and user
   * ids and persists that {@link CourseMembership} to the data store.
   * <p>
   * User must have the {@link Permission#MODIFY} permission for both courses and users in order for the join to work.
   * If User does not have either of these permissions, addCourseEnrollment returns null without inserting the join.
   * 
   * @param courseId if of a course that exists in the data store
   * @param userId if of a user that exists in the data store
   * @param available whether the CourseMembership is available
   * @param role the role of this {@link CourseMembership}
   * @return Id of the added {@link CourseMembership}, or null if not added
   * @throws PersistenceException thrown when there is an issue with data access
   */
  Id addCourseEnrollment(Id courseId, Id userId, boolean available, CourseMembership.Role role)
      throws PersistenceException;

  /**
   * Adds a {@link CourseMembership} with the user and course having the provided batch ids and
   * persists that {@link CourseMembership} to the data store.
   * <p>
   * User must have the {@link Permission#MODIFY} permission for both courses and users in order for the join to work.
   * If User does not have either of these permissions, addCourseEnrollment returns null without inserting the join.
   * 
   * @param courseId batch_uid of a course that exists in the data store
   * @param userId batch_uid of a user that exists in the data store
   * @param available whether the CourseMembership is available
   * @param role the role of this {@link CourseMembership}
   * @param sendMail Whether or not to send mail to new enrollments
   * @return a user receipt object which can be used to query data about the action.
   * @throws PersistenceException thrown when there is an issue with data access
   */
  ReceiptOptions addCourseEnrollment(String courseId, String[] userId, boolean available, String role, boolean sendMail)
      throws PersistenceException;

  /**
   * Gets a StudentUserEnrollments object that can be used to keep track of all the course
   * memberships of a user.
   *
   * @param userId id of the user whose course memberships you want to retrieve
   * @return StudentUserCources object with enrollment information for user=userId
   * @throws PersistenceException thrown when there is an issue with data access
   */
  StudentEnrollmentsRequestCache getEnrollmentsLookupByUserId(Id userId)
      throws PersistenceException;

  /**
   * Validates a {@link CourseMembership} with the user and course having the provided batch ids.
   * 
   * @param user a user logged into the system
   * @param courseId
   * @param userId
   * @param available
   * @throws PersistenceException thrown when there is an issue with data access
   */
  ValidateAddEnrollmentResults validateAddEnrollments(User user, Id courseId, String[] userId,
      boolean available) throws PersistenceException;

  /**
   * Gets count and list of students for a specific course for instructor
   * ROLE_ASSISTANT and ROLE_GRADER to block them to check classmates
   * 
   * @param courseId
   * @param grader
   * @return list of CourseUserInformation
   */
  List<CourseUserInformation> getStudentByCourseAndGrader(Id courseId, CourseMembership grader);

  /**
   * Gets boolean if logged user and other user are classmates in any course
   * ROLE_ASSISTANT and ROLE_GRADER to block them to check classmates
   * 
   * @param loggedUserId
   * @param otherUserId
   * @return true if the users are classmates in any course
   */
  boolean isUsersAreClassmateInAnyCourse(Id loggedUserId, Id otherUserId);

  /**
   * This method is to handle position of courseToc void
   * @param courseTocId
   * @param newPosition
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  @Transaction
  void reposition(Id courseTocId, int newPosition) throws KeyNotFoundException, PersistenceException;

  /**
   * Updates the last accessed date.
   * @param courseMembership
   */
  void updateLastAccessDate(CourseMembership courseMembership);

  /**
   * Loads the course memberships of a course and userIds.
   * 
   * @param courseId the id of the course whose memberships are to be loaded
   * @param userIds list of user ids whose memberships are to be loaded
   * @return a list of all found {@link CourseMembership}s
   * @throws PersistenceException if the data store could not be accessed
   */
  List<CourseMembership> loadByCourseIdAndUserId(Id courseId, List<Id> userIds) throws PersistenceException;

  /**
   * Checks whether the given role is available on the system.
   * @param role
   * @throws PersistenceException
   */
  public void checkCourseRoleAsRequired(CourseMembership.Role role) throws PersistenceException;
}
