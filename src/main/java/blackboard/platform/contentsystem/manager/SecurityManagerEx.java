package blackboard.platform.contentsystem.manager;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends the public SecurityManager with operations tied to the servlet request, the Xythos
 * context, WebDAV, ownership and directory quotas.
 */
public interface SecurityManagerEx extends SecurityManager
{
  /**
   * Key of the calculated resource-targeted GUID.
   */
  public final static String RESOURCE_GUID = "resource-calcd-guid";

  /**
   * Rebuilds the Xythos operation context.
   */
  public void rebuildXythosContext();

  /**
   * Rebuilds the Xythos operation context for the specified user.
   */
  public void rebuildXythosContext(User user);

  /**
   * Dispatches a WebDAV OPTIONS request.
   */
  public void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
    throws IOException;

  /**
   * Finds the requested resource and returns its calculated GUID. <br>
   * Use <code>true</code> for writeable, false for readable.
   */
  public String findResourceGuid(String resourceId, boolean bWriteable)
    throws PersistenceException;

  /**
   * Checks whether content file is editable
   */
  public boolean isContentFileEditable(HttpServletRequest request, Content content, ContentFile contentFile) throws Exception;

  /**
   * Checks whether the document-related path exists and whether the logged-in user has readable permissions
   */
  public void assertDocumentIsAccessible(String documentPath)
    throws FileSystemException;

  /**
   * Checks whether a document-related path exists and whether the logged-in user has edit (writeable) permissions
   */
  public void assertDocumentIsEditable(String documentPath)
    throws FileSystemException;

  /**
   * Like the other document assertions, this signals failure by throwing FileSystemException
   * rather than returning a value, so callers must handle the exception.
   */
  public void assertDocumentCanWriteImportData(String documentPath)
    throws FileSystemException;

  /**
   * Changes the owner of the specified item, optionally all children, to the specified user.
   */
  public void changeOwnership(String resourceId, Id userId, boolean bRecurse)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Sets the directory quota for a course.
   * 
   * @param course
   * @param totalBytes
   * @param recurse
   * @throws Exception
   */
  public void setDirectoryQuota(Course course, long totalBytes, boolean recurse)
    throws Exception;

  /**
   * Sets the directory quota for a course.
   * 
   * @param course
   * @param totalBytes
   * @throws Exception
   */
  public void setDirectoryQuota(Course course, long totalBytes)
    throws Exception;

  /**
   * Gets the directory quota for the course.
   * 
   * @param course
   */
  public long getDirectoryQuota(Course course);

  /**
   * Gets the directory quota for the course.
   * 
   * @param id
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public long getDirectoryQuota(String id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns quota allotted for a destination course copy.
   * 
   * @param originCourse
   * @param destCourse
   * @return long
   */
  public long getQuotaForCourseCopy(Course originCourse, Course destCourse);

  /**
   * Returns course files quota
   */
  public String getCourseFilesMaxSize();

  /**
   * Returns organization files quota
   */
  public String getOrgFilesMaxSize();

  /**
   * To remove any invalid characters in a file/entry name like newline, hard return etc.
   * 
   * @param sEntryName
   */
  public String removeInvalidEntryNameCharacters(String sEntryName);
  
  /**
   * Asserts if the given course's content system exists in the content server
   * @param courseId
   * @return true if it exists
   * @throws Exception
   */
  public boolean assertCourseCSHomeExists(String courseId) throws Exception;
  
  /**
   * Asserts if the given soft deleted course's content system exists in the content server
   * @param courseId
   * @return true if it exists
   * @throws Exception
   */
  public boolean assertDeletedCourseCSHomeExists(String courseId) throws Exception;
}
