package blackboard.platform.resource;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity resource loader reading templates from a folder of the installation.
 */
public class TemplateLoader extends ResourceLoader
{
  /**
   * Null until a constructor or init supplies a folder. While it stays null, reads resolve against
   * the installation directory.
   */
  private File _dir;

  /**
   * Templates named relative to the installation directory (looked up when first read); subclasses
   * that read templates their own way use this one.
   */
  public TemplateLoader()
  {
    _dir = null;
  }

  /**
   * @param relativePath a folder relative to the installation directory.
   */
  public TemplateLoader(String relativePath)
  {
    this(ConfigurationServiceFactory.getInstance().getBlackboardDir(), relativePath);
  }

  public TemplateLoader(File baseDir, String relativePath)
  {
    _dir = new File(baseDir, relativePath);
  }

  /**
   * A loader made by Velocity with no folder reads from the folder its settings name
   * ({@code <loader>.resource.loader.path}, relative to the installation directory), if any.
   */
  @Override
  public void init(ExtendedProperties configuration)
  {
    String path = configuration.getString("path");
    // A folder given to a constructor wins over the settings path. init only fills the folder
    // while it is still null.
    if (null == _dir && null != path)
    {
      _dir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), path);
    }
  }

  @Override
  public InputStream getResourceStream(String resourceName) throws ResourceNotFoundException
  {
    File file = new File(getDir(), resourceName);
    try
    {
      return new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      // A missing file becomes Velocity's ResourceNotFoundException with the full path in the
      // message. The original exception is not chained.
      throw new ResourceNotFoundException("Template file not found: " + file);
    }
  }

  @Override
  public boolean isSourceModified(Resource resource)
  {
    // Any difference counts as modified, not only a newer time. A deleted file reports 0, which
    // also differs, so it counts as modified.
    return getLastModified(resource) != resource.getLastModified();
  }

  @Override
  public long getLastModified(Resource resource)
  {
    return new File(getDir(), resource.getName()).lastModified();
  }

  private File getDir()
  {
    // The installation directory is looked up on every call rather than stored.
    return null != _dir ? _dir : ConfigurationServiceFactory.getInstance().getBlackboardDir();
  }
}
