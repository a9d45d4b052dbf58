package blackboard.platform.coursecontent;

import blackboard.data.BbFile;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.upload.FileUpload;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface GroupSubmissionManager
{
    /**
    * Deletes the specified GroupAttempt and all the Grades for all the GradingAttempts associated with this GroupAttempt.
    */
   @Transaction
   public void removeGroupAttemptAndGrades(Id groupAttemptId);

   /**
    * Deletes the specified GroupAttempt and all the Grades for all the GradingAttempts associated with this GroupAttempt.
    */
   @Transaction
   public void removeGroupAttemptAndGrades(GroupAttempt groupAttempt);

   /**
    * Loads the files for a given group attempt
    *
    * @param groupAttempt
    */
   public List<GroupAttemptFile> loadGroupAttemptFiles(GroupAttempt groupAttempt);

   /**
    * Removes every attempt for the gradable item, submitted or not. Both the database rows and the
    * stored files are touched, so either persistence or file system failures can surface.
    */
   @Transaction
   public void removeAllAttempts(Id gradableItemId)
           throws PersistenceException, FileSystemException;

   /**
    * Removes unsubmitted attempts for the specified gradable item id
    * @param gradableItemId
    * @throws FileSystemException
    */
   @Transaction
   public void removeUnsubmittedAttempts(Id gradableItemId)
           throws PersistenceException, FileSystemException;

   /**
    * Get all Group Attempts for a given gradable item id and group
    *
    * @param gradableItemId
    * @param groupId
    */
   public List<GroupAttempt> getGroupAttempts(Id gradableItemId, Id groupId);

   /**
    *
    * Creates and persists a group attempt.
    * Use methods in this Manager to update the GroupAttempt when possible.
    *
    */
   @Transaction
   public GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId, Id courseContentId, Id courseId);



   /**
    * With isDraft true the submission is saved as a draft. AssignmentAlreadySubmittedException
    * signals that the attempt can no longer take a submission.
    */
   @Transaction
   public void saveSubmission(GroupAttempt groupAttempt, CourseMembership membership, FileUpload fUpload,
                              Id courseId, boolean isDraft)
           throws AssignmentAlreadySubmittedException;

   /**
    * Returns nothing, unlike addGroupAttemptFile, which hands back the GroupAttemptFile record it
    * creates for the same arguments.
    */
   @Transaction
   public void saveGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName,
                               String displayFileName, AttemptFileType fileType);

   @Transaction
   public GroupAttemptFile addGroupAttemptFile(
           GroupAttempt groupAttempt, File file, String fileName,
           String displayFileName, AttemptFileType fileType);

   /**
    * Load Group Attempt Files by File Type
    *
    * @param groupAttemptId
    * @param attemptFileType
    * @return List of Group Attempt Files by File Type
    * @throws PersistenceRuntimeException
    */
   public List<GroupAttemptFile> loadGroupAttemptFilesByFileType(Id groupAttemptId, AttemptFileType attemptFileType)
           throws PersistenceRuntimeException;

   /**
    * Narrows loadGroupAttemptFilesByFileType to files with the given name; the result is a list,
    * so several files may share one name.
    */
   public List<GroupAttemptFile> loadGroupAttemptFilesByFileTypeAndFileName(Id groupAttemptId, AttemptFileType attemptFileType, String filename);

   /**
    * Returns physical file reference of the Group Attempt File
    *
    * @param groupAttempt
    * @param groupAttemptFile
    * @return physical file reference of the Group Attempt File
    * @throws PersistenceException
    * @throws FileSystemException
    */
   public BbFile getGroupAttemptFileFileRef(GroupAttempt groupAttempt, GroupAttemptFile groupAttemptFile)
           throws PersistenceException, FileSystemException;

   /**
    * Removes the group attempt file
    *
    * @param groupAttempt
    * @param groupAttemptFileId
    */
   @Transaction
   public void removeGroupAttemptFile(GroupAttempt groupAttempt, Id groupAttemptFileId);

   /**
    * Add one more Bonus Attempt
    * @param gradableItemId
    */
   @Transaction
   public boolean addBonusAttempt(Id gradableItemId);

   /**
    * Get or create the latest Group Attempt per assignment per Group
    * @param groupId
    * @return latest Group Attempt
    */
   public GroupAttempt getOrCreateLatestGroupAttempt(Id gradableItemId, Id groupId, Id courseId);

   /**
    * Returns latest group attempt taken for gradable item with id gradableItemId for group with id groupId.
    *
    * @param gradableItemId
    * @param groupId
    */
   public GroupAttempt getLatestGroupAttemptTaken(Id gradableItemId, Id groupId);

   /**
    * Returns latest submitted group attempt for gradable item with id gradableItemId for group with id groupId.
    *
    * @param gradableItemId
    * @param groupId
    */
   public GroupAttempt getLatestGroupAttemptSubmitted(Id gradableItemId, Id groupId);

   /**
    * Are all group attempts submitted for a given assignment
    *
    * @param gradableItemId
    * @return true if all group attempts are submitted otherwise return false
    */
   public boolean isAllGroupAttemptsSubmitted(Id gradableItemId);


   /**
    * Overload of createGroupAttempt without a course id, sitting between the four-argument form
    * and the two-argument form.
    */
   @Transaction
   public GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId, Id courseContentId);
   /**
    *
    * Creates and persists a group attempt. Use methods in this Manager to update the GroupAttempt when possible.
    *
    * @param gradableItemId
    * @param groupId
    */
   @Transaction
   public GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId);

   /**
    * Takes the current date and user access information for the group attempt.
    *
    * @param userId
    * @param groupAttemptId
    */
   @Transaction
   public void saveAccessInformationForGroupAttempt(Id groupAttemptId, Id userId);

   /**
    *
    * update the GroupAttempt when possible.
    *
    * @param groupAttempt
    * @throws PersistenceException
    * @throws KeyNotFoundException
    * @throws PersistenceRuntimeException
    */
   @Transaction
   public void saveGroupAttemptReceipt(GroupAttempt groupAttempt)
           throws KeyNotFoundException, PersistenceRuntimeException, PersistenceException;

   /**
    * Notification hooks for submitted attempts, saved drafts, cleared attempts and graded
    * attempts. Each one is transactional, so work it does joins the caller's transaction when
    * reached through the proxy.
    */
   @Transaction
   public void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership attemptUser, Content assignmentContent);


   @Transaction
    public void handleDraftNotification(GroupAttempt groupAttempt, CourseMembership attemptUser, Content assignmentContent);

    @Transaction
   public void handleClearGroupAttemptNotification(GradableItem assignmentColumn, GroupAttempt currentAttempt,
                                                   Collection<AttemptDetail> individualAttempts);

    @Transaction
    public void handleGroupAttemptGradedNotification(GroupAttempt attempt);


   /**
    * Saves the Group Attempt and Individual Attempts to the db and
    * creates Contributes from the Individual Attempts for Group Attempt data to be displayed with
    * the individual attempt data for easy access.
    * <p/>
    * Use createGroupAttempt() instead if the group is changing from individual to group
    * before the individual assignment is submitted.
    *
    * @param groupAttempt
    * @throws KeyNotFoundException
    */
   @Transaction
   public GroupAttempt createGroupAttemptWithIndividuals(GroupAttempt groupAttempt)
           throws KeyNotFoundException, AssignmentAlreadySubmittedException;

   /**
    * Saves the Group Attempt and Individual Attempts to the db and creates/updates
    * Contributes from the Individual Attempts for Group Attempt data to be displayed with
    * the individual attempt data for easy access.
    *
    * @param groupAttempt
    * @throws KeyNotFoundException
    */
   @Transaction
   public void updateGroupAttemptWithIndividuals(GroupAttempt groupAttempt, boolean isDraft)
           throws KeyNotFoundException, AssignmentAlreadySubmittedException,
           BbSecurityException;

   /**
    * Same as the two-argument form, but also takes a rubric grading request to apply with the
    * update.
    */
   @Transaction
   public void updateGroupAttemptWithIndividuals(GroupAttempt groupAttempt, boolean isDraft, CoreGradedRubricRequest rubricRequest)
           throws KeyNotFoundException, AssignmentAlreadySubmittedException,
           BbSecurityException;

    /**
     * Post grades for the Group Attempt for the course content group assignment.
     *
     * @param gradableItemId
     */
   @Transaction
    public List<Id> postGroupAttemptGradeForCourseContentGroup(Id gradableItemId)
            throws PersistenceException, BbSecurityException;

   /**
    * Post grades for the Group Attempt for the gradable item.
    *
    * @param gradableItemId
    */
   @Transaction
    public List<Id> postGroupAttemptGradeForGradableItem(Id gradableItemId)
           throws PersistenceException, BbSecurityException;

   /**
    * Clears the files of one group attempt; database and file system failures are both declared.
    */
   @Transaction
   public void clearGroupAttemptFiles(GroupAttempt groupAttempt)
           throws PersistenceException, FileSystemException;

   /**
    * remove the unreferenced group attempt files in the file system
    *
    * @param fullFilePath the physical path of the files
    * @param fileExtension the file type to be deleted
    * @param course the course
    * @param courseId the course id
    * @throws Exception
    */
   @Transaction
   public void removeUnreferencedGroupAttemptFiles(String fullFilePath, String fileExtension, Course course, Id courseId)
           throws Exception;
}
