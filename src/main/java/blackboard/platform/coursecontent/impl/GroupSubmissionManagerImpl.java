/*
 * Manages group assignment attempts: it creates them, saves student drafts and submissions, grades
 * and posts them, and stores, finds and deletes the files attached to them. Saving a group attempt
 * fans it out into one individual attempt per student member of the group, reusing manual grades
 * as overrides and deleting leftover in-progress attempts. An attempt file is a database row plus
 * stored content, which lives either in the attempt's file-system directory or in private document
 * storage; getGroupAttemptFileFileRef resolves both, and the delete paths call it after removing
 * the row. In Ultra courses, files are removed by matching the file parts found in the
 * submission's BbML text to attempt file rows by UUID.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.BbFile;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAlreadySubmittedException;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.GroupAttemptLog;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptFileDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptLogDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.upload.FileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/**
 * GroupSubmissionManagerImpl provides functions to manage group attempts and their files. <br>
 * <ul>
 * <li> {@link GroupSubmissionManager#removeGroupAttemptAndGrades(GroupAttempt)}
 * <li> {@link GroupSubmissionManager#loadGroupAttemptFiles(GroupAttempt)}
 * <li> {@link GroupSubmissionManager#loadGroupAttemptFilesByFileType(Id, AttemptFileType)}
 * <li> {@link GroupSubmissionManager#loadGroupAttemptFilesByFileTypeAndFileName(Id, AttemptFileType, String)}
 * <li> {@link GroupSubmissionManager#saveGroupAttemptFile(GroupAttempt, File, String, String, AttemptFileType)}
 * <li> {@link GroupSubmissionManager#removeGroupAttemptFile(GroupAttempt, Id)}
 * <li> {@link GroupSubmissionManager#clearGroupAttemptFiles(GroupAttempt)}
 * <li> {@link GroupSubmissionManager#getGroupAttemptFileFileRef(GroupAttempt, GroupAttemptFile)}
 * </ul>
 */
public class GroupSubmissionManagerImpl implements GroupSubmissionManager
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeGroupAttemptAndGrades(Id groupAttemptId)
  {
    // Checked persistence and file-system failures are rethrown as RuntimeException, so callers of
    // this Id-based variant get an unchecked failure.
    try
    {
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      // Files go first because locating each file needs the loaded attempt and its group
      // assignment content; the individual attempts and then the group attempt row are deleted
      // after them.
      clearGroupAttemptFiles(groupAttempt);
      AttemptDAO.get().deleteByGroupAttemptId(groupAttemptId, true);
      GroupAttemptDAO.get().deleteById(groupAttemptId);
    }
    catch(FileSystemException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFiles(GroupAttempt groupAttempt)
  {
    List<GroupAttemptFile> attemptFiles;
    // Only a PkId is looked up in the database; any other Id type returns a new empty list without
    // a query.
    if(groupAttempt.getId() instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttempt.getId());
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }
    return attemptFiles;
  }

  @Override
  public void clearGroupAttemptFiles(GroupAttempt groupAttempt) throws PersistenceException, FileSystemException
  {
    // For each file row of the attempt, the row is deleted first and then the stored content is
    // found through getGroupAttemptFileFileRef and removed.
    for(GroupAttemptFile gAFile : GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttempt.getId()))
    {
      GroupAttemptFileDAO.get().deleteById(gAFile.getId());

      BbFile fileToDelete = getGroupAttemptFileFileRef(groupAttempt, gAFile);
      // Content found on the local file system is deleted directly; otherwise, if the reference
      // has a path from private document storage, it is removed there. If neither holds, only the
      // row is removed.
      if(FileUtil.exists(fileToDelete.getFile()))
      {
        FileUtilEx.deleteFile(fileToDelete.getFile());
      }
      else if(StringUtil.notEmpty(fileToDelete.getPath()))
      {
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(fileToDelete.getPath());
      }
    }
  }

  private void clearNeedsGradingAttempts(GroupAttempt groupAttempt)
  {
    // Only individual attempts in NEEDS_GRADING status are deleted; in-progress or completed
    // individual attempts linked to the group attempt remain.
    List<Id> attemptIds = AttemptDAO.get().getAttemptsByGroupAndStatus(groupAttempt.getId(), AttemptStatus.NEEDS_GRADING);
    for(Id attemptId : attemptIds)
    {
      AttemptDAO.get().deleteById(attemptId);
    }
  }


  @Override
  public void removeAllAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException
  {
    // Every group attempt of the assignment, in date-added order, loses its files and its
    // needs-grading individual attempts; the group attempt rows themselves are not deleted here.
    List<GroupAttempt> attempts = GroupAttemptDAO.get().getAttemptsOrderedBy(groupAssignmentId, "date_added");
    for(GroupAttempt gAttempt : attempts)
    {
      clearGroupAttemptFiles(gAttempt);
      clearNeedsGradingAttempts(gAttempt);
    }
  }

  @Override
  public void removeUnsubmittedAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException
  {
    // Files are cleared while the unsubmitted attempts can still be loaded, and the DAO then
    // removes those attempts for the assignment in a single call.
    List<GroupAttempt> attempts = GroupAttemptDAO.get().loadUnsubmittedAttempts(groupAssignmentId);
    for(GroupAttempt attempt : attempts)
    {
      clearGroupAttemptFiles(attempt);
    }
    GroupAttemptDAO.get().removeUnsubmittedAttempts(groupAssignmentId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<GroupAttempt> getGroupAttempts(Id groupId, Id contentId)
  {
    // Passes false as the last flag, where getLatestGroupAttemptSubmitted passes true for the same
    // lookup.
    List<GroupAttempt> attempts =
        GroupAttemptDAO.get().loadByContentAndGroup(contentId, groupId, false);

    return attempts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id contentId, Id userId)
  {
    // With a content id, the group assignment is found from the content and group, and a missing
    // gradable item id is derived from the content. With a null content id, the group assignment
    // id stays null and gradableItemId is used as given.
    Id groupAssignmentId = null;
    if(null != contentId)
    {
      GroupAssignment groupAssign =
          GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
      groupAssignmentId = groupAssign.getId();
      if(null == gradableItemId)
      {
        gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
      }
    }
    return GroupAttemptManagerFactory.getInstance().createGroupAttempt(groupId, gradableItemId, groupAssignmentId, userId);
  }

  @Override
  public GroupAttempt createGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt) throws KeyNotFoundException, AssignmentAlreadySubmittedException
  {
    GradableItem gradableItem = inputGroupAttempt.getGradebookItem();
    // A new attempt is created from the input's group, gradable item, the item's content and user,
    // and its id is copied into the input so that saveSubmission writes the input's data to the
    // new row.
    GroupAttempt groupAttempt = createGroupAttempt(inputGroupAttempt.getGroupId(), gradableItem.getId(), gradableItem.getCourseContentId(), inputGroupAttempt.getUserId());
    inputGroupAttempt.setId(groupAttempt.getId());

    // The attempt counts as submitted only if the input status is NEEDS_GRADING or
    // NEEDS_MORE_GRADING; any other status is saved as a draft. The current context must have a
    // course membership.
    saveSubmission(inputGroupAttempt, ContextManagerFactory.getInstance().getContext().getCourseMembership(), null, null, AttemptStatus.NEEDS_GRADING == inputGroupAttempt.getStatus() || AttemptStatus.NEEDS_MORE_GRADING == inputGroupAttempt.getStatus());

    // Returns a freshly loaded attempt, not the input object.
    return GroupAttemptManagerFactory.getInstance().getGroupAttempt(groupAttempt.getId());
  }

  @Override
  public void updateGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException
  {
    updateGroupAttemptWithIndividuals(inputGroupAttempt, applyToAllIndividuals, null);
  }

  @Override
  public void updateGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals, CoreGradedRubricRequest coreGradedRubric) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException
  {
    // Users without full gradebook access save through saveSubmission unless the status is
    // COMPLETED. A COMPLETED attempt from such a user is persisted and then graded with isGrader
    // false, so no graded notification is sent. Users with full access take the grader path with
    // isGrader true.
    if(!GradebookSecurityUtil.userHasFullGradebookAccess())
    {
      AttemptStatus status = inputGroupAttempt.getStatus();
      if(AttemptStatus.COMPLETED != status)
      {
        saveSubmission(inputGroupAttempt, ContextManagerFactory.getInstance().getContext().getCourseMembership(), null, null, AttemptStatus.NEEDS_GRADING == status || AttemptStatus.NEEDS_MORE_GRADING == status);
      }
      else
      {
        //Save GroupAttempt changes by a student with the status set to "completed".
        GroupAttemptDAO.get().persist(inputGroupAttempt);
        updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric, false);
      }
    }
    else
    {
      updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric);
    }
  }

  /**
   * Apply grading logic to the GroupAttempt before persisting.
   */
  private void updateGroupAttemptForGrader(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals, CoreGradedRubricRequest coreGradedRubric) throws BbSecurityException
  {
    updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric, true);
  }

  private void updateGroupAttemptForGrader(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals, CoreGradedRubricRequest coreGradedRubric, boolean isGrader) throws BbSecurityException
  {
    // The context must hold an HTTP request when no rubric request is given, because one is then
    // built from the request, prefixed with the attempt's external id string.
    HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
    if(coreGradedRubric == null)
    {
      coreGradedRubric = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request, inputGroupAttempt.getId().toExternalString());
    }
    // Only a COMPLETED status counts as a submit. It is passed to gradeGroupAttempt and also gates
    // the notification below.
    boolean submit = AttemptStatus.COMPLETED == inputGroupAttempt.getStatus();
    GroupAttempt attempt =
        GroupAttemptManagerFactory.getInstance().gradeGroupAttempt(inputGroupAttempt.getId(),
        inputGroupAttempt.getGrade(), inputGroupAttempt.getInstructorNotes(),
        inputGroupAttempt.getFeedBackToUser(), submit, coreGradedRubric, null,
        inputGroupAttempt.getGradebookItem(),
        null, inputGroupAttempt.isReadyToPost(), /* basic validation */ true,
        applyToAllIndividuals, isGrader);

    // Both flags are needed: for example, a completed student save passes isGrader false and sends
    // no graded event, while a grader saving an attempt still needing grading has submit false and
    // sends none either.
    if(submit && isGrader)
    {
      handleGroupAttemptGradedNotification(attempt);
    }
  }

  private void postGroupAttemptGrade(GroupAttempt groupAttempt) throws BbSecurityException
  {
    // Completed attempts take the full grader path without applying to all individuals. Other
    // attempts only have their individual attempts updated from a rubric read from the current
    // request, with notifications and propagation turned off.
    if (AttemptStatus.COMPLETED == groupAttempt.getStatus())
    {
      updateGroupAttemptForGrader(groupAttempt, false, null);
    }
    else
    {
      HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
      CoreGradedRubricRequest coreGradedRubric = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request, groupAttempt.getId().toExternalString());

      GroupAttemptManagerFactory.getInstance().updateIndividualAttempts(groupAttempt,
        coreGradedRubric, null, groupAttempt.getGradebookItem().isDelegatedGrading(), /*apply to all*/false, /* validation */
        true, /*unmasked grades*/ true, /*doNotifyAndPropogations*/ false);
    }
  }


  @Override
  public List<Id> postGroupAttemptGradeForCourseContentGroup(final Id courseContentGroupId) throws PersistenceException, BbSecurityException
  {
    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptsToPostByCourseContentGroupId(courseContentGroupId);

    return postGroupAttemptsGrade(groupAttempts);
  }

  @Override
  public List<Id> postGroupAttemptGradeForGradableItem(final Id gradableItemId) throws PersistenceException, BbSecurityException
  {
    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptsToPostByGradableItemId(gradableItemId);

    return postGroupAttemptsGrade(groupAttempts);
  }

  private List<Id> postGroupAttemptsGrade(List<GroupAttempt> groupAttempts) throws BbSecurityException
  {
    // Every attempt in the list is posted and its id returned, whatever its status. A
    // ready-to-post attempt in NEEDS_GRADING or NEEDS_MORE_GRADING is first set to COMPLETED, so
    // postGroupAttemptGrade grades it and sends the graded event. An IN_PROGRESS attempt only has
    // its individual attempts updated.
    List<Id> groupAttemptIdsPosted = new ArrayList<Id>();
    // Post the grades of all given attempts, one at a time.
    for (GroupAttempt groupAttempt : groupAttempts)
    {
      if (groupAttempt.isReadyToPost() && (AttemptStatus.NEEDS_GRADING == groupAttempt.getStatus() || AttemptStatus.NEEDS_MORE_GRADING == groupAttempt.getStatus()))
      {
        // Ready-to-post attempts are marked as completed before posting.
        groupAttempt.setStatus(AttemptStatus.COMPLETED);
      }
      postGroupAttemptGrade(groupAttempt);
      groupAttemptIdsPosted.add(groupAttempt.getId());
    }

    return groupAttemptIdsPosted;
  }

  @Override
  public void saveAccessInformationForGroupAttempt(Id groupAttemptId, Id userId)
  {
    final GroupAttemptLogDAO galDao = GroupAttemptLogDAO.get();

    // Remove expired activities from the log.
    try
    {
      // Expired log entries are deleted inside a savepoint, so a failure there rolls back only
      // that step. The error is logged and the new access entry is still written.
      DbUtil.callWithSavepointRollback(new Callable<Void>()
      {
        @Override
        public Void call() throws Exception
        {
          galDao.deleteExpiredActivities();
          return null;
        }
      });
    }
    catch(PersistenceRuntimeException | PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error removing expired attempts", e);
    }
    // The new log entry records this user's access to the group attempt at the current time.
    Calendar currentAccessTime = Calendar.getInstance();
    GroupAttemptLog attemptLog = new GroupAttemptLog();
    attemptLog.setGroupAttemptId(groupAttemptId);
    attemptLog.setUserId(userId);
    attemptLog.setLastAccessedDate(currentAccessTime);
    galDao.persist(attemptLog);
  }

  /**
   * Synchronized on this manager instance, so the check that the attempt is not yet submitted and
   * the save that follows run for one caller at a time on this object.
   */
  @Override
  public synchronized void saveSubmission(GroupAttempt groupAttempt, CourseMembership cm, FileUpload newFile, Id removedFileId, boolean assignmentSubmitted) throws AssignmentAlreadySubmittedException
  {
    /*
    Here the check is to make sure group attempt has not been submitted by another user
    */
    if(assignmentSubmitted)
    {
      // The stored copy of the attempt is checked, so a submit fails with
      // AssignmentAlreadySubmittedException if another member has already submitted it.
      // NEEDS_MORE_GRADING is kept as is; any other status becomes NEEDS_GRADING.
      validateNotAlreadySubmitted(groupAttempt);
      if(groupAttempt.getStatus() != AttemptStatus.NEEDS_GRADING && groupAttempt.getStatus() != AttemptStatus.NEEDS_MORE_GRADING)
      {
        groupAttempt.setStatus(AttemptStatus.NEEDS_GRADING);
      }
      // The attempted date is set to now only when submitting; a draft save keeps the earlier
      // date.
      groupAttempt.setAttemptedDate(Calendar.getInstance());
    }
    else
    {
      // A draft keeps IN_PROGRESS or IN_MORE_PROGRESS; any other status is reset to IN_PROGRESS.
      if(groupAttempt.getStatus() != AttemptStatus.IN_PROGRESS && groupAttempt.getStatus() != AttemptStatus.IN_MORE_PROGRESS)
      {
        groupAttempt.setStatus(AttemptStatus.IN_PROGRESS);
      }
    }

    if(!(GradebookSecurityUtil.userHasFullGradebookAccess()))
    {
      // For users without full gradebook access, the attempt records the saving member's user id,
      // so cm must not be null on that path.
      groupAttempt.setUserId(cm.getUserId());
    }
    groupAttempt.setModifiedDate(Calendar.getInstance());

    GroupAttemptManagerFactory.getInstance().saveGroupAttempt(groupAttempt, GradebookSecurityUtil.userHasFullGradebookAccess());

    // Access log entries for the attempt are cleared on every save.
    GroupAttemptLogDAO.get().deleteByGroupAttemptId(groupAttempt.getId());

    try
    {
      GroupMembershipDbLoader groupMembershipDbLoader = GroupMembershipDbLoader.Default.getInstance();
      // Loads the group's student members, the gradable item for the assignment content, the
      // group's manual (non-group) attempts, and the individual attempts already linked to this
      // group attempt.
      List<GroupMembership> groupMems = groupMembershipDbLoader.loadByGroupAndRole(groupAttempt.getGroupAssignment().getGroupId(), CourseMembership.Role.STUDENT);
      GradableItem gradableItem = AssignmentManagerFactory.getInstance().getGradableItem(groupAttempt.getGroupAssignment().getContentId());
      Collection<AttemptDetail> manualAttempts = AttemptDAO.get().loadNonGroupAttemptsForGroup(gradableItem.getId(), groupAttempt.getGroupAssignment().getGroupId());
      Collection<AttemptDetail> allAttempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
      AttemptDetail attempt;
      AttemptStatus groupAttemptStatus = groupAttempt.getStatus();
      GradeManager gradeMgr = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck();
      for(GroupMembership groupMember : groupMems)
      {
        // Every student member gets a grade record for the item if none exists, and its id is used
        // to match that member's existing attempts.
        Id gradeDetailId = gradeMgr.getOrCreateGradeId(groupMember.getCourseMembershipId(),
                gradableItem.getId());
        attempt = null;
        String eventKey = "grp_submit";
        /*
        if a manual grade exists, mark it as an override and save the submission to the manual grade
        */
        for(AttemptDetail manualAttempt : manualAttempts)
        {
          // The first manual attempt with the member's grade id is reused, so a manual grade takes
          // this submission as an override.
          if(manualAttempt.getGradeId().equals(gradeDetailId))
          {
            attempt = manualAttempt;
            attempt.setOverride(true);
            eventKey = "grp_submit_override";
            break;
          }
        }
        if(attempt == null)
        {
          // Without a manual grade, an individual attempt already linked to this group attempt is
          // reused. It is removed from allAttempts, so after the member loop allAttempts holds
          // only attempts that matched no current student member.
          if(allAttempts != null)
          {
            for(AttemptDetail anAttempt : allAttempts)
            {
              if(anAttempt.getGradeId().equals(gradeDetailId))
              {
                attempt = anAttempt;
                //it's a potential attempt that needs to be updated find it and remove it from the list
                allAttempts.remove(anAttempt);
                break;
              }
            }
          }
          boolean newAttempt = false;
          if(attempt == null)
          {
            newAttempt = true;
            attempt = new AttemptDetail();
          }
          AttemptStatus attemptStatus = attempt.getStatus();
          // New attempts, and in-progress ones whose group attempt is now NEEDS_GRADING, get an
          // empty grade, the group status and the member's grade id. For example, an IN_PROGRESS
          // individual attempt becomes NEEDS_GRADING when the group submits, while a COMPLETED one
          // keeps its status and grade. A group status of NEEDS_MORE_GRADING does not reset an
          // existing attempt.
          if(newAttempt || (attemptStatus.equals(AttemptStatus.IN_PROGRESS) && groupAttemptStatus.equals(AttemptStatus.NEEDS_GRADING)))
          {
            attempt.setGrade("");
            attempt.setStatus(groupAttemptStatus);
            attempt.setGradeId(gradeDetailId);
          }
        }
        // Each member's attempt, overrides included, takes the group attempt's date and a link to
        // it.
        attempt.setAttemptDate(groupAttempt.getAttemptedDate());
        attempt.setGroupAttemptId(groupAttempt.getId());
        // Only an exact IN_PROGRESS status is saved as in progress. IN_MORE_PROGRESS and submitted
        // statuses are persisted with a history log entry under grp_submit or grp_submit_override.
        if (groupAttemptStatus.equals(AttemptStatus.IN_PROGRESS))
        {
          GradebookManagerFactory.getAttemptManager().persistAttemptInProgress(attempt);
        }
        else
        {
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt,
                  eventKey,
                  false,
                  false,
                  false,
                  null,
                  null,
                  false,
                  /* not from role swap */ false);
        }
      }
      //cleanup potential attempts that didn't get transformed
      if(allAttempts != null)
      {
        // A leftover linked attempt is deleted only if it is not one of the manual attempts and is
        // still IN_PROGRESS; submitted leftovers are kept.
        for(AttemptDetail attempt2Delete : allAttempts)
        {
          boolean found = false;
          for(AttemptDetail manualAttempt : manualAttempts)
          {
            if(manualAttempt.getId().equals(attempt2Delete.getId()))
            {
              found = true;
              break;
            }
          }
          // If it was created as a potential attempt but there is no active group membership
          // associated with it and it is in progress it should be deleted
          if (!found && attempt2Delete.getStatus().equals(AttemptStatus.IN_PROGRESS))
          {
            AttemptDAO.get().deleteById(attempt2Delete.getId());
          }
        }
      }
    }
    catch(Exception e)
    {
      // Any failure in the fan-out is logged and rethrown unchecked. The group attempt itself was
      // already saved before this block.
      LogServiceFactory.getInstance().logError("Error creating individual attempts", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  /*
  Method checks whether group attempt is already submitted by another user
  */
  private void validateNotAlreadySubmitted(GroupAttempt groupAttempt) throws AssignmentAlreadySubmittedException
  {
    GroupAttempt loadedAttempt;
    try
    {
      // Reads the persisted attempt instead of the caller's copy, whose status this method's
      // caller may already have changed; a failed load is wrapped unchecked.
      loadedAttempt = GroupAttemptDAO.get().loadById(groupAttempt.getId());
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
    if(loadedAttempt.isSubmitted())
    {
      throw new AssignmentAlreadySubmittedException();
    }
  }

  @Override
  public void saveGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType fileType)
  {
    // A null file saves nothing. Otherwise fileName must not be null, since it is compared against
    // each stored name below.
    if(file == null)
      return;

    // replace any existing file of the same type and name
    List<GroupAttemptFile> attemptFiles = loadGroupAttemptFilesByFileTypeAndFileName(groupAttempt.getId(), fileType, fileName);
    // Existing rows of the same type whose stored name equals fileName exactly are removed, both
    // row and content, before the new file is added.
    for(GroupAttemptFile gatFile : attemptFiles)
    {
      if(fileName.equals(gatFile.getName()))
      {
        removeGroupAttemptFile(groupAttempt, gatFile.getId());
      }
    }
    addGroupAttemptFile(groupAttempt, file, fileName, linkName, fileType);
  }

  @Override
  public GroupAttemptFile addGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType fileType)
  {
    try
    {
      // The target path is the attempt directory for the file type plus fileName. Its parent
      // directory becomes a link relative to the course, which is where private document storage
      // writes the content, replacing any duplicate and tagged with the attempt id.
      Content content = ContentDbLoader.Default.getInstance().loadById(groupAttempt.getGroupAssignment().getContentId());
      Course crs = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
      File newFileDest = new File(getAttemptDirectory(groupAttempt, content, fileType), fileName);
      String link = LocationUtil.getRelativeLink(crs.getCourseId(), newFileDest.getParentFile());
      FileInputStream is = new FileInputStream(file);
      try
      {
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(crs, link, newFileDest.getName(), is, IDocumentManager.DuplicateFileHandling.Replace, groupAttempt.getId());
      }
      finally
      {
        // The source stream is closed whether or not the storage write succeeds.
        IOUtil.silentClose(is);
      }

      GroupAttemptFile af = new GroupAttemptFile();
      af.setGroupAttemptId(groupAttempt.getId());
      af.setFileType(fileType);
      af.setLinkName(linkName);
      af.setName(fileName);
      // The stored size is taken from the source file, and the row is persisted only after the
      // content is written.
      af.setSize(file.length());
      GroupAttemptFileDAO.get().persist(af);

      return af;
    }
    catch(FileSystemException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
    catch(FileNotFoundException e)
    {
      // A missing source file returns null with nothing stored or persisted.
      return null;
    }
  }

  private File getAttemptDirectory(GroupAttempt groupAttempt, Content content, AttemptFileType fileType) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    // The directory depends on the course, the group attempt id and the file type, so each type of
    // file for an attempt has its own directory.
    File attemptDir = gMgr.getAttemptDirectory(content.getCourseId(), groupAttempt.getId(), fileType);
    return attemptDir;
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFilesByFileType(Id groupAttemptId, AttemptFileType fileType) throws PersistenceRuntimeException
  {
    List<GroupAttemptFile> attemptFiles;
    // As with loadGroupAttemptFiles, only a PkId is queried; other ids give an empty list.
    if(groupAttemptId instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptIdAndFileType(groupAttemptId, fileType);
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }
    return attemptFiles;
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFilesByFileTypeAndFileName(Id groupAttemptId, AttemptFileType fileType, String fileName)
  {
    List<GroupAttemptFile> attemptFiles;
    // Non-PkId ids return an empty list, so saveGroupAttemptFile replaces nothing for an attempt
    // that has no key.
    if(groupAttemptId instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByAttemptIdFileTypeAndFileName(groupAttemptId, fileType, fileName);
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }
    return attemptFiles;
  }

  @Override
  public BbFile getGroupAttemptFileFileRef(GroupAttempt groupAttempt, GroupAttemptFile _file) throws PersistenceException, FileSystemException
  {
    Content content = ContentDbLoader.Default.getInstance().loadById(groupAttempt.getGroupAssignment().getContentId());
    GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    // The directory uses the file row's own group attempt id and type; the passed attempt only
    // supplies the content that gives the course.
    File dir = gMgr.getAttemptDirectory(content.getCourseId(), _file.getGroupAttemptId(), _file.getFileType());
    String name = _file.getName();

    // Try the encoded name, then the retrieved name.  If neither can be found then we'll try the CFS again.
    File file = new File(dir, FileUtil.encodeFileName(name));
    // The encoded file name is tried first, then the raw name. A BbFile for a local file keeps the
    // row's name as its display name.
    if(!file.exists())
    {
      file = new File(dir, name);
    }

    if(FileUtil.exists(file))
    {
      return new BbFile(file, _file.getName());
    }
    // try to retrieve from private document storage
    file = new File(dir, name);
    Course crs = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
    String location = LocationUtil.getRelativeLink(crs.getCourseId(), file);
    ResourceFile rFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(crs, location);
    return new BbFile(rFile.getLocation());
  }

  private void removeGroupAttemptFile(GroupAttempt groupAttempt, GroupAttemptFile af) throws PersistenceException, FileSystemException
  {
    // The row is deleted first, and the content is then resolved and deleted through BbFile.
    GroupAttemptFileDAO.get().deleteById(af.getId());

    BbFile fileToDelete = getGroupAttemptFileFileRef(groupAttempt, af);
    fileToDelete.delete();
  }

  @Override
  public void removeGroupAttemptFile(GroupAttempt groupAttempt, Id removeId)
  {
    try
    {
      // An unknown file id is ignored, so removing a file twice does nothing; other failures are
      // rethrown unchecked.
      GroupAttemptFile af = GroupAttemptFileDAO.get().loadById(removeId);
      removeGroupAttemptFile(groupAttempt, af);
    }
    catch(KeyNotFoundException e)
    {
      // ignore.
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean addBonusAttempt(Id groupAssignmentId)
  {
    // No extra attempt is created while the assignment has one in progress, and false is returned.
    if(GroupAssignmentDAO.get().hasAttemptInProgress(groupAssignmentId))
    {
      return false;
    }

    GroupAssignment gas = GroupAssignmentDAO.get().loadById(groupAssignmentId);
    Id groupId = gas.getGroupId();
    Id gradableItemId = GradableItemDAO.get().getIdFromGroupAssignmentId(groupAssignmentId);

    // The extra attempt is created with a null user id.
    GroupAttemptManagerFactory.getInstance().createGroupAttempt(groupId, gradableItemId, groupAssignmentId, null);

    return true;
  }

  @Override
  public GroupAttempt getOrCreateLatestGroupAttempt(Id groupId, Id contentId, Id userId)
  {
    List<GroupAttempt> attempts = getGroupAttempts(groupId, contentId);
    if(attempts.size() > 0)
    {
      // The last element of the list the DAO returns is taken as the latest attempt.
      return attempts.get(attempts.size() - 1);
    }
    // Without an existing attempt, one is created with the gradable item derived from the content.
    return createGroupAttempt(groupId, contentId, userId);
  }

  @Override
  public GroupAttempt getLatestGroupAttemptTaken(Id groupId, Id contentId)
  {
    List<GroupAttempt> attempts = getGroupAttempts(groupId, contentId);
    if(attempts.size() > 0)
    {
      return attempts.get(attempts.size() - 1);
    }
    return null;
  }

  @Override
  public GroupAttempt getLatestGroupAttemptSubmitted(Id groupId, Id contentId)
  {
    List<GroupAttempt> attempts = GroupAttemptDAO.get().loadByContentAndGroup(contentId, groupId, true);
    if(attempts.size() > 0)
    {
      return attempts.get(attempts.size() - 1);
    }
    return null;
  }

  @Override
  public boolean isAllGroupAttemptsSubmitted(Id groupAssignmentId)
  {
    List<GroupAttempt> attempts = GroupAttemptDAO.get().loadUnsubmittedAttempts(groupAssignmentId);
    // True also when the assignment has no attempts at all.
    return attempts.isEmpty();
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id contentId, Id userId)
  {
    // A null gradable item id makes the main overload derive it from the content.
    return createGroupAttempt(groupId, null, contentId, userId);
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId)
  {
    // A null content id means no group assignment is looked up, so the attempt is created with a
    // null group assignment id and a null user.
    return createGroupAttempt(groupId, gradableItemId, null, null);
  }

  @Override
  public void saveGroupAttemptReceipt(GroupAttempt groupAttempt) throws KeyNotFoundException, PersistenceRuntimeException, PersistenceException
  {
    AttemptDAO.get().persistGroupAttemptReceipt(groupAttempt);
  }

  @Override
  public void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentAttemptSubmission(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleDraftNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentDraftSaved(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    // The cleared event is registered only when the item and attempt are given and at least one
    // individual attempt was affected.
    if(gradeItem != null && groupAttempt != null && individualAttempts != null && individualAttempts.size() > 0)
    {
      GradeEventManager.Factory.getInstance().registerGroupAttemptCleared(gradeItem, groupAttempt, individualAttempts);
    }
  }

  @Override
  public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt)
  {
    if(groupAttempt != null)
    {
      GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged(groupAttempt);
    }
  }

  @Override
  public void removeGroupAttemptAndGrades(GroupAttempt groupAttempt)
  {
    // The context must have a course, since its Ultra status decides how files are removed.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      boolean isCourseUltraDecided = ctx.getCourse().getUltraStatus().isUltra();
      if (isCourseUltraDecided)
      {
        // For Ultra courses, the submission text is passed as the old BbML with null as the new
        // text. The file parts this returns are matched to attempt file rows, and those rows are
        // deleted. The attempt must have a student submission.
        removeUnreferencedGroupAttemptFiles(groupAttempt.getStudentSubmission().getFormattedText(), null, ctx.getCourse(), groupAttempt.getId());
      }
      else
      {
        clearGroupAttemptFiles(groupAttempt);
      }
      // After the files, individual attempts are deleted before the group attempt row; any failure
      // is rethrown unchecked.
      AttemptDAO.get().deleteByGroupAttemptId(groupAttempt.getId(), true);
      GroupAttemptDAO.get().deleteById(groupAttempt.getId());
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Direct delete of files handled as part of an Update/Delete of text fields in ULTRA courses.
   *
   * @param removeGroupAttemptFileIds ids of the group attempt files to delete
   */
  private void removeUltraGroupAttemptFiles(List<Id> removeGroupAttemptFileIds) throws Exception
  {
    // Only database rows are deleted here; stored content is handled by the document manager call
    // in removeUnreferencedGroupAttemptFiles.
    if (CollectionUtils.notEmpty(removeGroupAttemptFileIds))
    {
      for (Id groupAttemptFileId : removeGroupAttemptFileIds)
      {
        GroupAttemptFileDAO.get().deleteById(groupAttemptFileId);
      }
    }
  }

  /**
   * All the group attempt files belong to a particular attempt, keyed by uuid
   *
   * @param groupAttemptId
   *
   * @return the lookup map, or null when the attempt has no files
   */
  private Map<String, GroupAttemptFile> getGroupAttemptFiles(Id groupAttemptId)
  {
    // Files with an empty UUID are left out of the map, and when two files share a UUID the later
    // one wins.
    List<GroupAttemptFile> groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttemptId);
    Map<String, GroupAttemptFile> _lookupGroupAttempt = null;

    if (CollectionUtils.notEmpty(groupAttemptFiles))
    {
      _lookupGroupAttempt = new HashMap<String, GroupAttemptFile>();
      for (GroupAttemptFile groupAttemptFile : groupAttemptFiles)
      {
        if (StringUtil.notEmpty(groupAttemptFile.getBbUuid()))
        {
          _lookupGroupAttempt.put(groupAttemptFile.getBbUuid(), groupAttemptFile);
        }
      }
    }

    return _lookupGroupAttempt;
  }

  private List<Id> getGroupAttemptFileIdsToDelete(Id groupAttemptId, List<BbMLFilePart> bbmlFileParts)
  {
    // The lookup is built lazily on the first part that carries a UUID, so part lists without
    // UUIDs cause no query.
    Map<String, GroupAttemptFile> groupAttemptFileLookup = null;
    List<Id> groupAttempFileIds = new ArrayList<Id>();

    if (CollectionUtils.notEmpty(bbmlFileParts))
    {
      for (BbMLFilePart groupAttemptFilePart : bbmlFileParts)
      {
        if (groupAttemptFilePart != null && groupAttemptFilePart.getBbFileUuid() != null && StringUtil.notEmpty(groupAttemptFilePart.getBbFileUuid().getRawText()))
        {
          if (groupAttemptFileLookup == null)
          {
            groupAttemptFileLookup = getGroupAttemptFiles(groupAttemptId);
          }

          String bbUuid = groupAttemptFilePart.getBbFileUuid().getRawText();
          if (StringUtil.notEmpty(bbUuid))
          {
            // Parts whose UUID matches no attempt file are skipped. For example, parts with UUIDs
            // a and b against attempt files with UUID a only give one id.
            GroupAttemptFile groupAttemptFile = groupAttemptFileLookup == null ? null : groupAttemptFileLookup.get(bbUuid);
            if (groupAttemptFile != null)
            {
              groupAttempFileIds.add(groupAttemptFile.getId());
            }
          }
        }
      }
    }

    return groupAttempFileIds;
  }

  @Override
  public void removeUnreferencedGroupAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId) throws Exception
  {
    // The document manager compares the old and new BbML for the course and returns the file parts
    // it reports. Only the attempt file rows matching their UUIDs are then deleted.
    List<BbMLFilePart> removeBbmlFileParts = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeUnreferencedPrivateFilesInBbML(oldBbml, newBbml, course);
    List<Id> removeGroupAttemptFileIds = getGroupAttemptFileIdsToDelete(attemptId, removeBbmlFileParts);

    removeUltraGroupAttemptFiles(removeGroupAttemptFileIds);
  }
}
