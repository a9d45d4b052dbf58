package blackboard.platform.resource.colorpalette;

import blackboard.platform.resource.TemplateLoader;

public class ColorPaletteTemplateLoader extends TemplateLoader
{
  /**
   * Loads templates from the docs/colorpalettes path.
   */
  public ColorPaletteTemplateLoader()
  {
    // The path is relative. How it is resolved is left to TemplateLoader.
    super("docs/colorpalettes");
  }
}
