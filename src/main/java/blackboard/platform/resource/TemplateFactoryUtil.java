package blackboard.platform.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

/**
 * Makes the Velocity engines of the template factories.
 */
public final class TemplateFactoryUtil
{
  private TemplateFactoryUtil()
  {
  }

  /**
   * @param velocityConfig the Velocity settings file (config/internal/velocity.properties).
   * @param resourceLoader the name of the resource loader the engine reads templates with; the
   *          settings file gives its class ({@code <name>.resource.loader.class}).
   */
  public static VelocityEngine createVelocityEngine(File velocityConfig, String resourceLoader)
  {
    Properties props = new Properties();
    // A missing or unreadable file is skipped without error. Only a read failure on a readable
    // file throws.
    if (velocityConfig.canRead())
    {
      try (InputStream in = new FileInputStream(velocityConfig))
      {
        props.load(in);
      }
      catch (IOException e)
      {
        throw new RuntimeException("Unable to read " + velocityConfig, e);
      }
    }
    // This is set after the file is loaded, so the argument always overrides any resource.loader
    // entry in the file.
    props.setProperty("resource.loader", resourceLoader);
    VelocityEngine engine = new VelocityEngine();
    try
    {
      engine.init(props);
    }
    catch (Exception e)
    {
      // Init failures are rethrown unchecked, naming the loader, so callers need no checked
      // handling.
      throw new RuntimeException("Unable to start the template engine " + resourceLoader, e);
    }
    return engine;
  }
}
