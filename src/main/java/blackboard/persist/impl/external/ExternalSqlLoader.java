package blackboard.persist.impl.external;

import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * <p>Velocity resource loader for external SQL files.</p>
 *
 */

public class ExternalSqlLoader extends ResourceLoader
{
  //Velocity requires all paths to delimited with forward slashes: /
  private static final String SEPARATOR = "/";

  /**
   * A fixed charset for reading external SQL files, as the default platform charset varies
   * depending on system settings.
   */
  private static final String ENCODING = "ISO-8859-1";

  /**
   * Appended to the file component to form the on-disk name, so resource "reports/byUser" with
   * "reports" as file component reads "reports.sql".
   */
  private static final String EXTENSION = ".sql";

  private File _baseSqlDir;

  /**
   * {@inheritDoc}
   */
  public void init(ExtendedProperties props)
  {
    String path = props.getString("path");
    if(StringUtil.isEmpty(path))
    {
      throw new IllegalStateException("External SQL property 'path' is not set.");
    }
    // Trimmed so stray whitespace in the configured property does not become part of the directory
    // name.
    _baseSqlDir = new File(path.trim());
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getResourceStream(String name) throws ResourceNotFoundException
  {
    File file = getFile(name);

    // A missing or unreadable file and an unparseable name are reported the same way, so Velocity
    // sees a plain missing resource.
    if(file == null || !file.canRead())
    {
      throw new ResourceNotFoundException("File not found or invalid file path provided.");
    }

    try
    {
      ExternalSqlReader reader = ExternalSqlReaderFactory.getInstance(file);
      // The part after the last slash names the entry within the file; a null stream means the
      // file exists but lacks that entry.
      InputStream stream = reader.getAsStream(getSqlComponent(name), ENCODING);

      if(stream == null)
      {
        throw new ResourceNotFoundException("The named query could not be located.");
      }

      return stream;
    }
    catch(IOException  ioe)
    {
      throw new ResourceNotFoundException("The query could not be loaded.", ioe);
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSourceModified(Resource resource)
  {
    File file = getFile(resource);
    // Any unreadable or vanished file counts as modified, so a cached template is reloaded and
    // then fails rather than being served stale.
    return(file == null || !file.canRead() || (file.lastModified() != resource.getLastModified()));
  }

  /**
   * {@inheritDoc}
   */
  public long getLastModified(Resource resource)
  {
    File file = getFile(resource);
    // Zero stands for "unknown" when the file cannot be read.
    return (file != null && file.canRead() ? file.lastModified() : 0);
  }

  //private helpers

  private File getFile(Resource resource)
  {
    return getFile(resource.getName());
  }

  private File getFile(String resourceName)
  {
    String fileName = getFileComponent(resourceName);

    if(fileName == null)
    {
      return null;
    }
    else if(fileName.startsWith("b2:"))
    {
      // Names beginning "b2:" resolve inside a Building Block's working directory instead of the
      // configured base directory.
      return getPlugInFile(fileName);
    }

    return new File(_baseSqlDir, fileName + EXTENSION);
  }

  /**
   * Gets a SQL file contained in a Building Block. The file name is expected in the form
   * "b2:vendor.handle/path", where the handle may also be terminated by a ';'.
   *
   * @param fileName the file component naming the Building Block and the file within it.
   * @return the file within the Building Block's working directory, or {@code null} if the name is
   * malformed or the Building Block cannot be found.
   */
  private File getPlugInFile(String fileName)
  {
    // The first '.' ends the vendor id; anything before index 4 leaves it empty, since "b2:" takes
    // indices 0 to 2.
    int vendorEndIdx = fileName.indexOf(".");
    if(vendorEndIdx < 4)
    {
      return null;// Plugin must be something like "b2:v.h/"
    }

    String vid = fileName.substring(3, vendorEndIdx);
    // A ';' ends the handle if present; otherwise the first '/' does. For "b2:v.h/q", vendorEndIdx
    // is 4 and handleEndIdx is 6, giving vendor "v" and handle "h".
    int handleEndIdx = fileName.indexOf(";");
    int firstSlashIdx = fileName.indexOf(SEPARATOR); 

    if(handleEndIdx < 0)
    {
      handleEndIdx = firstSlashIdx;
    }
    // Rejects an empty handle, and also a missing terminator, where indexOf returned -1.
    if(handleEndIdx < vendorEndIdx + 2)
    {
      return null; //Handle between '.' and ';' must be something like "a" or "my_feature"
    }

    String handle = fileName.substring(vendorEndIdx+1, handleEndIdx);
    PlugInManager piMgr = PlugInManagerFactory.getInstance();
    PlugIn plugIn = piMgr.getPlugIn(vid, handle);

    if(plugIn == null)
    {
      return null;
    }

    File piWorkingDir = piMgr.getWorkingDir(plugIn);

    // Everything after the first slash is the path inside the Building Block, so "b2:v.h/sql/q"
    // maps to "sql/q.sql" in its working directory.
    return new File(piWorkingDir, fileName.substring(firstSlashIdx + 1) + EXTENSION);
  }

  //Friendly helpers

  /**
   * Returns the file component of the provided resource name.
   *
   * @param resourceName the resource name of a query location
   * @return a file name (from the resource name) if the value is separated by a forward
   * slash (required by Velocity); {@code null} otherwise.
   */
  public static String getFileComponent(String resourceName)
  {
    // Uses the last slash, so a file component may itself contain slashes; a name with no slash
    // also yields null.
    int idx = resourceName.lastIndexOf(SEPARATOR);
    // A separator at the first character yields no file component.
    return idx > 0 ? resourceName.substring(0, idx) : null;
  }

  /**
   * Retrieve the SQL component from the provided resource name.
   *
   * @param resourceName the resource name of a query location
   * @return the part after the last forward slash, or {@code null} if there is none.
   */
  private static String getSqlComponent(String resourceName)
  {
    int idx = resourceName.lastIndexOf(SEPARATOR);
    // Must split at the same slash as getFileComponent so the two parts recombine through
    // createResourceName.
    return idx > 0 ? resourceName.substring(idx + 1) : null;
  }

  /**
   * Creates a {@link String} resource name using the provided parameters.
   *
   * @param fileComponent the path to the file portion of the name.
   * @param sqlComponent the name of the SQL entry.
   * @return a String instance in the format "fileComponent/sqlComponent".
   */
  public static String createResourceName(String fileComponent, String sqlComponent)
  {
    return fileComponent + SEPARATOR + sqlComponent;
  }
}
