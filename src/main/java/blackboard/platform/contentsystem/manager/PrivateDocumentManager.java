package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.session.BbSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Document operations scoped to private course resources, using the duplicate handling rules of
 * IDocumentManager.
 */
public interface PrivateDocumentManager
    extends IDocumentManager, IDocumentManagerEx
{
  /**
   * Creates a folder at the path relative to the given course.
   */
  ResourceFolder createFolder(Course course, String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a folder at the path relative to the given course; throws KeyNotFoundException when it
   * is absent.
   */
  ResourceFolder loadFolder(Course course, String path) throws KeyNotFoundException, PersistenceException;

  /**
   * protectedPath is resolved relative to the course, as in loadFolder.
   */
  Resource loadResource(Course course, String protectedPath) throws KeyNotFoundException,  PersistenceException;

  /**
   * Return a list of resources based on a comparison with the given path. Only resources
   * based at the path (children) will be returned.
   *
   * @param path path to comparison.
   * @param depth search whether store at current/children/bbml/custom path
   * @return a list of resources. Only resources based at the path (children) will be returned.
   * @throws FileSystemException
   */
  List<Resource> getDocumentListing(String path, DocumentManagerEx.SearchDepth depth) throws FileSystemException;

  /*
   * Write the specified a resource to a local file in the temp dir and return the file.
   *
   * @param path
   * @return
   */
  File writeToLocalTempDir(String path,String fileName) throws FileSystemException;

  /*
   * Write the specified resource to a local OutputStream.
   *
   * @param path
   * @param os
   */
  void writeToOutputStream(String path, OutputStream os) throws KeyNotFoundException, FileSystemException;

  /**
   * Remove only the resource if it exists on the migration server. We must make sure that copied resources
   * refer to files and folders that are no longer needed when the resource object is removed.
   *
   * @param course course to which this content belongs
   * @param path resource url
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void removeResource(Course course, String path) throws KeyNotFoundException,  PersistenceException;
  /**
   * Removes the resource at the path without a course for context.
   */
  void remove(String path) throws KeyNotFoundException,  PersistenceException;

  /*
   * Remove the content collections corresponding to top folders.
   *
   * @param course
   * @param csDir
   * @throws PersistenceException
   */
  void purgeCourseResources(Course course, File csDir)
    throws PersistenceException;

  /**
   * Returns the created file in a collection for the given path pointing to file inside the content system. If the file
   * exists in content collection this will cause a new version to be created. Does NOT remove the original file.
   *
   * @param course the course
   * @param relPath the relative path
   * @param inStream the source input stream
   * @param duplicateFileHandling what to do if the file exists already
   * @param modifiedBy the id of the user creating the file
   * @return a ResourceFile
   * @throws KeyNotFoundException for missing key
   */
  ResourceFile createFile(Course course, String relPath, InputStream inStream, DuplicateFileHandling duplicateFileHandling, Id modifiedBy)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the created file in a collection for the given path pointing to file inside the content system. If the file
   * exists in content collection this will cause a new version to be created. Does NOT remove the original file.
   *
   * @param course the course
   * @param folder the folder relative path of the course
   * @param fileName if null, ignore
   * @param inStream the source input stream
   * @return a ResourceFile
   * @throws KeyNotFoundException for missing key
   */
  ResourceFile createFile(Course course, String folder, String fileName, InputStream inStream, DuplicateFileHandling duplicateFileHandling, Id modifiedBy)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Creates the file from a temporary reference, with the same arguments as the createFile
   * overload that takes a folder and file name.
   */
  ResourceFile createFileFromTempReference(Course course, String folder, String fileName, InputStream inStream, DuplicateFileHandling duplicateFileHandling, Id modifiedBy)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the copied file in a collection for the given path pointing to file inside the content system. If the file
   * exists in content collection this will cause a new version to be created. Does NOT remove the original file.
   *
   * @param course the course
   * @param folder the folder relative path of the course
   * @param fileName if null, ignore
   * @param resourceFile the source file
   * @return a ResourceFile
   * @throws KeyNotFoundException for missing key
   */
  ResourceFile copyFile(Course course, String folder, String fileName, ResourceFile resourceFile, DuplicateFileHandling duplicateFileHandling, Id modifiedBy)
    throws KeyNotFoundException, PersistenceException;

  /**
   * create the file in the content system, support all the file types, e.g. pdf, gif
   *
   * @param folderPath
   * @param inputStream source file input stream
   * @param duplicateFileHandling
   * @return the new resource file
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile createFile(String folderPath, InputStream inputStream, DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException, PersistenceException;

  /**
   * Return a resource file by path. The resource must exist and path must point to location in the content system
   * relative to the root of the course folder.
   *
   * @param path document to find this path must point to a location within the current courseFile directory
   * @return a Resource file based at the course/content/xxx
   * @throws KeyNotFoundException when the key is not found
   * @throws PersistenceException when the resource cannot be loaded due to a persistence issue
   */
  ResourceFile loadFile(Course course, String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Return true if it exists otherwise false.
   *
   * @param course
   * @param path
   * @return true if it exists otherwise false
   * @throws PersistenceException when the resource cannot be accessed due to a persistence issue
   */
  boolean resourceExists(Course course, String path) throws PersistenceException;

  /**
   * Return true if it exists otherwise false.
   *
   * @param path
   * @return true if it exists otherwise false
   * @throws PersistenceException when the resource cannot be accessed due to a persistence issue
   */
  public boolean resourceExists(String path) throws PersistenceException;

  /**
   * Copies the resources from the source folder to that of the target, with a map which will map handle of resource to the path of the new copy
   *
   * @param sourceCourse the course to copy from
   * @param targetCourse the course to copy to
   * @return map with resource handle as key and path of newCopy as value
   * @throws PersistenceException
   */
  Map<String, String> copyResourcesWithMap(Course sourceCourse, Course targetCourse, String path)
    throws PersistenceException;

  /**
   * Copies the resources from the source folder to that of the target.
   *
   * @param sourceCourse the course to copy from
   * @param targetCourse the course to copy to
   * @throws PersistenceException
   */
  void copyResources(Course sourceCourse, Course targetCourse, String path,
                            final DuplicateFileHandling duplicateFileHandling)
    throws PersistenceException;

  /**
   * Copies the resources from the source folder to that of the target.
   *
   * @param sourceCourse the course to copy from
   * @param targetCourse the course to copy to
   * @param sourcePath the source location
   * @param targetFolder the target folder
   * @throws PersistenceException
   */
  void copyResources(Course sourceCourse, Course targetCourse,
                            String sourcePath, String targetFolder,
                            final DuplicateFileHandling duplicateFileHandling)
      throws PersistenceException;

  /**
   * Move the resources from the source folder to that of the target.
   *
   * @param course the course
   * @param sourcePath the source location
   * @param targetPath the target path
   * @throws PersistenceException
   */
  void moveResources(Course course, String sourcePath, String targetPath)
    throws PersistenceException;
  /**
   * Move only the resources from the source folder to that of the target.
   *
   * @param course
   * @param absSrcDirName
   * @param destFolder
   * @throws PersistenceException
   */
  void moveResources(Course course, String absSrcDirName, File destFolder)
    throws PersistenceException;

  /**
   * Copies the resources from the source to the target in the context path.
   *
   * @param course course of the resources
   * @param sourcePath path of the resource with which a search is done and all resources are moved to the path
   * @param targetFolder the target folder
   * @param local copy content from xythos to local file
   * @throws PersistenceException
   */
  void copyToLocalResources(Course course, String sourcePath,
                            File targetFolder, boolean local)
    throws PersistenceException;

  /**
   * Copies the resource references from the source to the target in the context path.
   *
   * @param course
   * @param sourcePath
   * @param targetFolder
   * @throws PersistenceException
   */
  void copyReferencesToLocalResources(Course course, String sourcePath, File targetFolder)
      throws PersistenceException;

  /**
   * Copies the resources from the source folder to that of the target folder and set it as private reference.
   *
   * @param course course of the resources
   * @param sourceFolder the source folder
   * @param targetFolder the target folder
   * @throws PersistenceException
   */
  void copyToPrivateResources(Course course, File sourceFolder,
                              File targetFolder) throws PersistenceException;

  /**
   * Determines whether to show courseFilesEmbedded/..., WebDAV, or pass through (to other pages).
   *
   * @param request
   * @param response
   * @param context
   * @throws IOException
   */
  void dispatchDocument(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException;

  /**
   * Handles WebDAV OPTIONS requests with the same arguments as dispatchDocument.
   */
  void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException;

  /**
   * Returns the ResourceFolder at the given path (with respect to the base course directory in the content system).
   *
   * @param csRelPath The content system relative path.
   * @return The folder.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  ResourceFolder loadFolder(String csRelPath) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the ResourceFile at the given path (with respect to the base course directory in the content system).
   *
   * @param csRelPath The content system relative path.
   * @return The file.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  ResourceFile loadFile(String csRelPath) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the content system SessionFolder for the given session. If a folder does not exist then an attempt is
   * made to create it. If the session folder already exists it's returned instead of creating a new folder. The
   * returned folder must be explicitly purged after use, otherwise it is likely to accumulate over time (slowing down
   * other HTTP requests for all users on that server). The session folder URL is of the form <tt>/session/SessionFolder</tt>,
   * e.g. <tt>/session/4f88bdbf42394aa6b585559b03b3fa5b_1</tt>.
   *
   * @param session A session.
   * @return The session folder.
   * @throws PersistenceException
   */
  ResourceFolder getSessionFolder(BbSession session) throws PersistenceException;

  /**
   * Purges the content system SessionFolder for the given session. This removes the folder and all its contents.
   *
   * @param session A session.
   * @throws PersistenceException
   */
  void purgeSessionFolder(BbSession session) throws PersistenceException;

  /**
   * Returns true if the provided path HTML file has at least one XSS threat
   *
   * @param path The content system relative path.
   * @return boolean
   * @exception PersistenceException
   */
  boolean xssFilterFile(String path) throws PersistenceException;

  /**
   * Returns the package root folder at the given path (with respect to the base course directory in the content system)
   * If the path does not exist, it will be created. The path can have multiple levels of folders.  All folders under
   * path are created if the folder does not exist.
   *
   * @param sourcePath The content system relative path.
   * @return The package root folder.
   * @throws PersistenceException
   */
  ResourceFolder findOrCreateFolder(String sourcePath) throws PersistenceException;

  /**
   * Loads the resource based at this path.
   *
   * @param path resource relative path.
   * @return the resource based at this path
   * @throws PersistenceException when loading resource
   */
  Resource loadResource(String path) throws PersistenceException;


  /**
   * Copies the resources from the source to the target in the context path.
   *
   * @param sourcePath path of the resource with which a search is done and all resources are moved to the path
   * @param targetPath target path
   * @return newly created resource
   * @throws PersistenceException
   */
  Resource copyResources(String sourcePath, String targetPath, final String displayName, DuplicateFileHandling duplicateFileHandling)
    throws PersistenceException;

  /**
   * Copies the resources from the source to the target in the context path.
   *
   * @param sourcePath path of the resource with which a search is done and all resources are moved to the path
   * @param targetPath target path
   * @param duplicateFileHandling what to do in case of a duplicate filename
   */
  void copyResources(String sourcePath, String targetPath, final DuplicateFileHandling duplicateFileHandling) throws PersistenceException;

  /**
   * Copies the resources from the source to the target in the context path. The
   * local file will be the top directory
   * @param sourcePath
   * @param targetFolder
   * @throws PersistenceException
   */
  void copyToLocalResources(String sourcePath, File targetFolder) throws PersistenceException;

  /**
   * Moves the resources from the source to the target in the context path.
   *
   * @param sourcePath path of the resource with which a search is done and all resources are moved to the path
   * @param targetPath target folder for moved resources
   * @throws PersistenceException when moving resources
   */
  void moveResources(String sourcePath, String targetPath) throws PersistenceException;

  /**
   * Moves the resources from the source to the target in the context path.
   *
   * @param sourcePath path of the resource with which a search is done and all resources are moved to the path
   * @param targetFolder target folder for moved resources
   * @param displayName
   * @return the resource object moved
   * @throws PersistenceException
   */
  Resource moveResources(String sourcePath, String targetFolder, String displayName, final DuplicateFileHandling duplicateFileHandling)
    throws PersistenceException;

  /**
   * Moves an individual file from the source folder. This method is intended for
   * cases when the source folder is not editable but the source file (which is
   * already linked in the Navigation UI) is editable..
   *
   * @param course
   * @param folder the folder relative path of the course
   * @param fileName if null, ignore
   * @param resourceFile the source file
   * @param duplicateFileHandling What to do if resource file exists already.
   * @param modifiedBy - the ID of the user performing the file move
   * @return The resulting file
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  ResourceFile moveFile(Course course, String folder, String fileName, ResourceFile resourceFile,
          DuplicateFileHandling duplicateFileHandling, Id modifiedBy) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes unreferenced private files in BbML text.
   *
   * @param text - BbML text value
   * @param location - parent location of resources along with attachments
   * @param course - The course which the file path should be relative to.
   * @return List<BbMLFilePart> BbMLFilePart list parsed.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<BbMLFilePart> removeUnreferencedPrivateFilesInBbML(String text, String location,
          Course course) throws KeyNotFoundException, PersistenceException;

}
