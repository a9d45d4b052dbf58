/*
 * Declares the operations on assignment attempts: finding grade details and attempts, saving a
 * student's submission and an instructor's grade, managing the files attached to an attempt,
 * deleting attempts and sending attempt and draft notifications. Files are addressed by a course
 * id together with an attempt id or an AttemptFile. They can be returned as a URL, a ResourceFile,
 * a BbFile or a java.io.File.
 */
package blackboard.platform.coursecontent;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.AssignmentAttemptManagerImpl}.
 */
public interface AssignmentAttemptManager
{
  /**
   * A grade detail is reached in one of two ways: from an attempt, or from a submission attempt
   * together with a user id.
   */
  public GradeDetail getGradeDetail(AttemptDetail attempt) throws KeyNotFoundException, PersistenceException;

  public GradeDetail getGradeDetail(SubmissionAttempt submissionAttempt, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Both of these lookups start from a grade detail: one returns a single attempt, the other a
   * list, and neither declares checked exceptions.
   */
  public AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gradeDetail);

  public List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gradeDetail);

  public AttemptDetail getAttemptDetailByUserId(Id userId, Id gradableItemId, blackboard.data.content.Content content);

  /**
   * The shorter overload takes no upload file details and no portfolio id; the longer one adds
   * both.
   */
  public void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText, boolean assignmentSubmitted) throws Exception;

  public void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText, boolean assignmentSubmitted, List<UploadAttemptFileDetails> uploadAttemptFileDetailsList, Id portfolioId) throws Exception;

  /**
   * Needs the caller's servlet request and returns a long; the longer overload adds a list of
   * upload file details.
   */
  public long saveGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade, FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId, boolean gradeSubmission, Id courseUserId, HttpServletRequest request) throws Exception;

  public long saveGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade, FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId, boolean gradeSubmission, Id courseUserId, HttpServletRequest request, List<UploadAttemptFileDetails> uploadAttemptFileDetailsList) throws Exception;

  /**
   * Changes an existing AttemptFile from a local file, while the two addAttemptFile overloads
   * create one under an attempt id, from either a java.io.File or a BbFile.
   */
  public void updateAttemptFile(Id courseId, File file, String fileName, String linkName, AttemptFile.FileType fileType, AttemptFile af) throws Exception;

  public AttemptFile addAttemptFile(Id courseId, Id attemptId, File file, String fileName, String linkName, AttemptFile.FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException;

  public AttemptFile addAttemptFile(Id courseId, Id attemptId, BbFile bbFile, String fileName, String linkName, AttemptFile.FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException;

  /**
   * Filters an attempt's files by AttemptFile.FileType; loadAttemptFiles returns them without the
   * filter.
   */
  public List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, AttemptFile.FileType fileType) throws PersistenceException;

  public String getAttemptFileUrl(Course course, AttemptFile af) throws FileSystemException;

  public ResourceFile getAttemptFileResourceRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  public BbFile getAttemptFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  public File getAttemptFileFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  public List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException;

  /**
   * Removal works on one file by its id or on every file of an attempt; both also take the course
   * id.
   */
  public void removeAttemptFile(Id removeId, Id courseId) throws Exception;

  public void removeAttemptFiles(Id attemptId, Id courseId) throws Exception;

  public void deleteAttempt(Id courseId, Id attemptId) throws Exception;

  public void handleAttemptNotification(Content content, GradableItem gradableItem, AttemptDetail attempt);

  public void handleDraftNotification(Content content, GradableItem gradableItem, AttemptDetail attempt);

  public Id getEffectiveUsersAttemptIdFromSubmissionAttempt(Id userId, Id courseId, Id gradableItemId, SubmissionAttempt submissionAttempt) throws PersistenceException;

  /**
   * Takes two markup strings, old and new, with the course and attempt, reports a boolean and
   * declares a bare Exception.
   */
  public boolean removeUnreferencedAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId) throws Exception;
}
