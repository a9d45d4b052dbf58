package blackboard.data.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseCloneQueueOperationHandlerFactory;
import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseCourseManagerEx;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.FailedCrossListEnrollments;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseCourseDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.impl.CourseCache;
import blackboard.persist.course.impl.CourseDbLoaderImpl;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CourseCourseManagerImpl implements CourseCourseManagerEx
{
  private static final String TEMP_COURSE_NEW_MARKER = "__.___NEW__.__";
  private static final String TEMP_COURSE_OLD_MARKER = "__.___OLD__.__";

  /**
   * Returns null rather than throwing when the child has no master.
   */
  @Override
  public CourseCourse loadParent(Id childId) throws PersistenceException
  {
    CourseCourseDbLoader childParentLoader = CourseCourseDbLoader.Default.getInstance();
    CourseCourse parentCourse = null;
    try
    {
      parentCourse = childParentLoader.loadParent(childId);
    }
    catch (KeyNotFoundException knfe)
    {
      parentCourse = null;
    }
    return parentCourse;
  }

  /**
   * True if the course is either a child with a master or a master with at least one child.
   */
  @Override
  public boolean isCourseCrossListed(Id courseId) throws PersistenceException
  {

    CourseCourseDbLoader loader = CourseCourseDbLoader.Default.getInstance();
    try
    {
      CourseCourse parent = loader.loadParent(courseId);
      if (null != parent)
      {
        return true;
      }

    }
    catch (KeyNotFoundException e)
    {
      // not a child course
      // need to check for children
    }

    try
    {
      List<CourseCourse> children = loader.loadByParentId(courseId);
      if (null != children && children.size() > 0)
      {
        return true;
      }
      else
      {
        return false;
      }

    }
    catch (KeyNotFoundException e)
    {

      return false;
    }

  }

  /**
   * The child course, loaded whatever its row status, gets RowStatus 2 and is persisted.
   */
  public void applyCrosslistingSettingsToChild(Id childCourseId) throws PersistenceException, ValidationException
  {
    // set the row status to 2
    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    CourseDbPersister coursePersister = CourseDbPersister.Default.getInstance();

    Course crs = ((CourseDbLoaderImpl) courseLoader).loadByIdIgnoreRowStatus(childCourseId);
    crs.getBbAttributes().setInteger("RowStatus", 2);
    coursePersister.persist(crs);
  }

  @Override
  public FailedCrossListEnrollments addChildToMaster(final Id childCourseId, final Id masterCourseId)
      throws PersistenceException, ValidationException
  {
    // Throws IllegalArgumentException when the child equals the master, already has a master, or
    // is itself a master.
    validateCrossListCourses(childCourseId, masterCourseId);

    FailedCrossListEnrollments failedEnrollments = new FailedCrossListEnrollments();
    List<CourseCourse> childCourses = null;
    CourseCourseDbPersister persister = CourseCourseDbPersister.Default.getInstance();
    CourseCourse cc = new CourseCourse();
    cc.setParentCourseId(masterCourseId);
    cc.setChildCourseId(childCourseId);
    persister.persist(cc);
    // The master's cached Course keeps its isParent answer: drop it from the cache
    try
    {
      CourseCache.getInstance().flushCourseById(masterCourseId.toExternalString());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error flushing course from cache.", e);
    }
    final CourseMembershipDbPersister cmdp = CourseMembershipDbPersister.Default.getInstance();
    final CourseMembershipDbLoaderEx cmdl = CourseMembershipDbLoaderEx.Default.getInstance();
    final List<CourseMembership> childMembers = cmdl.loadByCourseId(childCourseId);
    final List<CourseMembership> disabledChildMembers = CourseMembershipDbLoaderEx.Default.getInstance()
        .loadExplicitlyDisabledByCourseId(childCourseId);
    childMembers.addAll(disabledChildMembers);
    // cache membership for all users during course merging
    cacheAllCourseUsers(childCourseId);
    Id userId = null;
    for (CourseMembership cm : childMembers)
    {
      userId = cm.getUserId();

      // A disabled child membership never overwrites a master enrollment that already exists,
      // whatever its row status. It only produces a new master record when the user has none
      // there.
      if (disabledChildMembers.contains(cm))
      {
        // if the master course already has the student, keep the master course
        // enrollment; otherwise, treat it as a case where the master course does
        // not have the student
        try
        {
          cmdl.loadByCourseAndUserIdIgnoreRowStatus(masterCourseId, userId);
          continue;
        }
        // KeyNotFoundException will be thrown if the student is not in the master course
        catch (KeyNotFoundException knfe)
        {
          // Set the pk1 to unset to allow for creating a new membership record
          // in course
          cm.setId(Id.UNSET_ID);
        }
      }
      else if (cmdl.isCourseUserExplicitlyDisabled(masterCourseId, userId))
      {
        Id parentMembershipId = cmdl.loadByCourseAndUserIdIgnoreRowStatus(masterCourseId, userId).getId();
        cm.setId(parentMembershipId);
      }
      else
      {
        // Set the pk1 to unset to allow for creating a new membership record in
        // course
        cm.setId(Id.UNSET_ID);
      }
      cm.setChildCourseId(childCourseId);
      cm.setCourseId(masterCourseId);
      try
      {
        // The savepoint limits a failed insert to this one membership, so the loop can go on with
        // the other members after the conflict handling below.
        DbUtil.callWithSavepointRollback(new Callable<Void>()
        {
          @Override
          public Void call() throws Exception
          {
            cmdp.persist(cm);
            return null;
          }
        });
      }
      catch (PersistenceException pe)
      {
        // the user is already enrolled in the master course
        CourseMembership parentMembership = cmdl.loadByCourseAndUserIdIgnoreRowStatus(masterCourseId, userId);
        if (parentMembership == null)
        {
          LogServiceFactory.getInstance().logError(
              "Failed to persist membership for " + userId + " in " + cm.getCourseId()
                  + " and could not find existing parent membership", pe);
          failedEnrollments.addFailureByConflictingRoles(cm, null);
          continue;
        }

        boolean parentAvailable = parentMembership.getIsAvailable();
        Id childIdInParent = parentMembership.getChildCourseId();

        // if enrolled from the same child as master but available is not set
        // set available

        if ((parentAvailable == false) && childIdInParent.equals(childCourseId))
        {
          parentMembership.setIsAvailable(true);
          parentMembership.getBbAttributes().setInteger("RowStatus", 0);
          cmdp.persist(parentMembership);
          continue;
        }
        boolean stealUser = false;
        // if not available,
        // check if the child is no longer cross listed with parent course
        // if so,
        // reenable the parent enrollment
        if (parentAvailable == false)
        {
          if (childCourses == null)
          {
            childCourses = CourseCourseDbLoader.Default.getInstance().loadByParentId(masterCourseId);
          }

          boolean foundOriginalChild = false;

          for (CourseCourse childCourse : childCourses)
          {
            if (childCourse.getChildCourseId().equals(childIdInParent))
            {
              foundOriginalChild = true;
            }
          }

          // if the previously enrolled child course is no longer cross listed,
          // set the parent membership available and switch the child ids
          if (foundOriginalChild == false)
          {
            // steal the user from their old child
            stealUser = true;
            parentMembership.setIsAvailable(true);
            parentMembership.setChildCourseId(childCourseId);
          }
        }

        // This is the row status the child membership had when it was loaded. It is passed back as
        // the cached value when the conflict is undone.
        int currentStatus = cm.getBbAttributes().getSafeInteger("RowStatus");

        // Students and guests may belong to only one child of a master unless their old record was
        // taken over. In that case the failure is reported and the child row status cached before
        // merging is restored.
        if ((cm.getRole().equals(CourseMembership.Role.STUDENT) || cm.getRole().equals(CourseMembership.Role.GUEST))
            && stealUser == false)
        {
          failedEnrollments.addFailureByDuplicateChildEnrollment(cm, parentMembership);
          LogServiceFactory.getInstance().logWarning(
              "Failed to persist membership for " + userId + " in " + cm.getCourseId());
          // restore the given state
          setCourseUserCache(userId, childCourseId, 2, currentStatus);
        }
        else if (!parentMembership.getRole().equals(cm.getRole()))
        {
          if (stealUser)
          {
            parentMembership.setRole(cm.getRole());
          }
          else
          {
            failedEnrollments.addFailureByConflictingRoles(cm, parentMembership);
            // restore the given state
            setCourseUserCache(userId, childCourseId, 2, currentStatus);
          }
        }

        if (stealUser)
        {
          cmdp.persist(parentMembership);
        }

      }
    }

    // disable (unavailable) the child course
    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    Course childCourse = courseLoader.loadById(childCourseId);
    childCourse.setIsAvailable(false);
    childCourse.setHonorTermAvailability(false);

    CourseDbPersister.Default.getInstance().persist(childCourse);

    return failedEnrollments;
  }

  /*
   * Validate the two courses for cross listing.
   * 
   * The child course can not be the same as the master course.
   * 
   * The child course can not be a master course for cross listing.
   * 
   * The child course must not be involved in any cross listing.
   */
  private void validateCrossListCourses(Id childCourseId, Id masterCourseId) throws PersistenceException
  {
    if (childCourseId.equals(masterCourseId))
    {
      throw new IllegalArgumentException(
          "Failed to cross list because the child course is the same as the master course, with id: "
              + childCourseId.toExternalString());
    }

    CourseCourseDbLoader loader = CourseCourseDbLoader.Default.getInstance();
    CourseCourse alreadyChildCC = null;
    try
    {
      alreadyChildCC = loader.loadParent(childCourseId);
      if (alreadyChildCC != null)
      {
        throw new IllegalArgumentException("Failed to add child course(id = " + childCourseId.toExternalString()
            + ") to master course (id = " + masterCourseId.toExternalString()
            + ") because the specified child course is already cross listed with another master course (id = "
            + alreadyChildCC.getParentCourseId().toExternalString());
      }

      List<CourseCourse> listOfCC = loader.loadByParentId(childCourseId);
      if (listOfCC != null && !listOfCC.isEmpty())
      {
        throw new IllegalArgumentException("Failed to add child course(id = " + childCourseId.toExternalString()
            + ") to master course (id = " + masterCourseId.toExternalString()
            + ") because the specified child course is already a master course involved in cross listing.");
      }
    }
    // can not load
    catch (KeyNotFoundException knfe)
    {
      return;
    }
  }

  @Override
  public void removeChildFromMaster(Id childCourseId, Id masterCourseId, CourseCourseManager.DecrosslistStyle style)
      throws Exception
  {
    CourseCourse cc = loadParent(childCourseId);
    // An invalid master id means "use the current master". A valid one must match the child's
    // actual master. If the child has no master, loadParent returns null and this throws
    // NullPointerException.
    if (Id.isValid(masterCourseId) == false)
    {
      masterCourseId = cc.getParentCourseId();
    }
    else if (cc.getParentCourseId().equals(masterCourseId) == false)
    {
      throw new IllegalArgumentException("Invalid master course, id: " + masterCourseId.toExternalString()
          + ", passed in for separating child course, id: " + childCourseId.toExternalString() + ", from the cross listing.");
    }

    if (style == CourseCourseManager.DecrosslistStyle.KEEP_CONTENT_FROM_MASTER)
    {
      addCopyExactCloneTask(childCourseId, masterCourseId);
    }
    else if (style == CourseCourseManager.DecrosslistStyle.KEEP_ORIGINAL_COURSE
        || style == CourseCourseManager.DecrosslistStyle.KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER)
    {
      dissociateChildFromMaster(childCourseId, masterCourseId, cc,
          style == CourseCourseManager.DecrosslistStyle.KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER);
      // set back the availability of this child course
      // we made it unavailable in addChildToMaster()
      Course child = CourseDbLoader.Default.getInstance().loadById(childCourseId);
      child.setIsAvailable(true);
      CourseDbPersister.Default.getInstance().persist(child);
    }
  }

  @Override
  public void postCloneForDecrossList(Id masterCourseId, Id newCourseId) throws Exception
  {
    Course newCourse = null;
    boolean childRemoved = false;
    try
    {
      CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
      newCourse = courseLoader.loadById(newCourseId);
      // The temporary course id is the child pk1 in external form followed by
      // TEMP_COURSE_NEW_MARKER, as written by addCopyExactCloneTask. Stripping the marker gives
      // back the child's id.
      String childCoursePk1String = newCourse.getCourseId().replace(TEMP_COURSE_NEW_MARKER, "");
      Id childCoursePk1 = Id.generateId(Course.DATA_TYPE, childCoursePk1String);
      Course childCourse = courseLoader.loadById(childCoursePk1);
      String childCourseId = childCourse.getCourseId();
      String childBatchUID = childCourse.getBatchUid();
      String childCourseTitle = childCourse.getTitle();
      // remove the enrollments of the newly created course for users
      // who are not enrolled in the old child course
      // The new course copies content from the master course but should
      // only contain the course members of the old child course
      removeNonMemberFromNewCourse(childCourse, newCourse);

      CourseCourse cc = loadParent(childCourse.getId());
      if (cc.getParentCourseId().equals(masterCourseId))
      {
        dissociateChildFromMaster(childCourse.getId(), masterCourseId, cc, false);
      }
      else
      {
        LogServiceFactory.getInstance().logWarning(
            "Failed to dissociate child course, id:" + childCourse.getId().toExternalString() + ", from master course, id: "
                + masterCourseId.toExternalString() + ", because the actual master course, id: "
                + cc.getParentCourseId().toExternalString() + ", is unexpected.");
      }

      // update the original child course by appending a marker
      // before its course id is given to the newly created course
      String oldCourseIdWithTempMarker = childCoursePk1 + TEMP_COURSE_OLD_MARKER;
      updateCourseIdAndTitle(childCourse.getId(), oldCourseIdWithTempMarker, oldCourseIdWithTempMarker,
          oldCourseIdWithTempMarker, false);

      // mark the old course to rename its folders
      RenameCourseFolders renameToTempMarker = new RenameCourseFolders(childCourse, oldCourseIdWithTempMarker);
      renameToTempMarker.rename();

      // remove the old child course;
      CourseManagerFactory.getInstance().remove(childCoursePk1);
      childRemoved = true;

      // update the newly created course with the original child course's
      // courseId, batchUid, and title
      updateCourseIdAndTitle(newCourse.getId(), childCourseId, childBatchUID, childCourseTitle, true);

      // mark the new course for course folder renaming
      RenameCourseFolders renameToTargetCourseId = new RenameCourseFolders(newCourse, childCourseId);
      renameToTargetCourseId.rename();
    }
    // cleanup
    catch (Exception e)
    {
      if (newCourse != null && !childRemoved)
      {
        CourseDbPersister.Default.getInstance().deleteById(newCourse.getId());
      }
      LogServiceFactory.getInstance().logError(
          "Failed to perform post clone operations for decross listing a child course from master course, with id: "
              + masterCourseId.toExternalString(), e);
      throw e;
    }
  }

  private void updateCourseIdAndTitle(Id id, String courseId, String batchUID, String title, boolean isAvailable)
      throws PersistenceException
  {
    ActivateDecrossListedCourseUpdateQuery query = new ActivateDecrossListedCourseUpdateQuery(id, courseId, batchUID, title,
        isAvailable);
    query.run();
  }

  private void removeNonMemberFromNewCourse(Course childCourse, Course newCourse) throws PersistenceException
  {
    CourseMembershipDbLoader cmdl = CourseMembershipDbLoader.Default.getInstance();
    Map<Id, Id> childUserIdToCourseMemberIds = cmdl.loadIdByCourseIdQuery(childCourse.getId());
    Map<Id, Id> newCourseUserIdToMemberIds = cmdl.loadIdByCourseIdQuery(newCourse.getId());
    if (childUserIdToCourseMemberIds != null && !childUserIdToCourseMemberIds.isEmpty()
            && newCourseUserIdToMemberIds != null && !newCourseUserIdToMemberIds.isEmpty())
    {
      // Whatever keys are left belong to users enrolled in the clone but not in the old child
      // course. If the child course has no members, every clone enrollment is left and deleted.
      newCourseUserIdToMemberIds.keySet().removeAll(childUserIdToCourseMemberIds.keySet());
    }
    if (newCourseUserIdToMemberIds != null && !newCourseUserIdToMemberIds.isEmpty())
    {
      for (Map.Entry<Id, Id> entry : newCourseUserIdToMemberIds.entrySet())
      {
        Id newUserId = entry.getKey();
        Id newCourseMemberId = entry.getValue();
        CourseEnrollmentManagerFactory.getInstance().deleteUserEnrollment(newCourse.getId(), newCourseMemberId, newUserId);
      }
    }
  }

  /**
   * Updates the course id, batch uid, title and availability of a course.
   */
  private static class ActivateDecrossListedCourseUpdateQuery extends ModificationQuery
  {
    private String _courseId;

    private Id _id;

    private String _title;

    private String _batchUID;

    private boolean _isAvailable;

    public ActivateDecrossListedCourseUpdateQuery(Id id, String courseId, String batchUID, String title, boolean isAvailable)
    {
      _id = id;
      _courseId = courseId;
      _title = title;
      _batchUID = batchUID;
      _isAvailable = isAvailable;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE course_main SET ");
      sql.append("course_id = ?, ");
      sql.append("lower_course_id = ?, ");
      sql.append("batch_uid = ?, ");
      sql.append("course_name = ?, ");
      // The lower-case copy of course_id is written together with course_id so the two columns
      // always match.
      sql.append("available_ind = ? ");
      sql.append("WHERE pk1 = ? ");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setString(stmt, 1, _courseId);
      DbUtil.setString(stmt, 2, _courseId.toLowerCase());
      DbUtil.setString(stmt, 3, _batchUID);
      DbUtil.setString(stmt, 4, _title);
      DbUtil.setString(stmt, 5, DbUtil.booleanToYN(_isAvailable));
      Bb5Util.setId(stmt, 6, _id);
      return stmt;
    }
  }

  private void addCopyExactCloneTask(Id childCourseId, Id masterCourseId) throws Exception
  {
    try
    {
      // generate the new but temporary child course
      CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
      Course childCourse = courseLoader.loadById(childCourseId);
      Course masterCourse = courseLoader.loadById(masterCourseId);
      Course targetCourse = new Course();
      targetCourse.setServiceLevelType(masterCourse.getServiceLevelType());
      CourseManagerFactory.getInstance().setDefaultSettings(targetCourse);
      CourseManagerFactory.getInstance().duplicateSettings(masterCourse, targetCourse, true, false);
      targetCourse = CourseDbLoader.Default.getInstance().loadById(targetCourse.getId());
      // The id ends with TEMP_COURSE_NEW_MARKER, and postCloneForDecrossList strips the marker to
      // find the child again. Both methods must use the same format.
      targetCourse.setCourseId(childCourse.getId().toExternalString() + TEMP_COURSE_NEW_MARKER);
      targetCourse.setBatchUid(targetCourse.getCourseId());
      targetCourse.setTitle(targetCourse.getCourseId());
      targetCourse.setIsAvailable(false);
      CourseDbPersister.Default.getInstance().persist(targetCourse);
      // queue the copying
      CourseCloneQueueOperationHandlerFactory.getInstance().queueExactCopyCloneTask(masterCourse, targetCourse, true);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(
          "Failed to queue exact copying of the master course, with id: " + masterCourseId.toExternalString()
              + ", for separating child course, with id: " + childCourseId.toExternalString(), e);
      throw e;
    }
  }

  private void dissociateChildFromMaster(Id childCourseId, Id masterCourseId, CourseCourse cc, boolean retainChildEnrollmentsInMaster)
      throws PersistenceException
  {
    CourseCourseDbPersister persister = CourseCourseDbPersister.Default.getInstance();
    persister.deleteById(cc.getId());

    cleanupEnrollmentsAfterChildRemoval(childCourseId, masterCourseId, retainChildEnrollmentsInMaster);
  }

  /*
   * Moves the master course enrollments that came from the removed child course to an enrollment in another child
   * course of the same user where one exists; otherwise deletes them or, when retaining, marks them unavailable.
   */
  private void cleanupEnrollmentsAfterChildRemoval(Id childCourseId, Id masterCourseId, boolean retainChildEnrollmentsInMaster)
      throws PersistenceException, KeyNotFoundException
  {
    // The cached row statuses for the child are restored before the master records are reworked,
    // so that child memberships regain their pre-merge status.
    uncacheAllCourseUsers(childCourseId);

    CourseCourseDbLoader childParentLoader = CourseCourseDbLoader.Default.getInstance();
    List<CourseCourse> otherChildren = childParentLoader.loadByParentId(masterCourseId);

    CourseMembershipDbLoader cmdl = CourseMembershipDbLoader.Default.getInstance();
    CourseMembershipDbPersister cmdp = CourseMembershipDbPersister.Default.getInstance();
    List<CourseMembership> members = cmdl.loadByCourseIdAndChildCourseId(masterCourseId, childCourseId);
    List<CourseMembership> disabledMembers = CourseMembershipDbLoaderEx.Default.getInstance()
        .loadExplicitlyDisabledByCourseIdAndChildCourseId(masterCourseId, childCourseId);
    members.addAll(disabledMembers);
    for (CourseMembership member : members)
    {
      // if the user is not in any other active child course,
      // we should remove the master course enrollment or retain entry but set as unavailable
      // based on RetainChildEnrollment option
      boolean canDelete = true;
      Id memberId = member.getId();
      for (CourseCourse cc : otherChildren)
      {
        try
        {
          // if child course is disabled, treat enrollments as disabled from child course
          CourseDbLoaderEx courseLoaderEx = CourseDbLoaderEx.Default_2.getInstance();
          Course otherCourse = courseLoaderEx.loadByIdIgnoreRowStatus(cc.getChildCourseId());
          // A child course whose row status is not 0 is skipped, so its enrollments cannot keep a
          // master record alive.
          if (otherCourse.getBbAttributes().getInteger("RowStatus").intValue() != 0)
          {
            continue;
          }
          // get the user's enrollment in the other child course for comparison and restoration
          CourseMembershipDbLoaderEx memberLoaderEx = CourseMembershipDbLoaderEx.Default.getInstance();
          CourseMembership otherCM = memberLoaderEx.loadByCourseAndUserIdIgnoreRowStatus(cc.getChildCourseId(),
              member.getUserId());
          if (otherCM == null)
          {
            continue;
          }
          else
          {
            // From this point member refers to the other child's record. Its id, course and child
            // are rewritten below so that persisting it updates or recreates the master record.
            member = otherCM;
          }
          boolean otherCMEnabled = !cmdl.isCourseUserExplicitlyDisabled(cc.getChildCourseId(), member.getUserId());
          boolean masterEnrollmentEnabled = !cmdl.isCourseUserExplicitlyDisabled(masterCourseId, member.getUserId());
          if (!otherCMEnabled)
          {
            /*
             * If the cached row status of the child course enrollment record is enabled, restore it.
             */
            int rsCache = otherCM.getBbAttributes().getInteger("RowStatusCache");
            // A disabled child enrollment whose cached status was 0 (enabled before the merge) is
            // brought back. The uncache call restores the database row, and the in-memory row
            // status is set to match.
            if (rsCache == 0)
            {
              // restore the row status in an uncached manner
              uncacheCourseUserCache(otherCM.getUserId(), cc.getChildCourseId());
              member.getBbAttributes().setInteger("RowStatus", rsCache);
              otherCMEnabled = true;
            }
          }
          // we need to remove the master course enrollments
          // only if the otherCM is available and the master course enrollment
          // is not available or vice versa
          if ((otherCMEnabled && masterEnrollmentEnabled == false) || (otherCMEnabled == false && masterEnrollmentEnabled))
          {
            // Remove the existing master enrollment so a new one is created
            cmdp.deleteByCourseIdAndUserId(masterCourseId, member.getUserId());
            member.setId(Id.UNSET_ID);
          }
          else
          {
            // if we are not removing the enrollment then we just update it with
            // the most appropriate role, row status and child id
            member.setId(memberId);
          }
          member.setCourseId(masterCourseId);
          member.setChildCourseId(cc.getChildCourseId());
          member.setRole(otherCM.getRole());
          try
          {
            cmdp.persist(member);
          }
          catch (ValidationException e)
          {
            LogServiceFactory.getInstance().logError(
                "Failed to update membership for " + member.getUserId().toExternalString() + " in master course "
                    + masterCourseId.toExternalString(), e);
          }
          canDelete = false;
          // User is enabled in the other child enrollment so we can stop looking
          if (otherCMEnabled)
          {
            break;
          }
        }
        catch (KeyNotFoundException knfe)
        {
          // no-op
        }
      }
      // No other active child holds this user. With retention the master record is kept but made
      // unavailable, otherwise the master enrollment is deleted.
      if (canDelete)
      {
        if (retainChildEnrollmentsInMaster)
        {
          // We have to keep the entry since we're not in any other child context
          // Set availability to false so we're not exposed as an actual
          // enrollment in the actual parent context
          member.setIsAvailable(false);
          try
          {
            cmdp.persist(member);
          }
          catch (ValidationException e)
          {
            LogServiceFactory.getInstance().logError(
                "Failed to update membership to unavailable for " + member.getUserId().toExternalString() + " in master course "
                    + masterCourseId.toExternalString(), e);
          }
        }
        else
        {
          CourseEnrollmentManagerFactory.getInstance().deleteUserEnrollment(masterCourseId, member.getId(), member.getUserId());
        }
      }
    }
  }

  @Override
  public boolean isParentCourse(Id courseId)
  {
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      return course.isParent();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Failed to determine whether " + courseId.toExternalString() + " is a Parent Course", e);
      return false;
    }
  }

  /**
   * Removes a users membership from a course that is cross-listed with child(ren).
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean removeCrossListCourseMembership(Id memberId) throws PersistenceException, KeyNotFoundException
  {
    // Load the parent membership and delete if valid
    CourseMembershipDbLoaderEx cmdl = CourseMembershipDbLoaderEx.Default.getInstance();
    CourseMembership member = cmdl.loadByIdIgnoreRowStatus(memberId);
    return removeCrossListCourseMembership(member);
  }

  /**
   * Removes a users membership from a course that is cross-listed with child(ren).
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean removeCrossListCourseMembership(Id courseId, Id userId) throws PersistenceException, KeyNotFoundException
  {
    // Load the parent membership and delete if valid
    CourseMembershipDbLoaderEx cmdl = CourseMembershipDbLoaderEx.Default.getInstance();
    CourseMembership member = cmdl.loadByCourseAndUserIdIgnoreRowStatus(courseId, userId);
    return removeCrossListCourseMembership(member);
  }

  /**
   * Removes a users membership from a course that is cross-listed with child(ren).
   * 
   * @return true if the deletion was handled here
   */
  private boolean removeCrossListCourseMembership(CourseMembership member) throws PersistenceException, KeyNotFoundException
  {
    boolean memberDeleteHandled = false;
    boolean specialDelete = shouldSpecialDeleteMasterCourseMemberShip(member);

    CourseCourseDbLoader childParentLoader = CourseCourseDbLoader.Default.getInstance();
    List<CourseCourse> allChildren = childParentLoader.loadByParentId(member.getCourseId());
    Id origChildId = member.getChildCourseId();

    // Handled here when the membership came through a child still linked to this master, or when
    // it is a direct master membership while the course has children.
    if (specialDelete || (Id.isValid(origChildId) == false && allChildren != null && allChildren.size() > 0))
    {
      CourseMembershipDbLoaderEx cmdl = CourseMembershipDbLoaderEx.Default.getInstance();
      CourseMembershipDbPersister cmdp = CourseMembershipDbPersister.Default.getInstance();
      CourseMembership childCourseMembership = null;
      // disable the membership in the original child course
      if (Id.isValid(origChildId))
      {
        childCourseMembership = cmdl.loadByCourseAndUserIdIgnoreRowStatus(origChildId, member.getUserId());
        childCourseMembership.getBbAttributes().setInteger("RowStatus", 2);
        try
        {
          cmdp.persist(childCourseMembership);
        }
        catch (ValidationException e)
        {
          LogServiceFactory.getInstance().logError("Failed to disable child membership " + childCourseMembership, e);
        }
      }
      // point the master membership at the first other child course the user is enrolled in
      for (CourseCourse cc : allChildren)
      {
        try
        {
          if (cc.getChildCourseId().equals(origChildId))
          {
            continue;
          }

          CourseMembership otherCM = cmdl.loadByCourseAndUserIdIgnoreRowStatus(cc.getChildCourseId(), member.getUserId());
          if (otherCM == null)
          {
            continue;
          }

          member.setChildCourseId(cc.getChildCourseId());
          member.setRole(otherCM.getRole());
          try
          {
            cmdp.persist(member);
            memberDeleteHandled = true;
          }
          catch (ValidationException e)
          {
            LogServiceFactory.getInstance().logError(
                "Failed to update master membership's child course id during member deletion for "
                    + member.getUserId().toExternalString() + " in master course " + member.getCourseId().toExternalString(), e);
          }
          break;
        }
        catch (KeyNotFoundException knfe)
        {
          // no-op
        }
      }

      // We have to do this after updating master membership
      if (childCourseMembership != null)
      {
        CourseEnrollmentManagerFactory.getInstance().deleteUserEnrollment(childCourseMembership.getCourseId(),
            childCourseMembership.getId(), childCourseMembership.getUserId());
        memberDeleteHandled = true;
      }
    }

    return memberDeleteHandled;
  }

  /**
   * Determines whether the child course of the passed masterCourseMember is still cross listed with its master course
   * 
   * @return true if masterCourseMember should be handled specially
   */
  private boolean shouldSpecialDeleteMasterCourseMemberShip(CourseMembership masterCourseMember) throws PersistenceException
  {
    boolean shouldSpecialDelete = false;
    if (Id.isValid(masterCourseMember.getChildCourseId()))
    {
      CourseCourseDbLoader childParentLoader = CourseCourseDbLoader.Default.getInstance();
      try
      {
        CourseCourse currentCC = childParentLoader.loadParent(masterCourseMember.getChildCourseId());
        // This is true only when the child named on the membership is still linked to the same
        // master.
        shouldSpecialDelete = currentCC.getParentCourseId().equals(masterCourseMember.getCourseId());
      }
      catch (KeyNotFoundException knfe)
      {
        LogServiceFactory.getInstance().logDebug(
            "No special handling for deleting master course member, user id: "
                + masterCourseMember.getUserId().toExternalString() + ", in master course "
                + masterCourseMember.getCourseId().toExternalString() + ", because the child course, with id: "
                + masterCourseMember.getChildCourseId().toExternalString() + ", associated is not cross listed with the master course.");
      }
    }

    return shouldSpecialDelete;
  }

  /**
   * Moves a student from one course to another. All course id values must be valid, see {@link Id#isValid()}
   *
   * @param masterCourseId Id of the Parent course
   * @param desiredCourseId Id of the Child course desired to move to, NOT necessarily currently enrolled.
   * @param userId Id of the user to move between courses
   * @return true if the move was successful, false otherwise
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public boolean moveStudentBetweenCourses(Id masterCourseId, Id desiredCourseId, Id userId) throws PersistenceException, ValidationException
  {
    // Same as the variant with ignoreOtherEnrollments set to false: if insertion into the desired
    // child fails, nothing further is attempted.
    return moveStudentBetweenCoursesIgnoreOtherEnrollments(masterCourseId, desiredCourseId, userId, false);
  }

  @Override
  public boolean moveStudentBetweenCoursesIgnoreOtherEnrollments(Id masterCourseId, Id desiredCourseId, Id userId, boolean ignoreOtherEnrollments) throws PersistenceException, ValidationException
  {
    // Returns false without changing anything if an id is invalid, the master has no children, or
    // the desired course is neither the master nor one of its children.
    if (Id.isValid(masterCourseId) == false || Id.isValid(desiredCourseId) == false || Id.isValid(userId) == false)
    {
      return false;
    }

    CourseCourseDbLoader courseCourseLoader = CourseCourseDbLoader.Default.getInstance();
    CourseMembershipDbLoaderEx cmdl = CourseMembershipDbLoaderEx.Default.getInstance();
    CourseMembershipDbPersister cmdp = CourseMembershipDbPersister.Default.getInstance();

    List<CourseCourse> courses = courseCourseLoader.loadByParentId(masterCourseId);
    if (courses == null || courses.size() == 0)
    {
      return false;
    }

    boolean desiredIsMaster = masterCourseId.equals(desiredCourseId);
    if (!desiredIsMaster)
    {
      boolean found = false;

      for (CourseCourse cc : courses)
      {
        if (cc.getChildCourseId().equals(desiredCourseId))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        return false;
      }
    }

    CourseMembership masterMember = cmdl.loadByCourseAndUserIdIgnoreRowStatus(masterCourseId, userId);
    Id masterMemberId = masterMember.getId();
    // A master membership with no valid child id was made directly in the master course and not
    // through a child.
    boolean isOriginallyDirectInMaster = !Id.isValid(masterMember.getChildCourseId());
    // The user is already in the desired course
    if (desiredIsMaster && isOriginallyDirectInMaster)
    {
      return true;
    }
    if (!desiredIsMaster && masterMember.getChildCourseId().equals(desiredCourseId))
    {
      return true;
    }

    CourseMembership childMember;
    if (isOriginallyDirectInMaster)
    {
      childMember = masterMember;
    }
    else
    {
      childMember = cmdl.loadByCourseAndUserIdIgnoreRowStatus(masterMember.getChildCourseId(), userId);
    }

    Id memberToDelete = childMember.getId();
    Id childCourseToDeleteFrom = masterMember.getChildCourseId();
    boolean isManuallyUpdateMaster = false;

    // Disable the current membership first
    childMember.getBbAttributes().setInteger("RowStatus", 2);
    // A direct master membership is updated manually after the move
    if (isOriginallyDirectInMaster && !Id.isValid(childMember.getChildCourseId()))
    {
      isManuallyUpdateMaster = true;
    }
    cmdp.persist(childMember);

    if (desiredIsMaster)
    {
      // Enable the original master membership
      masterMember.getBbAttributes().setInteger("RowStatus", 0);
      masterMember.setChildCourseId(null);
      cmdp.persist(masterMember);
    }
    else
    {
      CourseMembership existingChildMember = null;

      try
      {
        existingChildMember = cmdl.loadByCourseAndUserIdIgnoreRowStatus(desiredCourseId, userId);
      }
      catch (KeyNotFoundException knfe)
      {
      }

      // Reuse an existing membership in the desired course, otherwise
      // insert the membership as a new record
      if (existingChildMember != null)
      {
        childMember = existingChildMember;
      }
      else
      {
        // An id of null makes the persist insert a new record in the desired course instead of
        // updating the source row.
        childMember.setId(null);
      }

      // Enable the membership in the desired child course
      childMember.getBbAttributes().setInteger("RowStatus", 0);
      childMember.setChildCourseId(null);
      childMember.setCourseId(desiredCourseId);
      try
      {
        cmdp.persist(childMember);
      }
      catch (PersistenceException pe)
      {
        // optionally point the master membership at the desired child course
        if (ignoreOtherEnrollments)
        {
          masterMember = childMember;
          masterMember.setId(masterMemberId);
          masterMember.setCourseId(masterCourseId);
          masterMember.setChildCourseId(desiredCourseId);
          masterMember.setCreatedDate(masterMember.getCreatedDate());
          masterMember.getBbAttributes().setInteger("RowStatus", 0);

          try
          {
            cmdp.persist(masterMember);
          }
          catch(PersistenceRuntimeException prte) {
          }
        }
        else
        {
          throw pe;
        }
      }
    }

    // remove the enrollment in the child course the user was moved out of
    if (!isOriginallyDirectInMaster)
    {
      final Id finalChildCourseToDeleteFrom = childCourseToDeleteFrom;
      final Id finalMemberToDelete = memberToDelete;

      try
      {
        // The enrollment delete runs with this class's privileges, not the caller's. Its
        // PersistenceException is rethrown as it is, and any other cause is wrapped.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
        {
          @Override
          public Object run() throws Exception
          {
            CourseEnrollmentManagerFactory.getInstance().deleteUserEnrollment(finalChildCourseToDeleteFrom, finalMemberToDelete,
                userId);
            return null;
          }
        });
      }
      catch (PrivilegedActionException pae)
      {
        Throwable rootCause = pae.getCause();

        if (rootCause instanceof PersistenceException)
        {
          throw (PersistenceException) rootCause;
        }
        else
        {
          throw new PersistenceException(rootCause);
        }
      }
    }
    else if (isManuallyUpdateMaster)
    {
      masterMember.setId(masterMemberId);
      masterMember.setCourseId(masterCourseId);
      masterMember.setChildCourseId(desiredCourseId);
      masterMember.getBbAttributes().setInteger("RowStatus", 0);

      cmdp.persist(masterMember);
    }

    return true;
  }

  /**
   * Sets the row status and the cached row status of a course membership.
   * 
   * @param rowStatusCache the previous row status of the record
   */
  @Override
  public void setCourseUserCache(Id courseMembershipId, int rowStatus, int rowStatusCache) throws PersistenceRuntimeException
  {
    setCourseUserCache(courseMembershipId, null, null, rowStatus, rowStatusCache);
  }

  /**
   * Sets the row status and the cached row status of a user's membership in a course.
   * 
   * @param rowStatusCache the previous row status of the record
   */
  @Override
  public void setCourseUserCache(Id userId, Id courseId, int rowStatus, int rowStatusCache) throws PersistenceRuntimeException
  {
    setCourseUserCache(null, userId, courseId, rowStatus, rowStatusCache);
  }

  /**
   * Single entry point for the course_user_cache procedure: callers pass either a membership id
   * (user and course null) or a user and course pair (membership id null). The connection comes
   * from the default pool and is neither closed nor returned here.
   */
  private void setCourseUserCache(Id courseMembershipId, Id userId, Id courseId, int rowStatus, int rowStatusCache)
      throws PersistenceRuntimeException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getDefaultInstance().getConnection();
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_user_cache(?,?,?,?,?)}", true);
    cacheSP.setId(1, courseMembershipId);
    cacheSP.setId(2, userId);
    cacheSP.setId(3, courseId);
    cacheSP.setInt(4, rowStatus);
    cacheSP.setInt(5, rowStatusCache);
    cacheSP.execute();
  }

  /**
   * Restores the cached row status of a user's membership in a course.
   */
  public void uncacheCourseUserCache(Id userId, Id courseId) throws PersistenceRuntimeException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getDefaultInstance().getConnection();
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_user_uncache(?,?)}", true);
    cacheSP.setId(1, userId);
    cacheSP.setId(2, courseId);
    cacheSP.execute();
  }

  /**
   * Caches the row status of all course users of the course
   * 
   * @param courseId the course id
   * @throws PersistenceRuntimeException
   */
  private void cacheAllCourseUsers(Id courseId) throws PersistenceRuntimeException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getDefaultInstance().getConnection();
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_cache_all(?)}", true);
    cacheSP.setId(1, courseId);
    cacheSP.execute();
  }

  /**
   * Removes the cached row status of all course users of the course
   * 
   * @param courseId the course id
   * @throws PersistenceRuntimeException
   */
  private void uncacheAllCourseUsers(Id courseId) throws PersistenceRuntimeException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getDefaultInstance().getConnection();
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_uncache_all(?)}", true);
    cacheSP.setId(1, courseId);
    cacheSP.execute();
  }
}
