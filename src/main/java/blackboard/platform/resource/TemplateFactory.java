/*
 * Builds one Velocity engine on first use, from velocity.properties under the installation
 * directory with the "template" loader, and hands out Template objects bound to it.
 */
package blackboard.platform.resource;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

import org.apache.velocity.app.VelocityEngine;

/**
 * Loads the platform's own templates (loader {@code template}, see {@link TemplateLoader}).
 */
public final class TemplateFactory
{
  private static TemplateFactory _instance;

  private final VelocityEngine _engine;

  private TemplateFactory()
  {
    File velocityConfig = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(),
                                   "config/internal/velocity.properties");
    _engine = TemplateFactoryUtil.createVelocityEngine(velocityConfig, "template");
  }

  /**
   * Synchronized, so concurrent first calls still create a single factory and engine.
   */
  public static synchronized TemplateFactory getInstance()
  {
    if (null == _instance)
    {
      _instance = new TemplateFactory();
    }
    return _instance;
  }

  public Template loadTemplate(String templateName)
  {
    // Each call gives a new Template with its own parameter map, so parameters set on one never
    // reach another.
    return new Template(templateName, _engine);
  }
}
