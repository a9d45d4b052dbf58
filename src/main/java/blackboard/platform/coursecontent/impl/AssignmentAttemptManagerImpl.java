package blackboard.platform.coursecontent.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.gradebook.impl.AttemptFileAttachmentCallback;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.BadSubmissionException;
import blackboard.platform.coursecontent.UploadAttemptFileDetails;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.file.attachment.ParentOfResourcelink;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.plugin.assignment.api.AssignmentManager;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class AssignmentAttemptManagerImpl implements AssignmentAttemptManager
{

  public static final String ASSIGNMENT_NOTIFICATION_SOURCE_TYPE = "AS";


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getGradeDetail(
   * blackboard.platform.gradebook2.AttemptDetail)
   */
  @Override
  public GradeDetail getGradeDetail(AttemptDetail attempt)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      return GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getGradeDetailForAttempt(attempt.getId());
    }
    catch (BbSecurityException e)
    {
      throw new PersistenceException(e);
    }
  }


  /**
   * If the submissionAttempt is an actual attempt, then it just re-routes the
   * call to 'getGradeDetail(AttemptDetail attempt)', passing the attempt. If
   * the submissionAttempt is a group attempt and the user is one of its
   * submitters, then we use the group gradable item to load the grade detail
   * corresponding to that user. Otherwise we send back a null
   * 
   * @param submissionAttempt
   *          The attempt
   * @param userId
   *          The user for which the grade detail must be loaded
   */
  @Override
  public GradeDetail getGradeDetail(SubmissionAttempt submissionAttempt, Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    GradeDetail gradeDetail = null;
    // An AttemptDetail is graded directly. A GroupAttempt is graded through the user's grade
    // detail on the group's gradable item, and only when the user is one of its submitters. Any
    // other type, or a non-submitter, gives null.
    if (submissionAttempt instanceof AttemptDetail)
    {
      AttemptDetail attempt = (AttemptDetail) submissionAttempt;
      gradeDetail = getGradeDetail(attempt);
    }
    else
    {
      if (submissionAttempt instanceof GroupAttempt)
      {
        GroupAttempt groupAttempt = (GroupAttempt) submissionAttempt;
        Collection<GroupAttempt.Submitter> submitters = GroupAttemptDAO.get().getSubmitters(groupAttempt.getId());
        for (GroupAttempt.Submitter submitter : submitters)
        {
          // There is no break, so a repeated submitter reloads the same grade detail.
          if (submitter.getUserId().equals(userId))
          {
            GradeDetailDAO gradeDetailDAO = GradeDetailDAO.get();
            gradeDetail = gradeDetailDAO.getGradeDetailByItemAndUserId(groupAttempt.getGradableItemId(), userId);
          }
        }
      }
    }
    return gradeDetail;
  }


  /*
   * (non-Javadoc)
   * @seeblackboard.platform.coursecontent.AssignmentAttemptManager#
   * getLatestSubmittedAttemptByGradeDetail(blackboard.platform. gradebook2.
   * GradeDetail)
   */
  @Override
  public AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gradeDetail)
  {
    List<AttemptDetail> all = getAllSubmittedAttemptsByGradeDetail(gradeDetail);
    if (all.size() > 0)
    {
      // The first entry is the last qualifying attempt in getAttempts order. Returns null when no
      // attempt has been submitted.
      return all.get(0);
    }
    return null;
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getAllSubmitted
   * AttemptsByGradeDetail(blackboard.platform.gradebook2.GradeDetail)
   */
  @Override
  public List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gradeDetail)
  {
    List<AttemptDetail> attemptListToReturn = new ArrayList<AttemptDetail>();
    List<AttemptDetail> attemptList = gradeDetail.getAttempts();
    // Walks the grade detail's attempts from last to first, so the result is newest first if
    // getAttempts is in chronological order. Only COMPLETED and NEEDS_GRADING attempts are kept,
    // so drafts are excluded. For example, attempts [A completed, B in progress, C needs grading]
    // give [C, A].
    for (int i = attemptList.size() - 1; i >= 0; i--)
    {
      AttemptDetail attempt = attemptList.get(i);
      AttemptStatus status = attempt.getStatus();
      if (status == AttemptStatus.COMPLETED || status == AttemptStatus.NEEDS_GRADING)
      {
        attemptListToReturn.add(attempt);
      }
    }
    return attemptListToReturn;
  }


  private String getWebAttemptRoot(String atmptRootStr, Course c) throws Exception
  {
    String crsRootStr = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getWebRootDirectory(
        c.getId());

    // Turns an absolute attempt directory into a path relative to the course web root, using
    // forward slashes. For example, root "/r/c1" and dir "/r/c1\\a\\b" give "/a/b". If the course
    // root is not a prefix, every occurrence of it is still removed.
    return StringUtil.replace(StringUtil.replace(atmptRootStr, crsRootStr, ""), "\\", "/");
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptDetail
   * ByUserId(blackboard.persist.Id, blackboard.persist.Id, blackboard.data.
   * content.Content)
   */
  @Override
  public AttemptDetail getAttemptDetailByUserId(Id userId, Id gradableItemId, blackboard.data.content.Content content)
  {
    CourseMembership cm = null;

    Id courseId = content.getCourseId();
    String msg = null;
    try
    {
      // A missing enrolment surfaces as an unchecked RuntimeException, not as a checked
      // PersistenceException. A null membership, without an exception, would fail at cm.getId().
      cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
    }
    catch (PersistenceException k)
    {
      msg = "User " + userId.toExternalString() + " is not enrolled in " + courseId.toExternalString();
      LogServiceFactory.getInstance().logError(msg, k);

      throw new RuntimeException(msg);
    }

    Id courseUserId = cm.getId();

    // Get a list of all of the different attempt details associated with this
    // student for this gradeable item...get the last attempt on the list.
    List<AttemptDetail> attemptList = GradebookManagerFactory.getAttemptManager().getAttempts(gradableItemId,
        courseUserId);

    if (attemptList.size() >= 1)
    {
      // Returns the last attempt in the list as the current one.
      return attemptList.get(attemptList.size() - 1);
    }

    // if there isn't an attempt detail, get the attempt manager to give me a
    // grade ID associated with this course membership and this gradeable item
    // This helps me create a new attempt detail too
    Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getOrCreateGradeId(courseUserId,
        gradableItemId);

    // Create a blank attempt detail, bind to a grade instead of gradeable item
    AttemptDetail attempt = new AttemptDetail();
    attempt.setGradeId(gradeId);
    return attempt;
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#saveSubmission
   * (blackboard.platform.gradebook2.AttemptDetail, java.lang.String,
   * blackboard.base.FormattedText, boolean)
   */
  @Override
  public void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText,
      boolean assignmentSubmitted) throws Exception
  {
    this.saveSubmission(attempt, studentComments, encSubmissionText, assignmentSubmitted, null, null);
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#saveSubmission
   * (blackboard.platform.gradebook2.AttemptDetail, java.lang.String,
   * blackboard.base.FormattedText, boolean,
   * java.util.List,
   * blackboard.persist.Id).
   */
  @Override
  public void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText,
      boolean assignmentSubmitted, List<UploadAttemptFileDetails> uploadAttemptFileDetailsList, Id portfolioId)
      throws Exception
  {

    // Uploaded files and a portfolio are mutually exclusive. A non-empty upload list together with
    // a portfolio id is rejected before anything is saved. An empty list with a portfolio id is
    // allowed.
    if ((uploadAttemptFileDetailsList != null && uploadAttemptFileDetailsList.size() > 0) && portfolioId != null)
    {
      throw new BadSubmissionException();
    }

    // Fill in the information for student comments and "plaintext" submission
    // text
    attempt.setStudentComments(studentComments);
    attempt.setStudentSubmission(encSubmissionText);

    // Set the date of the attempt or submission, now that the student has hit
    // submit
    attempt.setAttemptDate(Calendar.getInstance());

    // Save the attempt, as "in progress", which will become "needs grading"
    // after the student submits it.
    attempt.setStatus(AttemptStatus.IN_PROGRESS);

    // The attempt must be persisted first so that it has an id. The file, portfolio and receipt
    // steps below all key off attempt.getId().
    GradebookManagerFactory.getAttemptManager().persistAttemptInProgress(attempt);

    // set last modified time
    AttemptDAO.get().updateAttemptDate(attempt.getId());

    if (uploadAttemptFileDetailsList != null)
    {
      saveOrUpdateAttachedfiles(uploadAttemptFileDetailsList, attempt, true);
    }

    // If we have a portfolioId, then we want to try to save it to the attempt
    if (portfolioId != null)
    {
      AssignmentManager.Factory.getInstance().handlePortfolioSubmission(attempt, portfolioId);
    }

    // Submitting clears any existing grade and moves the attempt from IN_PROGRESS to
    // NEEDS_GRADING, with a "submit" history entry. A draft save (assignmentSubmitted false) stays
    // IN_PROGRESS.
    if (assignmentSubmitted)
    {
      // Move the attempt status to needs grading and clear out the grade
      attempt.setGrade("");
      attempt.setStatus(AttemptStatus.NEEDS_GRADING);
      AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "submit", false, false, false, null,
          null, false, false);
    }

    // make sure we update the attempt record with the file receipts
    if (assignmentSubmitted)
    {
      // The receipt is written after the files are attached and the status changes, so that it
      // reflects the final file set.
      AttemptDAO.get().persistAttemptReceipt(attempt);
    }
  }


  /**
   * Applies each upload detail only when its file type fits the caller's role: students may touch
   * only STUDENT files, and instructors only INSTRUCTOR_COMMENTS or INSTRUCTOR_NOTES files.
   * Mismatches are logged and skipped, not thrown. For each detail, a valid remove id takes
   * precedence and the add and update flags are then ignored; otherwise isAddFile picks add over
   * update.
   */
  private void saveOrUpdateAttachedfiles(List<UploadAttemptFileDetails> uploadAttemptFileDetailsList,
      AttemptDetail attempt, boolean isStudent) throws Exception
  {
    if (uploadAttemptFileDetailsList.size() > 0)
    {
      for (UploadAttemptFileDetails uploadAttemptFileDetails : uploadAttemptFileDetailsList)
      {
        // && binds tighter than ||, so this reads (student and STUDENT) or (not student and an
        // instructor type).
        if (isStudent && uploadAttemptFileDetails.getFileType() == AttemptFile.FileType.STUDENT
            || !isStudent
            && (uploadAttemptFileDetails.getFileType() == AttemptFile.FileType.INSTRUCTOR_COMMENTS || uploadAttemptFileDetails
                .getFileType() == AttemptFile.FileType.INSTRUCTOR_NOTES))
        {
          if (Id.isValidPkId(uploadAttemptFileDetails.getRemoveFileId()))
          {
            removeAttemptFile(uploadAttemptFileDetails.getRemoveFileId(), uploadAttemptFileDetails.getCourseId());
          }
          else
          {
            if (uploadAttemptFileDetails.isAddFile())
            {
              addAttemptFile(uploadAttemptFileDetails.getCourseId(), attempt.getId(), uploadAttemptFileDetails
                  .getFile(), uploadAttemptFileDetails.getFilename(), uploadAttemptFileDetails.getLinkName(),
                  uploadAttemptFileDetails.getFileType());
            }
            else
            {
              updateAttemptFile(uploadAttemptFileDetails.getCourseId(), uploadAttemptFileDetails.getFile(),
                  uploadAttemptFileDetails.getFilename(), uploadAttemptFileDetails.getLinkName(), uploadAttemptFileDetails
                      .getFileType(), uploadAttemptFileDetails.getExistingFile());
            }
          }
        }
        else
        {
          LogServiceFactory.getInstance().logError("incorrect type of file was attempted to be attached");
        }
      }
    }
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#saveGrade(blackboard
   * .platform.gradebook2.GradableItem,
   * blackboard.platform.gradebook2.AttemptDetail, java.lang.String,
   * blackboard.base.FormattedText, blackboard.base.FormattedText,
   * blackboard.util.upload.FilePickerResults, blackboard.persist.Id, boolean,
   * blackboard.persist.Id,
   * javax.servlet.http.HttpServletRequest)
   */
  @Override
  public long saveGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade,
      FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId,
      boolean gradeSubmission, Id courseUserId, HttpServletRequest request) throws Exception
  {
    return this.saveGrade(gradableItem, attempt, strGrade, instrComments, instrNotes, files, removedFileId,
        gradeSubmission, courseUserId, request, null);
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#saveGrade(blackboard
   * .platform.gradebook2.GradableItem,
   * blackboard.platform.gradebook2.AttemptDetail, java.lang.String,
   * blackboard.base.FormattedText, blackboard.base.FormattedText,
   * blackboard.util.upload.FilePickerResults, blackboard.persist.Id, boolean,
   * blackboard.persist.Id,
   * javax.servlet.http.HttpServletRequest, java.util.List)
   */
  @Override
  public long saveGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade,
      FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId,
      boolean gradeSubmission, Id courseUserId, HttpServletRequest request,
      List<UploadAttemptFileDetails> uploadAttemptFileDetailsList) throws Exception
  {

    // Calculate the FLOAT score depending on the gradeable item type and the
    // strGrade passed into this function
    Double fs = gradableItem.getScoreFromUserInput(strGrade, true);
    // When the input cannot be turned into a score, the grade and score already on the attempt are
    // left unchanged, but comments and status are still updated.
    if (fs != null)
    {
      attempt.setGrade(strGrade);
      float score = fs.floatValue();
      attempt.setScore(score);
    }

    // Update the InstructorComments and InstructorNotes on the attempt record
    attempt.setFeedBackToUser(instrComments);
    // Instructor feedback is always marked public when it is saved here.
    attempt.setPublicFeedbackToUser(true);
    attempt.setInstructorNotes(instrNotes);

    if (uploadAttemptFileDetailsList != null)
    {
      saveOrUpdateAttachedfiles(uploadAttemptFileDetailsList, attempt, false);
    }

    boolean attemptCleared = false;
    // If the instructor is currently grading this submission, we can set the
    // status of the attempt to "completed"
    if (!strGrade.trim().equals("") && !strGrade.trim().equals("!") && gradeSubmission)
    {
      attempt.setStatus(AttemptStatus.COMPLETED);
    }
    else
    // Else, we clear the score or just put it in needs grading, depending on
    // what the instructor was trying to do
    {
      // Only an exactly empty string counts as clearing. A whitespace-only grade becomes
      // NEEDS_GRADING without clearing the rubric evaluation.
      if (strGrade.equals(""))
      {
        attemptCleared = true;
      }
      attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    }

    CoreGradedRubricRequest coreGradedRubricRequest = null;

    // A cleared grade drops any rubric evaluation and passes a null rubric request. A failed
    // delete is logged and the grade update still goes ahead. Otherwise the rubric request is
    // built from request parameters prefixed with the attempt's external id.
    if (attemptCleared)
    {
      try
      {
        // delete any existing rubric evaluation attached to this attempt
        RubricExtractionHelper.Factory.getInstance().deleteBaseAssociationEntityByEntityObjectId(attempt.getId());
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed to delete rubric evaluation", e);
      }
    }
    else
    {
      RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();
      coreGradedRubricRequest = rubricExtractionHelper.createGradedRubricRequestWithPrefix(request, attempt.getId()
          .toExternalString());

    }

    // update the ATTEMPT....this will also update the grade for us
    long version = GradebookManagerFactory.getAttemptManager().updateAttemptGrade(attempt, courseUserId,
        gradableItem.getId(), coreGradedRubricRequest);

    return version;
  }


  /**
   * Updates the file associated with an assignment. The stored file is
   * replaced by the new one.
   * 
   * @param courseId
   *          The id of the course this attempt belongs to.
   * @param file
   *          The new attempt file
   * @param fileName
   *          The new file name
   * @param linkName
   * @throws Exception
   */
  @Override
  public void updateAttemptFile(Id courseId, File file, String fileName, String linkName,
      AttemptFile.FileType fileType, AttemptFile af) throws Exception
  {
    // Update the attempt file
    Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
    String dir = getWebAttemptDir(courseId, af);
    FileInputStream is = new FileInputStream(file);

    // Replace mode writes over an existing file of the same name at the attempt path. The stream
    // is closed even when the write fails.
    try
    {
      // Using Replace mode will update the file in place if it exists or create
      // it if it does not exist. The attempt id is passed as the entity id.
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(crs,
          getWebAttemptRoot(dir, crs), fileName, is, IDocumentManager.DuplicateFileHandling.Replace,
          af.getAttemptId());
    }
    finally
    {
      IOUtil.silentClose(is);
    }
    // The record is renamed only after the store write succeeds, so a failed write leaves the old
    // name in place.
    af.setName(fileName);
    AttemptFileDbPersister.Default.getInstance().persist(af);
  }


  /**
   * This method adds an AttemptFile to the attempt.
   * 
   * @param courseId
   *          The id of the course this attempt belongs to.
   * @param attemptId
   *          The id of attempt detail that the file will be attached to
   * @param file
   *          The file that needs to be attached
   * @param fileName
   *          The filename.
   * @param linkName
   *          The label of the link
   * @return AttemptFile The AttemptFile that was added
   */
  @Override
  public AttemptFile addAttemptFile(Id courseId, Id attemptId, File file, String fileName, String linkName,
      AttemptFile.FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException
  {
    BbFile bbFile = new BbFile(file, fileName);
    return this.addAttemptFile(courseId, attemptId, bbFile, fileName, linkName, fileType);

  }


  /**
   * This method adds an AttemptFile to the attempt.
   * 
   * @param courseId
   *          The id of the course this attempt belongs to.
   * @param attemptId
   *          The id of attempt detail that the file will be attached to
   * @param bbFile
   *          The file, either local or in the private file store
   * @param fileName
   *          The filename.
   * @param linkName
   *          The label of the link
   * @return AttemptFile The AttemptFile that was added
   */
  @Override
  public AttemptFile addAttemptFile(Id courseId, Id attemptId, BbFile bbFile, String fileName, String linkName,
      AttemptFile.FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException
  {
    InputStream fileContents = null;

    // Create and populate a new AttemptFile POJO
    AttemptFile af = new AttemptFile();
    af.setAttemptId(attemptId);
    af.setFileType(fileType);
    af.setLinkName(linkName);
    af.setName(fileName);

    try
    {

      Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);

      String dir = getWebAttemptDir(courseId, af);
      try
      {
        ResourceFile resourceFile = null;
        // A local file is copied in with Replace on a name clash. A file already in the private
        // store is moved, and Rename is used on a clash, so the stored name may differ from
        // fileName while the record keeps fileName.
        if (bbFile.isLocal())
        {
          fileContents = bbFile.getContents();
          // Local file: write its contents into the private store, keyed by
          // the attempt id
          resourceFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(crs,
              getWebAttemptRoot(dir, crs), fileName, fileContents, IDocumentManager.DuplicateFileHandling.Replace,
              attemptId);
        }
        else
        {
          ResourceFile resource = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(
              bbFile.getPath());
          // File already in the private store: move it into the attempt folder
          resourceFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().moveFile(crs,
              getWebAttemptRoot(dir, crs), fileName, resource, IDocumentManager.DuplicateFileHandling.Rename, attemptId);

        }

        // Set the size retrieved from the resourceFile.
        af.setSize(resourceFile.getFileSize());

        // Persist the AttemptFile POJO
        AttemptFileDbPersister.Default.getInstance().persist(af);
      }
      finally
      {
        IOUtil.silentClose(fileContents);
      }
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not write to private store", exc);
    }

    return af;
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#
   * loadAttemptFilesByFileType(blackboard.persist.Id,
   * blackboard.data.gradebook.impl.AttemptFile.FileType)
   */
  @Override
  public List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, AttemptFile.FileType fileType)
      throws PersistenceException
  {
    List<AttemptFile> attemptFiles;

    // Only a PkId is looked up. Any other Id yields an empty list, with no database call.
    if (attemptId instanceof PkId)
    {
      attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptIdAndFileType(attemptId, fileType);
    }
    else
    {
      attemptFiles = new ArrayList<AttemptFile>();
    }
    return attemptFiles;
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptFileUrl
   * (blackboard.data.course.Course,
   * blackboard.data.gradebook.impl.AttemptFile)
   */
  @Override
  public String getAttemptFileUrl(Course course, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        GradableItem.DATA_TYPE);
    return gMgr.getWebAttemptDirectory(course.getId(), af.getAttemptId(), af.getFileType()) + af.getName();
  }


  /**
   * Gets a resource file handle to the file associated to a given AttemptFile
   * entity.
   * 
   * @param courseId
   *          The id of the course the attempt belongs too.
   * @param af
   *          The AttemptFile in question.
   * @return The ResourceFile pointing to the file.
   * @throws PersistenceException
   *           Thrown if there is a database problem.
   * @throws FileSystemException
   *           Thrown if there is a file system error.
   */
  @Override
  public ResourceFile getAttemptFileResourceRef(Id courseId, AttemptFile af) throws PersistenceException,
      FileSystemException
  {
    File dir = getAttemptDir(courseId, af);
    File file = new File(dir, af.getName());

    Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
    String location = LocationUtil.getRelativeLink(crs.getCourseId(), file);

    ResourceFile rFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(crs, location);
    return rFile;
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptFile
   * Ref(blackboard.persist.Id, blackboard.data.gradebook.impl.AttemptFile)
   */
  @Override
  public BbFile getAttemptFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException
  {
    File file = getAttemptFileFileRef(courseId, af);
    // A file that exists on local disk is preferred. Otherwise the private store location is used.
    if (FileUtil.exists(file))
    {
      return new BbFile(file, af.getName());
    }
    else
    {
      return new BbFile(getAttemptFileResourceRef(courseId, af).getLocation());
    }
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptFile
   * FileRef(blackboard.persist.Id, blackboard.data.gradebook.impl.AttemptFile)
   */
  @Override
  public File getAttemptFileFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException
  {
    File dir = getAttemptDir(courseId, af);
    String name = af.getName();
    // The on-disk name is encoded, but getAttemptFileResourceRef uses the raw name, so the two can
    // point to different paths for names that encoding changes.
    File file = new File(dir, FileUtil.encodeFileName(name));
    return file;
  }


  private File getAttemptDir(Id courseId, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        GradableItem.DATA_TYPE);
    File dir = gMgr.getAttemptDirectory(courseId, af.getAttemptId(), af.getFileType());
    return dir;
  }


  private String getWebAttemptDir(Id courseId, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        GradableItem.DATA_TYPE);
    return gMgr.getWebAttemptDirectory(courseId, af.getAttemptId(), af.getFileType());
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#loadAttemptFiles
   * (blackboard.persist.Id)
   */
  @Override
  public List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException
  {
    List<AttemptFile> attemptFiles;
    if (attemptId instanceof PkId)
    {
      attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
    }
    else
    {
      attemptFiles = new ArrayList<AttemptFile>();
    }
    return attemptFiles;
  }


  /**
   * The database row is deleted before the file. If the file removal then fails, the row is
   * already gone.
   */
  private void removeAttemptFile(AttemptFile af, Id courseId) throws Exception
  {
    // TODO: don't cleanup support files in the DB (see AbstractUrlObjectQueries
    // remove method...less risk in not removing them, because if the
    // rtf file has a link to a support file, we could actually accidentally
    // delete a file that we don't want to delete if we are not deleting the
    // files using the same 'zap' style method
    // remove the record from the db

    AttemptFileDbPersister.Default.getInstance().deleteById(af.getId());

    // remove the file from the local file system or from the private store
    BbFile fileToDelete = getAttemptFileRef(courseId, af);

    // Whether the file is local is checked after the row delete, using the same local-or-store
    // rule as getAttemptFileRef.
    if (FileUtil.exists(fileToDelete.getFile()))
    {
      removeLocalAttemptFile(fileToDelete);
    }
    else
    {
      removePrivateStorageAttemptFile(fileToDelete);
    }
  }


  private void removeLocalAttemptFile(BbFile fileToDelete)
  {
    FileUtilEx.deleteFile(fileToDelete.getFile());
  }


  private void removePrivateStorageAttemptFile(BbFile file) throws Exception
  {
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(file.getPath());
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#removeAttemptFile
   * (blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void removeAttemptFile(Id removeId, Id courseId) throws Exception
  {
    removeAttemptFile(removeId, courseId, null);
  }


  private void removeAttemptFile(Id removeId, Id courseId, Connection con) throws Exception
  {
    AttemptFile af = AttemptFileDbLoader.Default.getInstance().loadById(removeId, con);
    removeAttemptFile(af, courseId);
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#removeAttemptFiles
   * (blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void removeAttemptFiles(Id attemptId, Id courseId) throws Exception
  {
    Course course = CourseManagerExFactory.getInstance().getCourse(courseId);
    boolean isCourseUltraDecided = course.getUltraStatus().isUltra();

    // Ultra courses remove attachments through the resource-link usage manager. Other courses
    // delete only STUDENT files, so instructor files remain.
    if (isCourseUltraDecided)
    {
      removeStandaloneFileAttachmentsForUltraAttempt(attemptId, courseId);
    }
    else
    {
      // for 'student' attempt files only
      List<AttemptFile> attemptFiles = loadAttemptFilesByFileType(attemptId, AttemptFile.FileType.STUDENT);
      for (AttemptFile attemptFile : attemptFiles)
      {
        removeAttemptFile(attemptFile, courseId);
      }
    }
  }


  private void removeStandaloneFileAttachmentsForUltraAttempt(Id attemptId, Id courseId) throws Exception
  {
    AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
    Set<Id> parentIdsOfResourceLinks = ScoreProviderHelper.getInstance().getParentIdsOfResourceLinksForAttempt(
        attempt.getGradebookItem(), attempt);

    // With no resource-link parents, nothing is removed.
    if (CollectionUtils.notEmpty(parentIdsOfResourceLinks))
    {
      UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();

      ultraFileUsageManagerExtension.deleteAllAttachments(courseId, attemptId, ParentOfResourcelink
          .fromIds(parentIdsOfResourceLinks, false), new AttemptFileAttachmentCallback(courseId, attemptId));
    }
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#deleteAttempt
   * (blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void deleteAttempt(Id courseId, Id attemptId) throws Exception
  {
    // An invalid attempt id is ignored silently. For a valid id, all files of every type are
    // removed before the attempt row is deleted.
    if (Id.isValidPkId(attemptId))
    {
      List<AttemptFile> files = loadAttemptFiles(attemptId);
      for (AttemptFile af : files)
      {
        removeAttemptFile(af, courseId);
      }
      AttemptDbPersister.Default.getInstance().deleteById(attemptId);
    }
  }


  @Override
  public void handleAttemptNotification(Content content, GradableItem gradableItem, AttemptDetail attempt)
  {
    AssignmentEventManager.Factory.getInstance().handleAssignmentAttemptSubmission(content, gradableItem, attempt);
  }


  @Override
  public void handleDraftNotification(Content content, GradableItem gradableItem, AttemptDetail attempt)
  {
    AssignmentEventManager.Factory.getInstance().handleAssignmentDraftSaved(content, gradableItem, attempt);
  }


  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.coursecontent.AssignmentAttemptManager#getEffectiveUsers
   * AttemptIdFromSubmissionAttempt(blackboard.persist.Id,
   * blackboard.persist.Id, blackboard.persist.Id,
   * blackboard.platform.gradebook2.SubmissionAttempt)
   */
  @Override
  public Id getEffectiveUsersAttemptIdFromSubmissionAttempt(Id userId, Id courseId, Id gradableItemId,
      SubmissionAttempt submissionAttempt) throws PersistenceException
  {
    Id attemptId = null;
    // For a real group attempt, finds this user's own attempt that points to the group attempt.
    // The last match wins, and the result is null when none matches or when the membership has no
    // attempts. Any other attempt returns its own id.
    if (submissionAttempt.isTheActualGroupAttempt())
    {
      CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(
          courseId, userId);
      List<AttemptDetail> attempts = GradebookManagerFactory.getInstance().getAttempts(gradableItemId,
          courseMembership.getId());
      for (AttemptDetail attemptDetail : attempts)
      {
        // This assumes that every attempt returned here has a non-null group attempt id.
        if (attemptDetail.getGroupAttemptId().equals(submissionAttempt.getId()))
        {
          attemptId = attemptDetail.getId();
        }
      }
    }
    else
    {
      attemptId = submissionAttempt.getId();
    }

    return attemptId;

  }


  /*
   * Deletes unreferenced ultra attempt files. Missing records are only logged.
   */
  private void removeUltraAttemptFiles(List<Id> removeAttemptFileIds) throws Exception
  {
    if (CollectionUtils.notEmpty(removeAttemptFileIds))
    {
      for (Id attemptFileId : removeAttemptFileIds)
      {
        try
        {
          AttemptFileDbPersister.Default.getInstance().deleteById(attemptFileId);
        }
        catch (KeyNotFoundException e)
        {
          LogServiceFactory.getInstance().logInfo("Failed to delete attempt file: " + attemptFileId, e);
        }
      }
    }
  }


  /**
   * Builds a lookup of the attempt's files keyed by bbUuid, skipping files with an empty uuid.
   * Returns null rather than an empty map when the attempt has no files, so callers must check for
   * null. If two files share a uuid, the later one in load order wins.
   */
  private Map<String, AttemptFile> getAttemptFiles(Id attemptId) throws PersistenceException
  {
    List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);

    Map<String, AttemptFile> lookupAttempt = null;

    if (CollectionUtils.notEmpty(attemptFiles))
    {
      lookupAttempt = new HashMap<String, AttemptFile>();

      for (AttemptFile attemptFile : attemptFiles)
      {
        if (StringUtil.notEmpty(attemptFile.getBbUuid()))
        {
          lookupAttempt.put(attemptFile.getBbUuid(), attemptFile);
        }
      }

    }

    return lookupAttempt;

  }


  /**
   * Maps BbML file parts removed from an attempt to the ids of the attempt file records with
   * matching uuids. Parts with a null or empty uuid are skipped, and a uuid with no matching
   * record adds nothing. The attempt's files are loaded at most once, and only when the first
   * usable uuid turns up, so a list with no uuids never touches the database.
   */
  private List<Id> getAttemptFileIdsToDelete(Id attemptId, List<BbMLFilePart> bbmlFileParts)
      throws PersistenceException
  {

    Map<String, AttemptFile> lookupAttempt = null;

    List<Id> attempFileIds = new ArrayList<Id>();
    if (CollectionUtils.notEmpty(bbmlFileParts))
    {
      // Extract the blackboard uuids from the removed file parts and map each
      // to the id of the attempt file with that uuid.

      for (BbMLFilePart attemptFilePart : bbmlFileParts)
      {
        // skip parts without a file uuid
        if (attemptFilePart != null && attemptFilePart.getBbFileUuid() != null
            && StringUtil.notEmpty(attemptFilePart.getBbFileUuid().getRawText()))
        {
          if (lookupAttempt == null)
          {
            // load things if we haven't done this yet and have some attempt
            // files to remove
            lookupAttempt = getAttemptFiles(attemptId);
          }
          String bbUuid = attemptFilePart.getBbFileUuid().getRawText();
          if (StringUtil.notEmpty(bbUuid))
          {
            // getAttemptFiles returns null when the attempt has no files, so the map may still be
            // null after loading.
            AttemptFile attemptFile = lookupAttempt != null ? lookupAttempt.get(bbUuid) : null;
            if (attemptFile != null)
            {
              attempFileIds.add(attemptFile.getId());
            }
          }
        }
      }
    }

    return attempFileIds;

  }


  /**
   * Returns true when the private store reported any BbML file parts that the new markup no longer
   * references, even if none of them matched an attempt file record. Only the attempt file records
   * are deleted here; the store call handles the file parts themselves.
   */
  @Override
  public boolean removeUnreferencedAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId)
      throws Exception
  {

    boolean removedEmbeddedFiles = false;

    // remove unreferenced embedded files
    List<BbMLFilePart> removeBbmlFileParts = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .removeUnreferencedPrivateFilesInBbML(oldBbml, newBbml, course);

    if (CollectionUtils.notEmpty(removeBbmlFileParts))
    {
      removedEmbeddedFiles = true;

      List<Id> removeAttemptFileIds = getAttemptFileIdsToDelete(attemptId, removeBbmlFileParts);
      // delete all identified unreferenced files in a fault-tolerant manner
      removeUltraAttemptFiles(removeAttemptFileIds);
    }

    return removedEmbeddedFiles;
  }

}
