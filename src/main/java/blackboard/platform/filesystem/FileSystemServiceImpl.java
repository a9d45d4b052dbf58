/*
 * Resolves, and mostly creates, the on-disk directories the platform uses:
 * per-virtual-installation data, system data, web service, recycle, temp, logs and docs folders,
 * rooted at the shared content directory, the Blackboard directory or the JVM temp directory.
 * serviceInit has to run before the other methods, because it caches the two root directories and
 * fills the map from data type to file manager that getFileManager reads. The startup and shutdown
 * hooks wipe the local temp folders when the delete-on-exit property is set. Most getters build a
 * path, pass it to FileUtilEx.mkdirs and wrap any failure in a FileSystemException whose text
 * comes from buildMessage. processEmbeddedFiles moves a saved object's embedded files either
 * between local directories or into the private document store, choosing the route from the
 * current context and from where the source lives.
 */
package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.platform.branding.MoveBrandingToPrivateDocStore;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentarea.service.impl.DefaultSaveEmbeddedFilesStrategy;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentLOBProcessor;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.platform.service.ServiceNotifications;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>FileSystemService</code> is used to retrieve locations that are valid locations for placement
 * of data
 * We have two types of data, file and web locations. File locations are fully qualifiedlocations for reading
 * and writing files in the container. Web locations are locations that are accessible to a web server.  Their
 * are quite likely to be the same thing, but we can't assume that they will always be the same.
 * <p>
 * Content locations are broken up by type and by owner.  x:/blackboard/shared/content is reserved for shared 
 * content for use within the system.  So while the layout may be content/courses/<product id>,
 * content/courses/<product id>/<course id>, we should encapsulate that behaviour in FileSystemService so that
 * API consumers does not need to know about this location.  In a multi-VI system, each virtual installation
 * will have its own seperate space.  We will use the unique bb installation id for this.
 */


public class FileSystemServiceImpl extends DeprecatedFileSystemService
  implements FileSystemService, ServiceNotifications
{
  /**
   * Parameter name serviceInit gives getConfiguredFile to locate the file-manager descriptor file.
   */
  public static final String CONFIG_PARAM = "blackboard.service.filesystem.param.config";
  /**
   * Read in serviceInit with a default of "false"; Boolean.parseBoolean treats anything other than
   * a case-insensitive "true" as false.
   */
  public static final String DELETE_ON_EXIT_PARAM = "blackboard.service.filesystem.param.deleteOnExit";

  public static final char WEB_DELIMITER = '/';

  /**
   * Root for the logs and docs directories, and the fallback root when getRecycleDirectory(File)
   * maps a path.
   */
  private File _blackboardDir;
  /**
   * Root of the per-installation tree <shared>/vi/<bbUid> that the VI, recycle and shared temp
   * directories are built from.
   */
  private File _blackboardSharedDir;
  /**
   * Stays false when the descriptor file is missing or fails to load, because serviceInit returns
   * before reading the property.
   */
  private boolean _deleteOnExit;

  /**
   * Subfolder of the recycle directory that holds the unique shared temp directories.
   */
  private static final String TEMP_FILE_DIR = "bb_tmp";
  private static final String VI_STUB = "vi";
  private static final String LOCAL_TEMP_DIR_CONTEXT_CORE = "core";
  private static final String LOCAL_TEMP_DIR_CONTEXT_PLUGIN = "plugins";

  /**
   * Null until serviceInit runs, so getFileManager needs serviceInit to have been called first.
   */
  private Map<DataType, FileManager> _fileManagers;

  public FileSystemServiceImpl()
  {
  }

    public void serviceInit(ConfigurationService config)
  {
    // The roots and the empty map are set before the config file is looked at, so they stay valid
    // even when the method returns early.
    _blackboardDir = config.getBlackboardDir();
    _blackboardSharedDir = config.getSharedContentDir();
    _fileManagers = new HashMap<DataType, FileManager>();

    List<FileManagerDescriptor> descriptors = null;
    File configFile = null;
    try
    {
      configFile = config.getConfiguredFile(CONFIG_PARAM, true);
      // A missing descriptor file is not an error: the service then runs with no file managers.
      if(configFile == null || configFile.exists() == false)
        return ;
      descriptors = FileManagerDescriptor.parseConfigFile(configFile);
      _deleteOnExit = Boolean.parseBoolean(config.getBbProperty(DELETE_ON_EXIT_PARAM, "false"));
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("config file not available", e);
      return ;
    }

    for(FileManagerDescriptor descriptor : descriptors)
    {
      for(FileManagerDescriptor.DescriptorItem fileManager : descriptor.getDescriptorItemList())
      {
        // Each item is registered on its own, so one bad class name only logs a warning and the
        // remaining managers are still registered.
        try
        {
          registerFileManager(fileManager);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logWarning("FileSystemService initialiation warning", e);
        }
      }
    }

  }

  public void serviceStartup()
  {
    if (_deleteOnExit)
    {
      deleteLocalTempDirectories();
    }
  }

  public void startupComplete()
  {
    // Runs the branding migration once the platform has finished starting.
    new MoveBrandingToPrivateDocStore().execute();
  }

  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  public void serviceShutdown()
  {
    if (_deleteOnExit)
    {
      deleteLocalTempDirectories();
    }
  }

  /**
   * Takes the installation from the current context, so calls made without a context fail here and
   * are wrapped by the callers.
   */
  private String getVirtualInstallationBbUid() throws PersistenceException
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    return getVirtualInstallationBbUid(cm.getContext().getVirtualInstallation());
  }

  private String getVirtualInstallationBbUid(VirtualInstallation vi)
  {
    return vi.getBbUid();
  }


  /**
   * Builds <shared>/vi/<bbUid>; for example a shared dir /bb/shared and uid abc give
   * /bb/shared/vi/abc.
   */
  public File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid(vi));
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getVIDataDirectory() throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid());
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getVISystemDataDirectory() throws FileSystemException
  {
    try
    {
      // Nested under the same per-installation folder as getVIDataDirectory, as
      // <shared>/vi/<bbUid>/systemdata.
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid() + "/systemdata");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  public String getWebVISystemDataDirectory() throws FileSystemException
  {
    // The web form is a fixed relative path that does not include the installation uid, unlike the
    // file form.
    return "/systemdata";
  }


  public File getWebServiceSessionDirectoryRoot() throws FileSystemException
  {
    try
    {
      // A FileSystemException from getVIDataDirectory is caught here too and rethrown with the web
      // service session message.
      File dir = new File(getVIDataDirectory(), "ws_sessions");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.webservice.session");
      throw new FileSystemException(errMsg, e);
    }
  }


  public File getWebServiceDirectoryRoot() throws FileSystemException
  {
    try
    {
      File dir = new File(getVISystemDataDirectory(), "webservices");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.webservice");
      throw new FileSystemException(errMsg, e);
    }
  }




  public File getRecycleDirectory() throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid() + "/recyclebin/");
      // Unlike the other getters, the mkdirs result is checked; a failure becomes an IOException
      // that the catch below wraps using the temp-directory message key.
      if (!dir.exists() && !dir.mkdirs())
      {
        throw new IOException("Could not create recycle directory: " + dir);
      }
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getRecycleDirectory(File file) throws IOException, FileSystemException
  {
    // A file is replaced by its parent, so the recycle path mirrors the directory that contains
    // it.
    if(!file.isDirectory())
      file = file.getParentFile();

    String path = file.getAbsolutePath();
    // Paths containing "courses" anywhere after their first character take the substitution
    // branch.
    int iCourses = path.indexOf("courses");
    if(iCourses > 0)
    {
      // For example /bb/shared/courses/1/ENG101/content becomes
      // /bb/shared/recyclebin/1/ENG101/content, a parallel tree beside the course files.
      path = StringUtil.replace(path, "courses", "recyclebin");
      File recycleDir = new File(path);
      if (!recycleDir.exists() && !recycleDir.mkdirs())
      {
        throw new IOException("Could not create recycle directory: " + recycleDir);
      }
      return recycleDir;
    }
    else
    {
      // Other paths must contain the shared root, which is tried first, or else the Blackboard
      // root.
      String bbRoot = _blackboardSharedDir.getAbsolutePath();
      int iBbRoot = path.indexOf(bbRoot);
       if(iBbRoot < 0)
       {
         bbRoot = _blackboardDir.getAbsolutePath();
         iBbRoot = path.indexOf(bbRoot);
       }

       if(iBbRoot >= 0)
       {
         // Everything up to the root's length is cut and the rest goes under the installation
         // recycle folder; for example root /bb/shared and path /bb/shared/vi/abc/x give
         // <recycle>/vi/abc/x.
         path = path.substring(bbRoot.length());
         File recycleDir = new File(getRecycleDirectory(), path);
         if (!recycleDir.exists() && !recycleDir.mkdirs())
         {
           throw new IOException("Could not create recycle directory: " + recycleDir);
         }
         return recycleDir;
       }
       else
       {
         // Paths that contain neither root are rejected rather than mapped.
         String errMsg = buildMessage("filesys.err.recycle.illegal");
         throw new FileSystemException(errMsg);
       }
    }
  }



  public File getTempDirectory() throws FileSystemException
  {
    return getUniqueSharedTempDirectory();
  }

  public File getUniqueSharedTempDirectory() throws FileSystemException
  {
    try
    {
      // Each call makes a new UUID-named folder under recyclebin/bb_tmp, so concurrent callers
      // never share one; nothing in this class deletes it afterwards.
      File dir = new File(getRecycleDirectory(), TEMP_FILE_DIR +
                                                  "/" +
                                                  UuidFactory.createFormattedUuid() +
                                                  "/");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getUniqueLocalTempDirectory() throws FileSystemException
  {

    // Only a failure from getLocalTempDirectory is a FileSystemException here; the mkdirs call is
    // not wrapped.
    File tmpDir = new File(getLocalTempDirectory(), UuidFactory.createFormattedUuid() + "/");
    FileUtilEx.mkdirs(tmpDir);
    return tmpDir;

  }

  public File getLocalTempDirectory() throws FileSystemException
  {
    // The calling plugin decides the folder; a null plugin means core code.
    PlugIn plugin = PlugInUtilEx.getCurrentPlugIn();
    return getLocalTempDirectory(plugin);
  }

  public File getLocalTempDirectory(PlugIn plugin) throws FileSystemException
  {

    // Local temp lives under the JVM temp dir, not the shared tree; for example /tmp/core for core
    // code, or /tmp/plugins/<handle> for a plugin.
    File tempDirRoot = new File(System.getProperty("java.io.tmpdir"));
    File tmpDirUndecided = null;
    if (null == plugin)
    {
      tmpDirUndecided = new File(tempDirRoot, LOCAL_TEMP_DIR_CONTEXT_CORE);
    }
    else
    {
      tmpDirUndecided = new File(tempDirRoot, LOCAL_TEMP_DIR_CONTEXT_PLUGIN + "/" + plugin.getUniqueHandle());
    }

    final File tmpDir = tmpDirUndecided;

    // Runs privileged, so the permission check for creating the directory stops at this class's
    // code instead of requiring file permission from the plugin callers above it.
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      public Object run()
      {
        FileUtilEx.mkdirs(tmpDir);
        return null;
      }
    });

    return tmpDir;
  }

  /**
   * Deletes both core and plugin general-purpose temp directories used by this class at service start or exit.
   * Intended to be used at serviceStart or serviceShutdown.
   */
  protected void deleteLocalTempDirectories()  {
    try
    {
      // Asking for the core directory also creates it through mkdirs, just before it is deleted.
      File localTempDirCore = getLocalTempDirectory(null);
      // plugin dir is a sibling of the core dir.
      File localTempDirPlugins = new File(localTempDirCore.getParentFile(), LOCAL_TEMP_DIR_CONTEXT_PLUGIN);
      List<File> toDelete = Lists.newArrayList();
      toDelete.add(localTempDirCore);
      toDelete.add(localTempDirPlugins);
      for (File tmpDir : toDelete)
      {
        // A failed delete is logged and the loop goes on to the other directory, so one failure
        // does not block the second cleanup.
        if (tmpDir.exists() && (!FileUtil.delete(tmpDir)))
        {
          LogServiceFactory.getInstance()
              .logError("Local temp dir cleanup failed: '" + tmpDir.getAbsolutePath() + "' failed to be cleaned.");
        }
      }
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError("Local temp dirs cleanup failed.", e);
    }
  }

  public File getLogsDirectory() throws FileSystemException
  {
    try
    {
      // The logs directory is shared by all installations; it is not under the per-VI tree.
      File dir = new File(_blackboardDir, "logs");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch(Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.logs");
      throw new FileSystemException(errMsg, e);
    }
  }


  public MultipartRequest processUpload(HttpServletRequest req) throws IOException
  {
    return UploadUtil.processUpload(req);
  }

  static String buildMessage(String key)
  {
    // Every error text in this class that comes from a key is looked up in the "platform" bundle.
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key);
  }

  public <T extends FileManager> T getFileManager(DataType dataType)
  {
    // Returns null for a type with no registered manager; the cast is unchecked, so asking for the
    // wrong subtype fails at the caller's assignment, not here.
    T t = (T)_fileManagers.get(dataType);
    return t;
  }

  @SuppressWarnings("unchecked")
  private void registerFileManager(FileManagerDescriptor.DescriptorItem relObj) throws Exception
  {
    // Both names are loaded by reflection, and newInstance needs a public no-argument constructor;
    // any failure goes up to serviceInit's per-item catch.
    DataType dataType = new DataType(Class.forName(relObj.getDataType()));
    FileManager fileManager = (FileManager)Class.forName(relObj.getClassName()).newInstance();
    registerFileManager(dataType, fileManager);
  }

  public void registerFileManager(DataType dataType, FileManager fileManager)
  {
    // Registering a second manager for the same data type replaces the earlier one.
    _fileManagers.put(dataType, fileManager);
  }

  public void deregisterFileManager(DataType dataType)
  {
    _fileManagers.remove(dataType);
  }

  public FormattedText processEmbeddedFiles(Location source, FormattedText body)
    throws FileSystemException
  {
    // Hands the body to ContentLOBProcessor with the default save strategy bound to the same
    // source location.
    return ContentLOBProcessor.execute(new DefaultSaveEmbeddedFilesStrategy(source),
        source, body);
  }

  public void processEmbeddedFiles(Location source, Location target)
    throws FileSystemException
  {
    // A null source or target, or a source with no embedded directory, means there is nothing to
    // move.
    if((source == null) || (target == null))
      return ;

    if(null == source.getEmbeddedFileDirectory())
      return;

    File dir = new File(source.getEmbeddedFileDirectory());
    ResourceURL url = ContentSystemServiceExFactory
      .getInstance()
      .getNavigationManager()
      .parseResourceLocation(dir.getPath());
    // Decides from the parsed resource URL whether the source directory is really in private
    // storage.
    boolean isXythosSource = ResourceUtil.inPrivateStorage(url);

    // If the embedded file dir does not exist, nothing will be moved so just return.
    // EXCEPT if it's definitely in the Xythos private docstore. Then we rely on the move
    // method in the Xythos service to figure out if anything is there or not.
    if(!isXythosSource && !dir.exists())
    {
      return;
    }

    // Three routes: no course context with a local source gives a plain directory copy; a
    // private-storage source is moved inside the document store; a local source with a course
    // context is uploaded to the course's private store.
    if(!ContextManagerFactory.getInstance().getContext().hasCourseContext() && !isXythosSource)
      moveToLocalTarget(source, target);
    else if(isXythosSource)
    {
      try
      {
        moveFromXythosToPrivateDocstore(url, target);
      }
      catch(PersistenceException e)
      {
        throw new FileSystemException("Move to private docstore failed", e);
      }
    }
    else
      moveFromLocalToPrivateDocstore(source, target);
  }

  private void moveFromLocalToPrivateDocstore(Location source, Location target)
    throws FileSystemException
  {
    String targetDir = target.getEmbeddedFileDirectory();
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    File sourceDir = new File(source.getEmbeddedFileDirectory());
    for(File child : sourceDir.listFiles())
    {
      // The docstore path is the part of the target after the course id, with backslashes turned
      // into slashes; for example ...\courses\1\ENG101\content\_5_1 with id ENG101 gives
      // /content/_5_1.
      int pos = targetDir.indexOf(course.getCourseId());
      String location = targetDir.substring(pos + course.getCourseId().length());
      location = StringUtil.replace(location, "\\", "/");
      try
      {
        ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
        FileInputStream is = new FileInputStream(child);
        try
        {
          service.getPrivateDocumentManager().createFile(course,
              location,
              child.getName(),
              is,
              IDocumentManager.DuplicateFileHandling.Replace,
              null);
        }
        finally
        {
          // The stream is closed even when createFile throws; any failure stops the loop and
          // leaves the source directory and the files not yet uploaded in place.
          IOUtil.silentClose(is);
        }
      }
      catch(Exception e)
      {
        throw new FileSystemException("Failure writing document", e);
      }
    }

    // After a full upload, the local source is removed, its empty parents are pruned up to the
    // course root, and the content and course roots are dropped once their size is zero.
    FileUtil.delete(sourceDir);
    CourseFileManager mgr = (CourseFileManager)getFileManager(Course.DATA_TYPE);
    File courseRoot = mgr.getRootDirectory(course);
    FileUtilEx.deleteEmptyDirectories(sourceDir.getParentFile(), courseRoot);

    File contentRoot = new File(courseRoot, "content");
    if(FileUtil.size(contentRoot) == 0)
    {
      FileUtil.delete(contentRoot);
    }

    if(FileUtil.size(courseRoot) == 0)
      FileUtil.delete(courseRoot);
  }

  private void moveFromXythosToPrivateDocstore(ResourceURL source, Location target)
    throws PersistenceException
  {
    String targetDir = target.getEmbeddedFileDirectory();
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // With a course context the target is remapped into the course's secured location; without one
    // the raw target directory string is passed to moveResources.
    if(ctx.hasCourseContext())
    {
      Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
      String location = LocationUtil.getRelativeLink(crs.getCourseId(), new File(targetDir));
      targetDir = ResourceUtil.normalizeResourceLocation(ResourceUtil.getSecuredCourseLocation(crs), location);
    }
    mgr.moveResources(source.getLocation(), targetDir);
  }

  private void moveToLocalTarget(Location source, Location target)
    throws FileSystemException
  {
    File sourceDir = new File(source.getEmbeddedFileDirectory());
    File targetDir = new File(target.getEmbeddedFileDirectory());
    // Copying a directory onto itself and then deleting it would lose the files, so identical
    // paths return early.
    if(sourceDir.equals(targetDir))
      return ;

    try
    {
      FileUtil.copyDirectoryFiles(sourceDir, targetDir);
    }
    catch(Exception e)
    {
      throw new FileSystemException("directory copy failure", e);
    }

    // The source is deleted only after a successful copy, because a copy failure throws before
    // reaching this line.
    FileUtil.delete(sourceDir);
  }

  public File getDocsDirectory() throws FileSystemException
  {
    try
    {
      File dir = new File(_blackboardDir, "docs");
      // Uses FileUtilEx.mkdir where the other getters call mkdirs.
      FileUtilEx.mkdir(dir);
      return dir;
    }
    catch(Exception e)
    {
      throw new FileSystemException("could not locate docs directory", e);
    }
  }
}
