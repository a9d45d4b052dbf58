package blackboard.platform.resource.colorpalette;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactoryUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

import org.apache.velocity.app.VelocityEngine;

public final class ColorPaletteCustomTemplateFactory
{
  /**
   * Suppliers.memoize builds the factory lazily on the first get() and returns that same instance
   * afterwards, so the Velocity engine is created at most once per classloader.
   */
  private static final Supplier<ColorPaletteCustomTemplateFactory> CACHE_SUPPLIER = 
      Suppliers.memoize(new Supplier<ColorPaletteCustomTemplateFactory>(){
        @Override
        public ColorPaletteCustomTemplateFactory get()
        {
          return new ColorPaletteCustomTemplateFactory();
        }});
  
  /**
   * The single instance of VelocityEngine.
   */
  private VelocityEngine _engine = null;

  /**
   * Creates a new instance of VelocityEngine, by contract, only one such
   * instance will be created per classloader.
   * 
   * Calling getInstance() method is thread safe.
   * 
   */
  private ColorPaletteCustomTemplateFactory()
  {
    ConfigurationService service = ConfigurationServiceFactory.getInstance();
    File velocityConfig = new File(service.getBlackboardDir(), "config/internal/velocity.properties");
    // The resource loader name passed here keeps this engine apart from the default palette
    // engine, which loads from a different location.
    _engine = TemplateFactoryUtil.createVelocityEngine(velocityConfig, "colorpalettecustomtemplate");
  }
  
  /**
   * Gets the single instance ColorPaletteCustomTemplateFactory.
   * 
   * @return ColorPaletteCustomTemplateFactory
   */
  public static ColorPaletteCustomTemplateFactory getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Returns a new instance of <code>Template</code> selected by
   * <code>templateName</code>.
   * 
   * @return A new instance of <code>Template</code> loaded from a Resource
   *         accessed by <code>templateName</code>.
   */
  public Template loadTemplate(String templateName)
  {
    // Every call returns a new Template that shares this engine, so parameters set on one template
    // do not carry over to another.
    return new Template(templateName, _engine);
  }
}
