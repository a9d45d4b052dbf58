package blackboard.platform.proxytool.dao;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * DAO class that allows storing of simple strings as settings
 */
public class ToolSettingsDAO
{
  private final static LogService LOG = LogServiceFactory.getInstance();

  /**
   * The Factory holds one shared instance, while get() creates a new instance on each call. The
   * class has no fields, so either can be used.
   */
  public final static IFactory<ToolSettingsDAO> Factory = SingletonFactory.getFactory(new ToolSettingsDAO());

  public enum ToolSettingScope
  {
    System, Course, Content
  }

  public static ToolSettingsDAO get()
  {
    return new ToolSettingsDAO();
  }

  /**
   * Saves a key-value pair in the specified directory.
   *
   * @param basedir the directory to save the setting in
   * @param key     the key for the setting
   * @param value   the value for the setting
   * @return whether the save was successful
   * @throws IOException
   */
  private boolean saveSetting(File basedir, String key, String value)
      throws IOException
  {
    if (basedir == null)
    {
      return false;
    }

    File file = FileDAOUtil.getInstance().getActualFile(basedir, key, true);

    BufferedWriter os = null;
    try
    {
      // Values are written as UTF-8, and loadSetting reads them back with the same charset.
      // Opening the stream truncates any existing value.
      os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      os.write(value);
      // The explicit close makes a flush failure surface as an IOException. The silent close in
      // the finally block only covers paths where an exception skipped it.
      os.close();
    }
    finally
    {
      IOUtil.silentClose(os);
    }

    return true;
  }

  private boolean savePrivateSetting(File basedir, String key, String value, Id crsId)
  {
    if (basedir == null)
    {
      return false;
    }

    try
    {
      Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);

      File file = FileDAOUtil.getInstance().getActualPrivateFile(basedir, key, true, crsId);
      String name = file.getName();
      // The private document manager takes a location relative to the course, so the file's parent
      // directory is turned into a course-relative link before the file is created with Replace on
      // duplicates.
      String childLocation = LocationUtil.getRelativeLink(crs.getCourseId(), file.getParentFile());

      ByteArrayInputStream iStream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
      try
      {

        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(crs, childLocation, name,
            iStream, IDocumentManager.DuplicateFileHandling.Replace, null);
      }
      finally
      {
        IOUtil.silentClose(iStream);
      }
      return true;
    }
    catch (Exception exc)
    {
      LOG.logError("Error occurred saving private setting", exc);
    }

    return false;
  }

  /**
   * Loads the internal content representation of a setting and returns its string value
   *
   * @param basedir the directory to load the setting from
   * @param key     the key for the setting
   * @return the value of the setting, or <code>null</code> if not found
   * @throws IOException
   */
  private String loadSetting(File basedir, String key)
      throws IOException
  {
    String result = null;

    if (basedir == null)
    {
      return result;
    }

    File file = FileDAOUtil.getInstance().getActualFile(basedir, key, false);
    if (file != null && file.exists())
    {
      BufferedReader is = null;
      try
      {
        is = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        result = FileUtilEx.readWholeString(is);
        is.close();
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }

    return result;
  }

  private String loadPrivateSetting(File basedir, String key, Id crsId)
  {
    String result = null;

    if (basedir == null)
    {
      return result;
    }

    File file = FileDAOUtil.getInstance().getActualPrivateFile(basedir, key, false, crsId);

    if (file == null)
    {
      return result;
    }

    try
    {
      Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);
      String link = LocationUtil.getRelativeLink(crs.getCourseId(), file);
      ResourceFile r = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(crs, link);
      // private settings are written as UTF-8 by savePrivateSetting
      BufferedReader is = new BufferedReader(new InputStreamReader(r.getContents(), StandardCharsets.UTF_8));
      try
      {
        result = FileUtilEx.readWholeString(is);
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }
    catch (Exception exc)
    {
      // On any failure to load the course or read the file, the error is logged and null is
      // returned, the same as a missing setting.
      LOG.logError("loadPrivateSetting failed", exc);
      result = null;
    }

    return result;
  }


  /**
   * Deletes the internal content representation of a setting <code>true</code> if successful or
   * if the setting was not present, <code>false</code> otherwise (e.g. permissions problems)
   *
   * @param basedir the directory to delete the setting from
   * @param key     the key for the setting
   * @return success of delete operation
   */
  private boolean deleteSetting(File basedir, String key)
  {
    // Deleting from a null basedir, or a key with no file, counts as success.
    boolean result = true;

    if (basedir == null)
    {
      return result;
    }

    File file = FileDAOUtil.getInstance().getActualFile(basedir, key, false);
    if (file != null && file.exists())
    {
      // The key's map entry is removed only after the file itself is deleted, so a failed delete
      // keeps the key listed by loadSettings.
      result = file.delete();
      if (result)
      {
        result = FileDAOUtil.getInstance().deleteActualFileMap(basedir, key);
      }
    }

    return result;
  }

  private boolean deletePrivateSetting(File basedir, String key, Id crsId)
  {
    boolean result = true;

    if (basedir == null)
    {
      return result;
    }

    File file = FileDAOUtil.getInstance().getActualPrivateFile(basedir, key, false, crsId);

    if (file == null)
    {
      return result;
    }

    try
    {
      Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);

      String link = LocationUtil.getRelativeLink(crs.getCourseId(), file);
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(crs, link);
      // The delete result depends only on removing the map entry. If removing the resource throws,
      // the error is logged and true is still returned.
      result = FileDAOUtil.getInstance().deletePrivateActualFileMap(basedir, key, crsId);
    }
    catch (Exception exc)
    {
      LOG.logError("Error deleteing setting setting " + key, exc);
    }

    return result;
  }

  /**
   * Returns the content base dir for the setting. Depending on the scope, settings are stored in:
   * System -> <system data dir>/proxysettings/<vendor>/<program>;
   * Course -> <course dir>/ppg/blackboard/<vendor>/<program>;
   * Content -> the content item's directory; other -> N/A
   *
   * @return the content base dir for the setting scope
   * @throws FileSystemException
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws BbServiceException
   */
  private File getSettingsBaseDir(ToolSettingScope scope, String id, String vendor, String program)
      throws BbServiceException, FileSystemException, PersistenceException, KeyNotFoundException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    if (scope == ToolSettingScope.System)
    {
      File systemdataDir = fss.getVISystemDataDirectory();
      return FileDAOUtil.getInstance().getVendorProgramDir(systemdataDir, "proxysettings", vendor, program);
    }
    else if (scope == ToolSettingScope.Course)
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(getCourseId(id));
      if (course == null)
      {
        return null;
      }

      CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);
      File courseDir = fMgr.getRootDirectory(course.getCourseId());
      File ppgDir = new File(courseDir, "ppg");
      File proxyDir = new File(ppgDir, "blackboard");
      // An existing ppg/blackboard directory means course settings are kept as plain files.
      // Otherwise vendor and program paths are resolved through the private document store for the
      // course.
      if (proxyDir.exists())
      {
        File vendorDir = FileDAOUtil.getInstance().getActualFile(proxyDir, vendor, true);
        return FileDAOUtil.getInstance().getActualFile(vendorDir, program, true);
      }
      else
      {
        File vendorDir = FileDAOUtil.getInstance().getActualPrivateFile(proxyDir, vendor, true, course.getId());
        return FileDAOUtil.getInstance().getActualPrivateFile(vendorDir, program, true, course.getId());
      }
    }
    else if (scope == ToolSettingScope.Content)
    {
      Id contentId = Id.generateId(Content.DATA_TYPE, id);
      try
      {
        Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
        if (content == null || content.getIsFolder())
        {
          return null;
        }

        Course course = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
        if (course == null)
        {
          return null;
        }
        CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance()
            .getFileManager(Content.DATA_TYPE);
        File contentDir = cMgr.getRootDirectory(course, contentId);

        // The content directory is created on demand. If it neither exists nor can be made, null
        // is returned and the caller falls back to the private-setting path.
        if (contentDir.exists() || contentDir.mkdirs())
        {
          return contentDir;
        }
        else
        {
          return null;
        }
      }
      catch (KeyNotFoundException ignore)
      {
      }
    }

    return null;
  }

  /**
   * Save a setting for this proxy tool
   *
   * @param scope   API scope of the tool
   * @param id      ID of the component to save the setting to
   * @param vendor  extension vendor
   * @param program extension program name
   * @param key     key of the setting
   * @param value   value of the setting
   * @return true if successful, false if not (or partially so)
   */
  public boolean saveSetting(ToolSettingScope scope, String id, String vendor, String program, String key,
      String value)
  {
    boolean result = false;
    try
    {
      File baseDir = getSettingsBaseDir(scope, id, vendor, program);
      // A base directory that does not exist on disk, including null, routes to the private store.
      // Each private helper returns early on a null basedir: false for save, null for load and
      // true for delete.
      if (FileUtil.exists(baseDir))
      {
        result = saveSetting(baseDir, key, value);
      }
      else
      {
        // The private path always treats id as a course id, whatever the scope, because
        // getCourseId is applied to id here.
        result = savePrivateSetting(baseDir, key, value, getCourseId(id));
      }
    }
    catch (Exception e)
    {
      LOG.logError("Error saving setting " + key + " for " + vendor + ":" + program, e);
      result = false;
    }

    return result;
  }

  /**
   * Load a setting for this proxy tool
   *
   * @param scope   API scope of the tool
   * @param id      ID of the component to load the setting from
   * @param vendor  extension vendor
   * @param program extension program name
   * @param key     key of the setting
   * @return value of the setting or null
   */
  public String loadSetting(ToolSettingScope scope, String id, String vendor, String program, String key)
  {
    String result = null;
    try
    {
      File baseDir = getSettingsBaseDir(scope, id, vendor, program);
      if (FileUtil.exists(baseDir))
      {
        result = loadSetting(baseDir, key);
      }
      else
      {
        result = loadPrivateSetting(baseDir, key, getCourseId(id));
      }
    }
    catch (Exception e)
    {
      LOG.logError("Error loading setting " + key + " for " + vendor + ":" + program, e);
      result = null;
    }

    return result;
  }

  /**
   * Load all settings for this proxy tool
   *
   * @param scope   API scope of the tool
   * @param id      ID of the component to load the settings from
   * @param vendor  extension vendor
   * @param program extension program name
   * @return map of setting keys to values
   */
  public HashMap<String, String> loadSettings(ToolSettingScope scope, String id, String vendor, String program)
  {
    HashMap<String, String> result = new HashMap<String, String>();
    try
    {
      File baseDir = getSettingsBaseDir(scope, id, vendor, program);

      Map<String, String> keyMap = null;
      if (FileUtil.exists(baseDir))
      {
        keyMap = FileDAOUtil.getInstance().loadKeyMap(baseDir);
      }
      else
      {
        keyMap = FileDAOUtil.getInstance().loadPrivateKeyMap(baseDir, getCourseId(id));
      }

      if (keyMap != null)
      {
        for (String key : keyMap.keySet())
        {
          String value = null;

          // The existence check is repeated for each key, so the storage choice made when reading
          // the key map is re-evaluated on every iteration.
          if (FileUtil.exists(baseDir))
          {
            value = loadSetting(baseDir, key);
          }
          else
          {
            value = loadPrivateSetting(baseDir, key, getCourseId(id));
          }

          // A key whose value cannot be read is still put in the map, with a null value.
          result.put(key, value);
        }
      }
    }
    catch (Exception e)
    {
      LOG.logError("Error loading settings for " + vendor + ":" + program, e);
    }

    return result;
  }

  /**
   * Delete a setting for this proxy tool
   *
   * @param scope   API scope of the tool
   * @param id      ID of the component to delete the setting from
   * @param vendor  extension vendor
   * @param program extension program name
   * @param key     key of the setting
   * @return true if successful, false if not (or partially so)
   */
  public boolean deleteSetting(ToolSettingScope scope, String id, String vendor, String program, String key)
  {
    boolean result = false;
    try
    {
      File baseDir = getSettingsBaseDir(scope, id, vendor, program);
      if (FileUtil.exists(baseDir))
      {
        result = deleteSetting(baseDir, key);
      }
      else
      {
        result = deletePrivateSetting(baseDir, key, getCourseId(id));
      }
    }
    catch (Exception e)
    {
      LOG.logError("Error deleting setting " + key + " for " + vendor + ":" + program, e);
      result = false;
    }

    return result;
  }

  private Id getCourseId(String id)
      throws PersistenceException
  {
    return Id.generateId(Course.DATA_TYPE, id);
  }
}
