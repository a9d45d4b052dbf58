package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>FileSystemService</code> is used to retrieve locations that are valid locations for placement of data
 * We have two types of data, file and web locations. File locations are fully qualifiedlocations for reading and writing
 * files in the container. Web locations are locations that are accessible to a web server.  Their are quite likely to be
 * the same thing, but we can't assume that they will always be the same.
 *
 * <p>Content locations are broken up by type and by owner.  x:/blackboard/shared/content is reserved for shared 
 * content for use within the system.  So while the layout may be content/courses/<product id>, 
 * content/courses/<product id>/<course id>, we should encapsulate that behaviour in FileSystemService so that 
 * API consumers does not need to know about this location.  In a multi-VI system, each virtual installation
 * will have its own seperate space.  We will use the unique bb installation id for this.
 * Note: please use legacy APIs with extreme caution!****</p>
 */

@PublicAPI
public interface FileSystemService extends CorePlatformService, SingletonService
{
  /* File */
  @Deprecated
  public File getCourseDirectory(String courseId) throws FileSystemException;
  /**
   * The Course overload resolves the same location as the courseId form; both throw
   * FileSystemException when the directory cannot be resolved.
   */
  @Deprecated
  public File getCourseDirectory(Course c) throws FileSystemException;
  
  /**
   * Web variants return a path string for the web server, which need not match the file path
   * returned by the File variants.
   */
  @Deprecated
  public String getWebCourseDirectory(String courseId) throws FileSystemException;
  @Deprecated
  public String getWebCourseDirectory(Course c) throws FileSystemException;
  
  /**
   * Parent of the per-course directories returned by getCourseDirectory.
   */
  @Deprecated
  public File getRootCourseDirectory() throws FileSystemException;
  
  /* Web */
  @Deprecated
  public String getWebContentDirectory(String courseId, Id contentId) throws FileSystemException;
  /**
   * Content directories are keyed by course and content id; the String id overload takes the id in
   * text form.
   */
  @Deprecated
  public String getWebContentDirectory(Course c, Id contentId) throws FileSystemException;
  @Deprecated
  public String getWebContentDirectory(String courseId, String id) throws FileSystemException;
  

  /* file */
  @Deprecated
  public File getContentDirectory(String courseId, Id contentId) throws FileSystemException;
  /**
   * File counterpart of getWebContentDirectory for the same course and content id.
   */
  @Deprecated
  public File getContentDirectory(Course c, Id contentId) throws FileSystemException;


  /* WEB */
  @Deprecated
  public String getWebAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;
  /**
   * The attempt id may be given as an Id or as a String; fileType selects which attempt file area
   * is returned.
   */
  @Deprecated
  public String getWebAttemptDirectory(String courseId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException;
  @Deprecated
  public String getWebAttemptDirectory(Course c, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;

  
  /* File */
  @Deprecated
  public File getAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;
  /**
   * File counterpart of getWebAttemptDirectory.
   */
  @Deprecated
  public File getAttemptDirectory(Course c, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException;


  /* File */
  @Deprecated
  public File getBrandingDirectory(Id brandingId) throws FileSystemException;

  /* Web */ 
  @Deprecated
  public String getWebBrandingDirectory(Id brandingId) throws FileSystemException;


  /* File */
  @Deprecated
  public File getModuleDirectory(Id moduleId) throws FileSystemException;
  
  /* Web */  
  @Deprecated
  public String getWebModuleDirectory(Id moduleId) throws FileSystemException;
  

  /* File */
  @Deprecated
  public File getProductDirectory(Integer productId) throws FileSystemException;

  /* web */
  @Deprecated
  public String getWebProductDirectory(Integer productId) throws FileSystemException;


  /* File */
  @Deprecated
  public File getSponsorsDirectory(Id productId) throws FileSystemException;

  /* web */
  @Deprecated
  public String getWebSponsorsDirectory(Id productId) throws FileSystemException;



  /* file */
  public File getVIDataDirectory() throws FileSystemException;
  /**
   * Resolves the data directory for the given installation rather than the one in the current
   * context.
   */
  public File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException;

  /* file */
  public File getVISystemDataDirectory() throws FileSystemException;
  /* web */
  public String getWebVISystemDataDirectory() throws FileSystemException;


  /* file */
  @Deprecated
  public File getSessionDirectoryRoot() throws FileSystemException;

  /* web */
  @Deprecated
  public String getWebSessionDirectoryRoot() throws FileSystemException;

  /* file */
  public File getWebServiceSessionDirectoryRoot() throws FileSystemException;

  /* file */
  public File getWebServiceDirectoryRoot() throws FileSystemException;


  /* file */
  @Deprecated
  public File getTempDirectory() throws FileSystemException;

  /* file */
  public File getUniqueSharedTempDirectory() throws FileSystemException;

  /* file */
  public File getUniqueLocalTempDirectory() throws FileSystemException;

  /* file */
  public File getLocalTempDirectory() throws FileSystemException;

  /**
   * A null plug-in selects the core temp area; otherwise each plug-in gets its own subdirectory.
   */
  public File getLocalTempDirectory(PlugIn plugIn) throws FileSystemException;


  /* file */
  public File getLogsDirectory() throws FileSystemException; 

  /* file */
  public File getRecycleDirectory() throws FileSystemException; 

  /* file */
  @Deprecated
  public File getRecycleDirectory(Course course) throws FileSystemException;

  /* file */
  public File getRecycleDirectory(File file) throws FileSystemException, IOException;
  
  /* file */
  @Deprecated
  public File getMessagingDirectory(String s) throws FileSystemException;

  /* file */
  @Deprecated
  public File getMessagingDirectory(Course c) throws FileSystemException;
  
  /* file */
  @Deprecated
  public File getMessagingDirectory(Id ownerId) throws FileSystemException;

  /* web */
  @Deprecated
  public String getWebMessagingDirectory(String courseId) throws FileSystemException;

  /* web */
  @Deprecated
  public String getWebMessagingDirectory(Course c) throws FileSystemException;
  
  /* web */
  @Deprecated
  public String getWebMessagingDirectory(Id ownerId) throws FileSystemException;

  /**
   * @param request
   * @return upload
   * @throws IOException
   */
  @Deprecated
  public MultipartRequest processUpload(HttpServletRequest request) throws IOException;

  /**
   * This method is for use by Collab ONLY. Please avoid.
   * @return File
   * @throws IOException
   */
  @Deprecated
  public File getCollabDocDirectory() throws IOException;

  /*  Collaboration **/
  @Deprecated
  public String getWebDbDirectory(String courseId, Id id) throws FileSystemException;
  /**
   * The Course overload and the String id overload resolve the same location as the courseId and
   * Id form.
   */
  @Deprecated
  public String getWebDbDirectory(Course c, Id id) throws FileSystemException;
  /**
   * Takes the id in text form instead of an Id.
   */
  @Deprecated
  public String getWebDbDirectory(String courseId, String id) throws FileSystemException;
  /**
   * File counterparts of getWebDbDirectory.
   */
  @Deprecated
  public File getDbDirectory(String courseId, Id id) throws FileSystemException;
  /**
   * Course overload of getDbDirectory.
   */
  @Deprecated
  public File getDbDirectory(Course c, Id id) throws FileSystemException;

  /**
   * Process the embedded files secondary, non-course, files if any. The source
   * contains an id which can be used as a directory. This must be called after
   * the body has been saved to the database but before the body is returned.
   *
   * @param source
   * @param body
   */
  public FormattedText processEmbeddedFiles(Location source, FormattedText body) throws FileSystemException;

  /**
   * Moves the source files secondary, non-course, files to the target. The source
   * contains an id which can be used as a directory. This must be called after
   * the source is deleted from the database.
   *
   * @param source
   * @param target
   */
  public void processEmbeddedFiles(Location source, Location target) throws FileSystemException;
  
  /**
   * Returns the directory for documentation. For example, this is where
   * javadocs are normally stored.
   */
  public File getDocsDirectory() throws FileSystemException;

  /**
   * Get the file mappings manager for a specific type. This may return null if there is no
   * file mapper for the type provided.
   * @param dataType
   * @return file manager or null
   */
  public <T extends FileManager> T getFileManager(DataType dataType);

}
