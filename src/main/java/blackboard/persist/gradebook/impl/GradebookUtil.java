package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.EntityContentFile;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.impl.GroupAttemptFileDAO;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class GradebookUtil
{
  /**
   * Perform the transaction.
   */
  static final void performTransaction(DatabaseTransaction transaction,
      BbDatabase database, Connection connection) throws PersistenceException,
      ValidationException
  {
    ConnectionManager connectionManager = null;
    try
    {
      if (connection == null)
      {
        connectionManager = database.getConnectionManager();
        connection = connectionManager.getConnection();
      }

      // A caller-supplied connection with auto-commit off is assumed to be inside the caller's
      // transaction, so the work runs directly on it. Any other case goes through the connection
      // manager's transaction handling.
      if (connectionManager == null && !connection.getAutoCommit())
      {
        transaction.run(connection);
      }
      else
      {
        database.getConnectionManager().performTransaction(transaction,
            connection);
      }
    }
    catch (RuntimeException e)
    {
      // Runtime, validation and persistence exceptions are rethrown unchanged; only other checked
      // exceptions are wrapped.
      throw e;
    }
    catch (ValidationException e)
    {
      throw e;
    }
    catch (PersistenceException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
    finally
    {
      // Only a connection obtained here is released; one passed in by the caller stays open and
      // owned by the caller.
      if (connectionManager != null)
      {
        connectionManager.releaseConnection(connection);
        connection = null;
      }
    }
  }
  
  /**
   * Gets the base directory for the files of the given attempt and file type
   * @return directory
   * @throws FileSystemException
   */
  private static File getBaseAttemptFileDir(String strCourseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance()
      .getFileManager(GradableItem.DATA_TYPE);
    return gMgr.getAttemptDirectory(strCourseId, attemptId, fileType);
  }
  
  /**
   * Gets a list of entity content file objects for the attempt files associated with the input attempt 
   * @param crs Course of origin
   * @param attemptId Id of the attempt the files belong to
   * @return List of entity content file objects
   * @throws PersistenceException if problem finding the attempt file directory
   */
  public static List<AbstractContentFile> getAttemptFiles(Course crs, Id attemptId) throws PersistenceException
  {  
    List<AbstractContentFile> acfList = new ArrayList<AbstractContentFile>();
    
    List<AttemptFile> afList = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
    for(AttemptFile af: afList)
    {
      acfList.add(findEntityContentFile(crs, attemptId, af.getName(), af.getFileType()));
    }
    
    return acfList;
  }
  
  /**
   * Looks for the file on local disk first, trying its encoded name. If it is not there, the file
   * is loaded from the content system through its course-relative link.
   */
  private static EntityContentFile findEntityContentFile(Course crs, Id attemptId, String name,
      AttemptFile.FileType fileType) throws PersistenceException
  {
    File baseFile = null;
    try
    {
      baseFile = getBaseAttemptFileDir(crs.getCourseId(), attemptId, fileType);  
    }
    catch (FileSystemException fse)
    {
      throw new PersistenceException("attempt file directory could not be retrievied", fse);
    }
    
    File sourceFile = new File(baseFile, name);
    sourceFile = FileUtil.findEncodedFileName(sourceFile);
    
    EntityContentFile ecf = new EntityContentFile();
    // The entry is keyed by the attempt id, not by a per-file id, so all files of one attempt
    // share it.
    ecf.setId(attemptId);
    
    if (FileUtil.exists(sourceFile))
    {
      ecf.setName(sourceFile.getAbsolutePath());
      ecf.setStorageType(AbstractContentFile.StorageType.LOCAL);
    }
    else
    {
      // The unencoded name is rebuilt here because the content system link is derived from the
      // plain file name.
      sourceFile = new File(baseFile, name);
      String link = LocationUtil.getRelativeLink(crs.getCourseId(), sourceFile);
      ResourceFile rf = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .loadFile(crs, link);
      ecf.setName(rf.getPermanentId());
      ecf.setStorageType(AbstractContentFile.StorageType.CS);
    }
    return ecf;
  }
  
  /**
   * Gets a list of entity content file objects for the group attempt files associated with the input group attempt
   * @param crs Course of origin
   * @param groupAttemptId Id of the group attempt the files belong to
   * @return List of entity content file objects
   * @throws PersistenceException if problem finding the group attempt file directory
   */
  public static List<AbstractContentFile> getGroupAttemptFiles(Course crs, Id groupAttemptId) 
    throws PersistenceException
  {
    List<AbstractContentFile> acfList = new ArrayList<AbstractContentFile>();
    List<GroupAttemptFile> gafList = GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttemptId);
    for(GroupAttemptFile gaf: gafList)
    {
      // Group file types with no matching case fall back to the DEFAULT attempt file type.
      AttemptFile.FileType fileType = AttemptFile.FileType.DEFAULT;
      switch(gaf.getFileType())
      {
        case STUDENT:
          fileType = AttemptFile.FileType.STUDENT;
          break;
        case INSTRUCTOR_COMMENTS:
          fileType = AttemptFile.FileType.INSTRUCTOR_COMMENTS;
          break;
        case INSTRUCTOR_NOTES:
          fileType = AttemptFile.FileType.INSTRUCTOR_NOTES;
          break;
        default:
          break;
      }
      
      // Group files share the attempt directory layout, keyed by the group attempt id.
      acfList.add(findEntityContentFile(crs, groupAttemptId, gaf.getName(), fileType));
    }
    
    return acfList;
  }
  
  /**
   * Checks if the input attempt needs grading and already has a grade, feedback or instructor notes entered.
   */
  public static boolean attemptIsDraft(AttemptDetail attempt)
  {
    // A null status never counts as a draft.
    AttemptStatus attemptStatus = attempt.getStatus();
    boolean isNeedsGrading = null != attemptStatus
      && attemptStatus.equals(AttemptStatus.NEEDS_GRADING);
    
    // The grade uses notEmpty, while feedback and notes use isEmptyEx, so the grade and the text
    // fields may be tested for emptiness by different rules.
    return isNeedsGrading && 
      (StringUtil.notEmpty(attempt.getGrade())
        || !StringUtil.isEmptyEx(attempt.getFeedBackToUser())
        || !StringUtil.isEmptyEx(attempt.getInstructorNotes()));
  }
}
