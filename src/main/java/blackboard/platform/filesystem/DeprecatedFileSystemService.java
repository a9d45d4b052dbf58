/*
 * Answers the old directory getters by finding, through getFileManager, the file manager
 * registered for a data type and delegating to it, most often the course manager. The private
 * helpers fetch the manager anew on each call, so a getter works only while a manager is
 * registered for its type. Some overloads that take a course id string build web paths themselves,
 * from the course web root plus a fixed subdirectory, while their sibling overloads ask a
 * specialised manager. Product and sponsor directories are built directly under
 * getVIDataDirectory.
 */
package blackboard.platform.filesystem;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.filesystem.manager.CollaborationFileManager;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.filesystem.manager.ModuleFileManager;
import blackboard.platform.filesystem.manager.SessionFileManager;

import java.io.File;
import java.io.IOException;

/**
 * The deprecated directory getters of {@link FileSystemService}, answered by the file managers of
 * the data types (courses, content, attempts, branding, modules, discussion boards, sessions).
 * Products and sponsors have no manager: their directories are <code>products/&lt;id&gt;</code> and
 * <code>sponsors/&lt;id&gt;</code> in the data directory of the virtual installation.
 */
@SuppressWarnings( "deprecation" )
public abstract class DeprecatedFileSystemService implements FileSystemService
{
  /**
   * Subdirectory names under the data directory of the virtual installation; they are also the
   * first segment of the matching web paths.
   */
  private static final String PRODUCTS = "products";
  private static final String SPONSORS = "sponsors";

  // Data types of other modules, by name (a DataType is equal to another of the same name)
  private static final DataType GRADABLE_ITEM = new DataType( "blackboard.platform.gradebook2.GradableItem" );
  /**
   * These keys find a manager only if one was registered under the same type name.
   */
  private static final DataType MESSAGE = new DataType( "blackboard.data.discussionboard.Message" );
  private static final DataType BRANDING = new DataType( "blackboard.platform.branding.common.Branding" );
  private static final DataType MODULE = new DataType( "blackboard.portal.data.Module" );
  private static final DataType SESSION = new DataType( "blackboard.platform.session.impl.BbSessionImpl" );

  /**
   * The manager type is inferred from the caller, so a manager of an unexpected class shows up as
   * a ClassCastException where the result is used.
   */
  private <T extends FileManager> T manager( DataType type )
  {
    return getFileManager( type );
  }

  private CourseFileManager courses()
  {
    return manager( Course.DATA_TYPE );
  }

  private CourseContentFileManager contents()
  {
    return manager( Content.DATA_TYPE );
  }

  private GradebookFileManager attempts()
  {
    return manager( GRADABLE_ITEM );
  }

  private DiscussionBoardFileManager boards()
  {
    return manager( MESSAGE );
  }

  public File getCourseDirectory( String courseId ) throws FileSystemException
  {
    return courses().getRootDirectory( courseId );
  }

  public File getCourseDirectory( Course c ) throws FileSystemException
  {
    return courses().getRootDirectory( c );
  }

  public String getWebCourseDirectory( String courseId ) throws FileSystemException
  {
    return courses().getWebRootDirectory( courseId );
  }

  public String getWebCourseDirectory( Course c ) throws FileSystemException
  {
    return courses().getWebRootDirectory( c );
  }

  public File getRootCourseDirectory() throws FileSystemException
  {
    return courses().getRootDirectory();
  }

  public String getWebContentDirectory( String courseId, Id contentId ) throws FileSystemException
  {
    return contents().getWebRootDirectory( courseId, contentId );
  }

  public String getWebContentDirectory( Course c, Id contentId ) throws FileSystemException
  {
    return contents().getWebRootDirectory( c, contentId );
  }

  /**
   * Appends directly to the course web root with no separator, so the result is well formed only
   * when that root ends in '/'. For a root r and id 42 it gives r + "content/42/".
   */
  public String getWebContentDirectory( String courseId, String id ) throws FileSystemException
  {
    return courses().getWebRootDirectory( courseId ) + "content/" + id + '/';
  }

  public File getContentDirectory( String courseId, Id contentId ) throws FileSystemException
  {
    return contents().getRootDirectory( courseId, contentId );
  }

  public File getContentDirectory( Course c, Id contentId ) throws FileSystemException
  {
    return contents().getRootDirectory( c, contentId );
  }

  public String getWebAttemptDirectory( String courseId, Id attemptId, AttemptFile.FileType fileType )
      throws FileSystemException
  {
    // Converts the Id to its external string so that one string method of the manager serves every
    // web overload.
    return attempts().getWebAttemptDirectory( courseId, attemptId.toExternalString(), fileType );
  }

  public String getWebAttemptDirectory( String courseId, String attemptId, AttemptFile.FileType fileType )
      throws FileSystemException
  {
    return attempts().getWebAttemptDirectory( courseId, attemptId, fileType );
  }

  public String getWebAttemptDirectory( Course c, Id attemptId, AttemptFile.FileType fileType )
      throws FileSystemException
  {
    // Passes the course's course id string, not its Id, to match the string method of the manager.
    return attempts().getWebAttemptDirectory( c.getCourseId(), attemptId.toExternalString(), fileType );
  }

  public File getAttemptDirectory( String courseId, Id attemptId, AttemptFile.FileType fileType )
      throws FileSystemException
  {
    return attempts().getAttemptDirectory( courseId, attemptId, fileType );
  }

  public File getAttemptDirectory( Course c, Id attemptId, AttemptFile.FileType fileType ) throws FileSystemException
  {
    return attempts().getAttemptDirectory( c, attemptId, fileType );
  }

  public File getBrandingDirectory( Id brandingId ) throws FileSystemException
  {
    return this.<BrandingFileManager> manager( BRANDING ).getRootDirectory( brandingId );
  }

  public String getWebBrandingDirectory( Id brandingId ) throws FileSystemException
  {
    return this.<BrandingFileManager> manager( BRANDING ).getWebRootDirectory( brandingId );
  }

  public File getModuleDirectory( Id moduleId ) throws FileSystemException
  {
    return this.<ModuleFileManager> manager( MODULE ).getRootDirectory( moduleId );
  }

  public String getWebModuleDirectory( Id moduleId ) throws FileSystemException
  {
    return this.<ModuleFileManager> manager( MODULE ).getWebRootDirectory( moduleId );
  }

  /**
   * For productId 7 this gives <data dir>/products/7.
   */
  public File getProductDirectory( Integer productId ) throws FileSystemException
  {
    return new File( new File( getVIDataDirectory(), PRODUCTS ), String.valueOf( productId ) );
  }

  public String getWebProductDirectory( Integer productId ) throws FileSystemException
  {
    // char + String concatenates as text, so id 7 gives "/products/7/".
    return '/' + PRODUCTS + '/' + productId + '/';
  }

  public File getSponsorsDirectory( Id productId ) throws FileSystemException
  {
    // The directory is named by the Id's external string, the same string the web form below uses,
    // so both point at one sponsor.
    return new File( new File( getVIDataDirectory(), SPONSORS ), productId.toExternalString() );
  }

  public String getWebSponsorsDirectory( Id productId ) throws FileSystemException
  {
    return '/' + SPONSORS + '/' + productId.toExternalString() + '/';
  }

  public File getSessionDirectoryRoot() throws FileSystemException
  {
    return this.<SessionFileManager> manager( SESSION ).getRootDirectory();
  }

  public String getWebSessionDirectoryRoot() throws FileSystemException
  {
    return this.<SessionFileManager> manager( SESSION ).getWebRootDirectory();
  }

  public File getRecycleDirectory( Course course ) throws FileSystemException
  {
    // Passes the course's Id, whereas the String and Course messaging overloads below pass the
    // course id string.
    return courses().getRecycleDirectory( course.getId() );
  }

  public File getMessagingDirectory( String courseId ) throws FileSystemException
  {
    return courses().getMessagingDirectory( courseId );
  }

  public File getMessagingDirectory( Course c ) throws FileSystemException
  {
    return courses().getMessagingDirectory( c.getCourseId() );
  }

  public File getMessagingDirectory( Id ownerId ) throws FileSystemException
  {
    return courses().getMessagingDirectory( ownerId );
  }

  public String getWebMessagingDirectory( String courseId ) throws FileSystemException
  {
    // Builds the path from the course web root instead of asking the course manager, unlike the Id
    // overload below; for root r it gives r + "messaging/".
    return courses().getWebRootDirectory( courseId ) + "messaging/";
  }

  public String getWebMessagingDirectory( Course c ) throws FileSystemException
  {
    // Delegates to the string overload with the course's course id.
    return getWebMessagingDirectory( c.getCourseId() );
  }

  public String getWebMessagingDirectory( Id ownerId ) throws FileSystemException
  {
    return courses().getWebMessagingDirectory( ownerId );
  }

  public File getCollabDocDirectory() throws IOException
  {
    // Creates a new collaboration manager on each call instead of looking one up by data type, so
    // this getter does not depend on the registered managers.
    return new CollaborationFileManager().getCollabDocDirectory();
  }

  public String getWebDbDirectory( String courseId, Id id ) throws FileSystemException
  {
    // Reuses the string overload with the Id's external string, so the path comes from the course
    // web root, while the Course overload asks the discussion board manager.
    return getWebDbDirectory( courseId, id.toExternalString() );
  }

  public String getWebDbDirectory( Course c, Id id ) throws FileSystemException
  {
    return boards().getWebRootDirectory( c.getId(), id );
  }

  public String getWebDbDirectory( String courseId, String id ) throws FileSystemException
  {
    // For a course web root r and id x this gives r + DB_DIR + "/x/"; it relies on r ending in
    // '/'.
    return courses().getWebRootDirectory( courseId ) + DiscussionBoardFileManager.DB_DIR + '/' + id + '/';
  }

  public File getDbDirectory( String courseId, Id id ) throws FileSystemException
  {
    // Nests DB_DIR and the id's external string under the course root directory, the file-system
    // counterpart of the string web path.
    return new File( new File( courses().getRootDirectory( courseId ), DiscussionBoardFileManager.DB_DIR ), id.toExternalString() );
  }

  public File getDbDirectory( Course c, Id id ) throws FileSystemException
  {
    // Asks the discussion board manager, keyed by the course's Id.
    return boards().getRootDirectory( c.getId(), id );
  }
}
