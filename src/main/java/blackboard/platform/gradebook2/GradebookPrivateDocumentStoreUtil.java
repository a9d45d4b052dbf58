package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class containing methods to help working with embedded files
 */
public class GradebookPrivateDocumentStoreUtil
{
  /**
   * The pattern that identifies the staging id
   */
  private static final Pattern STAGED_ATTEMPT_ID_MATCHER = Pattern
      .compile("/gradebook/notesAndFeedback/(attempt|groupattempt|attemptNotes|groupattemptNotes)/(_\\d+_\\d+)/(_\\d+_\\d+)/[\\w\\.]*");

  /**
   * Used only for the export and restore temp paths, not for paths inside the private document
   * store.
   */
  private static final String PRIVATEDOC = "privatedoc";
  private static final String GRADEBOOK= "gradebook";

  public static final String ATTEMPT = "attempt";

  public static final String GROUPATTEMPT = "groupattempt";

  public static final String GRADE_DETAIL = "gradeDetail";

  public static final String GRADE_HISTORY = "gradeHistory";

  public static final String ATTEMPT_NOTES = "attemptNotes";

  public static final String GROUPATTEMPT_NOTES = "groupattemptNotes";

  public static final String GRADE_DETAIL_NOTES = "gradeDetailNotes";

  public static final String GRADE_HISTORY_NOTES = "gradeHistoryNotes";

  /** The folder that contains all the embedded notes and feedback files */
  public static final String NOTES_AND_FEEDBACK = "notesAndFeedback";
  /**
   * Every built path starts with this prefix, for example
   * "/gradebook/notesAndFeedback/attemptNotes/_12_1". GRADE_COMMENTS_URL_PATTERN and
   * extractGradebookNotesAndFeedbackRelativePath rely on this exact form.
   */
  public static final String GRADEBOOK_PRIVATE_DOC_FOLDER_PATH = "/" + GRADEBOOK + "/"
      + NOTES_AND_FEEDBACK + "/";
  
  /**
   * These are group numbers for GRADE_COMMENTS_URL_PATTERN: 1 is the folder type, 2 is the id
   * segment and 3 is the rest of the path. Reordering the groups in that pattern breaks callers.
   */
  public static final int GRADE_COMMENTS_TYPE_GROUP = 1;
  
  public static final int GRADE_COMMENTS_ID_GROUP = 2;
  
  public static final int GRADE_COMMENTS_TIME_GROUP = 3;
  
  /**
   * Both the plain and the Notes names are listed. "attempt" also matches the start of
   * "attemptNotes", but the "/" after the group forces the full name to be chosen.
   */
  private static final String TYPE_GROUP =
      "(" + ATTEMPT + "|" + ATTEMPT_NOTES + "|" + GRADE_DETAIL + "|"
      + GRADE_DETAIL_NOTES + "|" + GRADE_HISTORY + "|" + GRADE_HISTORY_NOTES + "|"
      + GROUPATTEMPT + "|" + GROUPATTEMPT_NOTES + ")";

  /**
   * Group 2 is lazy, so it stops at the first "/" after the type. Group 3 takes everything after
   * it, such as "1234567/file.doc" for a history path.
   */
  public static final Pattern GRADE_COMMENTS_URL_PATTERN = 
      Pattern.compile(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH + TYPE_GROUP + "/(.+?)/(.+)");

  public static boolean hasEmbeddedGradingNotesAndFeedbackFiles(Course course)
      throws PersistenceException
  {
    return getPrivateDocManager().resourceExists(course, GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
  }

  /**
   * Extract the relative path for the gradebook/notesAndFeedback folder
   * ex: /courses/xyz/data/privatedoc/gradebook/notesAndFeedback/attemptNotes/a/b 
   *     --->  gradebook/notesAndFeedback/attemptNotes/a/b
   * @param fullPath
   */
  public static String extractGradebookNotesAndFeedbackRelativePath(String fullPath)
  {
    String relativePath = "";

    if (StringUtil.isEmpty(fullPath))
    {
      return relativePath;
    }
    
    int position = fullPath.indexOf(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);

    // The match starts at the leading "/", so position + 1 drops only that slash and keeps
    // "gradebook/...". When there is no match, or the input is empty, the result is "".
    if (position > -1)
    {
      relativePath = fullPath.substring(position + 1, fullPath.length());
    }

    return relativePath;
  }

  /**
   * Produces a list of all files embedded throughout the notes and feedback folders, including sub-folders.
   * @return Returns a list of strings containing the full file path i.e. /courses/xyz/privatedoc/notesAndFeedback/attemptNotes/a/b/myFile.doc
   */
  public static List<String> getAllEmbeddedGradingNotesAndFeedbackFiles(Course course)
  {
    List<String> filesList = new ArrayList<String>();
    try
    {
      // The folder path has no leading slash, unlike GRADEBOOK_PRIVATE_DOC_FOLDER_PATH. Any
      // failure, including a missing folder, is rethrown unchecked.
      ResourceFolder folder = getPrivateDocManager().loadFolder(course,
          GRADEBOOK + "/" + NOTES_AND_FEEDBACK);
      List<String> resources = folder.getDirectoryListing(true);

      // Filter out folder path... we only want the files from the list
      for (String resource : resources)
      {
        // A listing entry counts as a file only if it has an extension. A file without an
        // extension is therefore dropped along with the folders.
        if (isFile(resource))
        {
          filesList.add(resource);
        }
      }

      return filesList;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Returns true if the String is a file with an extension
  private static boolean isFile(String path)
  {
    return StringUtil.notEmpty(FileUtil.getFileExtension(path));
  }


  /**
   * Gets the PrivateDoc path from which all attempt notes or feedback (per user) is saved.
   * The path is built from the given id.
   *
   * @param attemptId The attempt's id.
   * @param stagedAttemptId the staged attempt id to identify the attempt location.
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  public static String getAttemptFilePath(Id attemptId, Id stagedAttemptId, boolean notesFlag)
  {
    return buildAttemptFilePath(attemptId, stagedAttemptId, notesFlag);
  }

  public static String getAttemptFilePath(Id attemptId, boolean notesFlag)
  {
    return getAttemptFilePath(attemptId, null, notesFlag);
  }
  
  /**
   * Gets the PrivateDoc path from which all group attempt notes or feedback (per user) is saved.
   * The path is built from the group id passed in.
   *
   * @param groupAttemptId
   * @param stagedAttemptId the staged attempt id to identify the grader's grades
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  public static String getGroupAttemptFilePath(Id groupAttemptId, Id stagedAttemptId,
      boolean notesFlag)
  {
    return buildGroupAttemptFilePath(groupAttemptId, stagedAttemptId, notesFlag);
  }

  public static String getGroupAttemptFilePath(Id groupAttemptId, boolean notesFlag)
  {
    return getGroupAttemptFilePath(groupAttemptId, null, notesFlag);
  }

  /**
   * Determines the path from which a specific attempts files should be used based on if it
   * is part of a group attempt, an overridden group attempt and/or is a group attempt grader can
   * modify its own grades.  This path can be used for retrieving notes or feedback.
   *
   * @param attempt Contains the important attempt details for building the path
   * @param stagedAttemptId the id for the staged grade
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  public static String getAttemptFilePath(AttemptDetail attempt, Id stagedAttemptId, boolean notesFlag)
  {
    String filePath;
    // An overridden group attempt keeps its own per-attempt files. In that case stagedAttemptId is
    // used, and the group's own staged id is ignored.
    if (attempt.isGroupAttempt() && !attempt.isOverride())
    {
      filePath = getGroupAttemptFilePath(attempt.getGroupAttemptId(), attempt.getGroupAttemptStagedId(), notesFlag);
    }
    else
    {
      filePath = getAttemptFilePath(attempt.getId(), stagedAttemptId, notesFlag);
    }
    return filePath;
  }

  /**
   * Determines the path from which a specific attempts files should be used based on if it
   * is part of a group attempt, an overridden group attempt and/or is a group attempt grader can
   * modify its own grades.  This path can be used for retrieving notes or feedback.
   *
   * @param attempt Contains the important attempt details for building the path
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  @Deprecated
  public static String getAttemptFilePath(AttemptDetail attempt, boolean notesFlag) {
    return getAttemptFilePath(attempt, null, notesFlag);
  }

  /**
   * Gets the PrivateDoc path from which all grade override notes or feedback (per user) is saved.
   * The path is built from the grade id passed in.
   *
   * @param gradeId
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  public static String getOverrideGradeFilePath(Id gradeId, boolean notesFlag)
  {
    return buildOverridenGradeFilePath(gradeId, notesFlag);
  }

  /**
   * Gets the PrivateDoc path from which past grade notes or feedback (per user) is saved.
   * The path is built from the grade id passed in.
   *
   * @param gradeId
   * @param historyTime the time that the historical grade was created
   * @param notesFlag Determines the private document path is for notes or feedback.
   * @return The file path to use.
   */
  public static String getGradeHistoryFilePath(Id gradeId, long historyTime, boolean notesFlag)
  {
    return buildGradeHistoryFilePath(gradeId, historyTime, notesFlag);
  }

  /**
   * Gets the PrivateDoc path from which all attempt or feedback (per user) is saved.
   * The path is built from the grade id passed in and the time supplied is used to determine
   * which history version the notes should be retrieved for.
   *
   * @param gradeId
   * @param historyTime the time that the historical grade was created
   * @param notesFlag Determines the private document path is for notes or feedback.
   */
  private static String buildGradeHistoryFilePath(Id gradeId, long historyTime,
      boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if (notesFlag)
    {
      folderPath.append(GRADE_HISTORY_NOTES);
    }
    else
    {
      folderPath.append(GRADE_HISTORY);
    }

    folderPath.append("/");
    folderPath.append(gradeId.toExternalString());
    folderPath.append("/");
    // The time is appended as a raw number. copyToHistory passes seconds, and extractHistoryTime
    // parses this segment back.
    folderPath.append(historyTime);

    return folderPath.toString();
  }

  /**
   * Gets the PrivateDoc path from which all attempt notes or feedback (per user) is saved.
   * The path is built from the attempt's id passed in.
   *
   * @param attemptId
   * @param stagedAttemptId the staged attempt id to identify the attempt location.
   * @param notesFlag Determines the private document path is for notes or feedback.
   */
  private static String buildAttemptFilePath(Id attemptId, Id stagedAttemptId, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if (notesFlag)
    {
      folderPath.append(ATTEMPT_NOTES);
    }
    else
    {
      folderPath.append(ATTEMPT);
    }

    folderPath.append("/");
    folderPath.append(attemptId.toExternalString());

    // A null or invalid staged id leaves the path one level shorter, for example
    // "/gradebook/notesAndFeedback/attempt/_5_1".
    if (Id.isValid(stagedAttemptId)) {
      folderPath.append("/");
      folderPath.append(stagedAttemptId.toExternalString());
    }

    return folderPath.toString();
  }

  /**
   * Gets the PrivateDoc path from which all group attempt notes or feedback (per user) is saved.
   * The path is built from the attempt's id passed in.
   *
   * @param groupAttemptId
   * @param stagedAttemptId the staged attempt id to identify the attempt location.
   * @param notesFlag Determines the private document path is for notes or feedback.
   */
  private static String buildGroupAttemptFilePath(Id groupAttemptId, Id stagedAttemptId,
      boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if (notesFlag)
    {
      folderPath.append(GROUPATTEMPT_NOTES);
    }
    else
    {
      folderPath.append(GROUPATTEMPT);
    }
    folderPath.append("/");
    folderPath.append(groupAttemptId.toExternalString());
    if (Id.isValid(stagedAttemptId)) {
      folderPath.append("/");
      folderPath.append(stagedAttemptId.toExternalString());
    }

    return folderPath.toString();
  }

  /**
   * Gets the PrivateDoc path from which all grade override notes or feedback (per user) is saved.
   * The path is built from the grade id passed in.
   *
   * @param gradeId
   * @param notesFlag Determines the private document path is for notes or feedback.
   */
  private static String buildOverridenGradeFilePath(Id gradeId, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if (notesFlag)
    {
      folderPath.append(GRADE_DETAIL_NOTES);
    }
    else
    {
      folderPath.append(GRADE_DETAIL);
    }
    folderPath.append("/");
    folderPath.append(gradeId.toExternalString());

    return folderPath.toString();
  }


  /**
   * Returns a list containing all the files corresponding to notes and feedback enclosed in a zip file
   * The zip file should be located in csRestoreTempPath directory hierarchy.
   * @param csRestoreTempPath
   * @return A list containing all the files corresponding to notes and feedback enclosed in a Zip file
   */
  public static List<String> getRestoreTempFolderPath(String csRestoreTempPath)
  {
    File tempFolder = new File(csRestoreTempPath + File.separator +PRIVATEDOC
        + File.separator + GRADEBOOK);
    return Arrays.asList(FileUtil.getDeepDirectoryListing(tempFolder));
  }

  /**
   * Returns directory where all notes and feedback files are going to be exported, that is privatedoc/gradebook
   * @param csExportTempPath
   * @return The folder where all privatedoc/gradebook notes and feedback files are going to be exported
   */
  public static String getExportTempFolderPath(String csExportTempPath)
  {
    return csExportTempPath + File.separator +PRIVATEDOC;
  }

  /**
   * This method examines the time that the row was changed and copies all the files
   * found in the source parameter to the private file location based on the gradeId
   * and the time that the row was created uses as the grade history time
   *
   * @param dateLogged time in miliseconds of the original grade
   * @param srcDir the source directory to copy the files from
   * @param gradeId gradeId the grade detail created serves as a factor for copying the files
   * @param notesFlag determines if it should use the notes or feedback directory
   */
  public static boolean copyToHistory(long dateLogged, String srcDir, Id gradeId, boolean notesFlag) {
    // A zero time means there is no logged date, so nothing is copied and false is returned.
    if (dateLogged == 0) {
      return false;
    }

    // Convert to seconds
    dateLogged = dateLogged / 1000;

    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    String tgtDir = GradebookPrivateDocumentStoreUtil.getGradeHistoryFilePath(gradeId,
        dateLogged, notesFlag);

    return copy(course, srcDir, tgtDir);
  }

  /**
   * Copy the group attempt file path contents to the attempt file path
   * @param groupAttemptId
   * @param attemptId
   */
  @Deprecated
  public static void copyGroupAttemptFilesToAttempt(Id groupAttemptId, Id attemptId) {
    copyGroupAttemptFilesToAttempt(groupAttemptId, null, attemptId, null);
  }

  public static void copyGroupAttemptFilesToAttempt(Id groupAttemptId, Id groupStagedAttemptId, Id attemptId, Id stagedAttemptId) {
    // When only the attempt is staged, the group's staged id is looked up for the current user. If
    // no record is found, it stays null and the unstaged group path is used.
    if (Id.isValid(stagedAttemptId) && groupStagedAttemptId == null) {
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      GroupAttemptStagedGrading groupStagedAttempt = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, userId);

      if (groupStagedAttempt != null) {
        groupStagedAttemptId = groupStagedAttempt.getId();
      }
    }

    // Feedback and notes live in separate folder trees, so both are copied. The boolean results
    // are ignored.
    copyGroupAttemptFilesToAttempt(groupAttemptId, groupStagedAttemptId, attemptId, stagedAttemptId, false);
    copyGroupAttemptFilesToAttempt(groupAttemptId, groupStagedAttemptId, attemptId, stagedAttemptId, true);
  }

  /**
   * Copies all the files found in the group attempt location to the
   * location of the given attempt.
   *
   * @param groupAttemptId the source id of which group files to move from
   * @param groupStagedAttemptId to identify the grade if it's for an instructor viewing a group attempt
   * @param attemptId the id of the user (who is part of the group) to where the files are moved to
   * @param stagedAttemptId to identify the grade if it's for an instructor viewing a group attempt
   * @param notesFlag determines if it should use the notes or feedback directory
   */
  private static boolean copyGroupAttemptFilesToAttempt(Id groupAttemptId,
                                                        Id groupStagedAttemptId,
                                                        Id attemptId,
                                                        Id stagedAttemptId,
                                                        boolean notesFlag) {

    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    String srcDir = GradebookPrivateDocumentStoreUtil.getGroupAttemptFilePath(groupAttemptId, groupStagedAttemptId, notesFlag);

    String tgtDir = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(attemptId, stagedAttemptId, notesFlag);

    return copy(course, srcDir, tgtDir);
  }

  private static boolean copy(Course course, String srcDir, String tgtDir) {
    try {
      PrivateDocumentManager docMan = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

      // A missing source folder is not an error. The method returns true without creating the
      // target folder.
      ResourceFolder srcFolder = getPrivateFolder(course, srcDir, false);
      if (srcFolder != null)
      {
        List<String> contents = srcFolder.getDirectoryListing();
        if (contents != null && !contents.isEmpty())
        {
          // The target folder is created only when there is something to copy, so empty sources
          // leave no empty folders behind.
          ResourceFolder tgtFolder = GradebookPrivateDocumentStoreUtil.getPrivateFolder(course, tgtDir, true);
          String tgtFolderPath = tgtFolder.getLocation();

          for (String fullEntry : contents)
          {
            // Files that already exist in the target are overwritten.
            docMan.copyResources(fullEntry, tgtFolderPath, IDocumentManager.DuplicateFileHandling.Replace);
          }
        }
      }
      return true;
    } catch (PersistenceException e) {
      // Only PersistenceException is turned into false. getPrivateFolder wraps other failures as
      // RuntimeException, and those still propagate.
      LogServiceFactory.getInstance().logError("Error copying embedded files to history", e);
      return false;
    }
  }

  /**
   * Extract the time for a grade history file path
   * @param subPath the relevant sub-path
   * @return the extracted time, otherwise if not found null
   */
  public static Long extractHistoryTime(String subPath)
  {
    // The sub-path must begin with the time segment, for example "1712345678/file.doc" gives
    // 1712345678. With no "/", or a segment that is not a number, the result is null. A null
    // subPath throws.
    int firstSlash = subPath.indexOf("/");

    if (firstSlash == -1) {
      return null;
    }

    String historyTime = subPath.substring(0, firstSlash);
    try {
      return Long.parseLong(historyTime);
    }
    catch (NumberFormatException e){
      return null;
    }
  }

  private static PrivateDocumentManager getPrivateDocManager()
  {
    PrivateDocumentManager privateDocumentManager = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    return privateDocumentManager;
  }

  /**
   * Create a ResourceFolder from a file path
   * @param course the relevant course
   * @param child the relative file path
   * @return the file path of the created folder
   */
  public static String createPrivateFolder(Course course, String child)
  {
    try
    {
      ResourceFolder folder = getPrivateFolder(course, child, true);
      return folder.getLocation();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get a ResourceFolder from a file path
   * @param course the relevant course
   * @param child the relative file path
   * @param createIfMissing create the ResourceFolder even if it does not exist
   * @return the ResourceFolder, or null if it does not exist and is not to be created
   */
  private static ResourceFolder getPrivateFolder(Course course, String child,
                                                 boolean createIfMissing)
  {
    try
    {
      if (createIfMissing)
      {
        return getPrivateDocManager().createFolder(course, child);
      }
      else
      {
        // Only a missing folder turns into a null return. Any other load or create failure is
        // rethrown unchecked by the outer catch.
        try
        {
          return getPrivateDocManager().loadFolder(course, child);
        }
        catch (KeyNotFoundException e)
        {
          // folder does not exist
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    return null;
  }

  public static String getDefaultGradingCommentsTitle()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance()
            .getBundle("content_exchange");
    return bundle.getString("gradebookimmodule.persist.csresult.default.grading.comments.title");
  }

  public static class StagingMatcherResult {

    private boolean _hasStagingId;
    private String _attemptIdStr;
    private String _stagingIdStr;

    public boolean hasStagingId() {
      return _hasStagingId;
    }

    public void setHasStagingId(boolean hasStagingId) {
      this._hasStagingId = hasStagingId;
    }

    public String getAttemptIdStr() {
      return _attemptIdStr;
    }

    public void setAttemptIdStr(String attemptIdStr) {
      this._attemptIdStr = attemptIdStr;
    }

    public String getStagingIdStr() {
      return _stagingIdStr;
    }

    public void setStagingIdStr(String stagingIdStr) {
      this._stagingIdStr = stagingIdStr;
    }
  }

  /**
   * The attempt and staging ids are set only when a match is found. Otherwise both stay null and
   * hasStagingId is false. find() matches anywhere in the path, so a full course path also works.
   */
  public static GradebookPrivateDocumentStoreUtil.StagingMatcherResult matchForStagingId(String filePath) {
    StagingMatcherResult result = new StagingMatcherResult();
    Matcher m = STAGED_ATTEMPT_ID_MATCHER.matcher(filePath);
    result.setHasStagingId(m.find());
    if (result.hasStagingId()) {
      result.setAttemptIdStr(m.group(2));
      result.setStagingIdStr(m.group(3));
    }
    return result;
  }

}
