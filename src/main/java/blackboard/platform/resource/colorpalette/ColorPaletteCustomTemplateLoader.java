package blackboard.platform.resource.colorpalette;

import blackboard.platform.branding.common.Branding;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.resource.TemplateLoader;

public class ColorPaletteCustomTemplateLoader extends TemplateLoader
{
  /**
   * Loads templates from the color palettes path, relative to the
   * Blackboard install directory in the file system.
   */
  public ColorPaletteCustomTemplateLoader()
  {
    // Templates resolve against the Blackboard install directory plus the branding-relative
    // palettes path. Both are read once, when the loader is constructed.
    super(ConfigurationServiceFactory.getInstance().getBlackboardDir(), getPathToPalettes());
  }
  
  /**
   * Get the relative path to the color palettes.
   * 
   * @return String path to color palettes.
   */
  public static String getPathToPalettes()
  {
    BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance()
      .getFileManager(Branding.DATA_TYPE);
    
    // The path is relative, so it only has meaning when joined to a base directory such as the one
    // the constructor passes.
    return bMgr.getLocalRelativePathTo("colorpalettes");
  }
}
