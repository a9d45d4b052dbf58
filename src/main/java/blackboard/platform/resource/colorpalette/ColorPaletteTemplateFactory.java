package blackboard.platform.resource.colorpalette;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactoryUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

import org.apache.velocity.app.VelocityEngine;

public final class ColorPaletteTemplateFactory
{
  /**
   * Memoized lazy singleton. The constructor runs only on the first getInstance() call, and later
   * calls share one engine.
   */
  private static final Supplier<ColorPaletteTemplateFactory> CACHE_SUPPLIER = 
      Suppliers.memoize(new Supplier<ColorPaletteTemplateFactory>(){
        @Override
        public ColorPaletteTemplateFactory get()
        {
          return new ColorPaletteTemplateFactory();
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
  private ColorPaletteTemplateFactory()
  {
    ConfigurationService service = ConfigurationServiceFactory.getInstance();
    File velocityConfig = new File(service.getBlackboardDir(), "config/internal/velocity.properties");
    // This uses the same velocity.properties file as the custom factory, but under a different
    // loader name, so the two engines stay separate.
    _engine = TemplateFactoryUtil.createVelocityEngine(velocityConfig, "colorpalettetemplate");
  }
  
  /**
   * Gets the single instance ColorPaletteTemplateFactory.
   * 
   * @return ColorPaletteTemplateFactory
   */
  public static ColorPaletteTemplateFactory getInstance()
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
    return new Template(templateName, _engine);
  }
}
