/*
 * Resolves where branding assets live, both as web paths and as local directories. Per-branding
 * paths take the form /branding/<id>/. Theme and color-palette directories come from the shipped
 * docs tree under the Blackboard directory when isDefault is true, and otherwise from the custom
 * branding tree. Each custom path first goes through BrandingManager.createALocalCopyIfNeeded, and
 * then getLocalFile maps it under <Blackboard dir>/webapps/content. Most directory getters ask
 * FileUtilEx.mkdirs to create the directory before returning it. The deprecated plural getters
 * instead put custom content under the VI data directory.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;

@PublicAPI
public class BrandingFileManager extends AbstractFileManager
{

  @Override
  public String getWebRootDirectory(Id portalBrandingId)
      throws FileSystemException
  {
    // Builds a leading-slash path such as /branding/X/ for external id X, with no host or context
    // prefix.
    StringBuilder webBrandingDir = new StringBuilder();
    try
    {
      webBrandingDir.append('/');
      webBrandingDir.append("branding");
      webBrandingDir.append('/');
      webBrandingDir.append(portalBrandingId.toExternalString());
      webBrandingDir.append('/');
    }
    catch (Exception e)
    {
      // A null id makes toExternalString throw inside the try, so callers receive a
      // FileSystemException rather than a raw NullPointerException.
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }

    return webBrandingDir.toString();
  } // getWebRootDirectory

  @Override
  public File getRootDirectory(Id portalBrandingId) throws FileSystemException
  {
    // This is the web path without its trailing slash, so the local copy and the local directory
    // are keyed by the same /branding/<id> string.
    String path = "/branding/"
        + portalBrandingId.toExternalString();
    // The empty type argument marks this as a branding root, unlike the "themes" and
    // "colorpalettes" types used for custom themes and palettes.
    BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path, "");
    File fBrandingDir = getLocalFile(path);
    FileUtilEx.mkdirs(fBrandingDir);
    return fBrandingDir;
  }

  @Deprecated
  public File getThemesDirectory(boolean isDefault) throws FileSystemException
  {
    try
    {
      // Default content is rooted at the Blackboard directory under docs, while custom content is
      // rooted at the VI data directory under branding.
      File root = (isDefault) ? ConfigurationServiceFactory.getInstance()
          .getBlackboardDir() : FileSystemServiceFactory.getInstance()
          .getVIDataDirectory();
      String path = ((isDefault) ? "docs" : "branding")
          + File.separatorChar;
      path += "themes" + File.separatorChar;
      File dir = new File(root, path);
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getThemeDirectory(String extRef, boolean isDefault)
      throws FileSystemException
  {
    File fThemeDir = null;
    try
    {
      // Default themes resolve to <Blackboard dir>/docs/themes/<extRef>, while custom themes go
      // through the local-copy path /branding/themes/<extRef>.
      if (isDefault)
      {
        fThemeDir = new File(getDefaultThemesDirectory(), extRef);
      }
      else
      {
        fThemeDir = getCustomThemeDirectory(extRef);
      }
      // The default branch only creates the parent themes directory, so this creates the extRef
      // directory itself when it is missing.
      if (!fThemeDir.exists())
      {
        fThemeDir.mkdirs();
      }

      return fThemeDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.theme");
      throw new FileSystemException(errMsg, e);
    }
  }

  private File getDefaultThemesDirectory()
  {
    String path = "docs" + File.separatorChar
        + "themes" + File.separatorChar;
    File dir = new File(ConfigurationServiceFactory.getInstance()
        .getBlackboardDir(), path);
    FileUtilEx.mkdirs(dir);
    return dir;
  }

  private File getCustomThemeDirectory(String extRef)
  {
    String path = "/branding/themes/" + extRef;
    // The "themes" type tells the branding manager which kind of asset to copy locally before the
    // directory is resolved.
    BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path,
        "themes");
    File fThemeDir = getLocalFile(path);
    FileUtilEx.mkdirs(fThemeDir);
    return fThemeDir;
  }

  @Deprecated
  public File getColorPalettesDirectory(boolean isDefault)
      throws FileSystemException
  {
    try
    {
      File root = (isDefault) ? ConfigurationServiceFactory.getInstance()
          .getBlackboardDir() : FileSystemServiceFactory.getInstance()
          .getVIDataDirectory();
      String path = ((isDefault) ? "docs" : "branding")
          + File.separatorChar;
      path += "colorpalettes"
          + File.separatorChar;
      File dir = new File(root, path);
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getColorPaletteDirectory(String extRef, boolean isDefault)
      throws FileSystemException
  {
    File fPaletteDir = null;
    try
    {
      if (isDefault)
      {
        // This mirrors getThemeDirectory, using docs/colorpalettes for defaults and
        // /branding/colorpalettes/<extRef> for custom palettes.
        fPaletteDir = new File(getDefaultColorPalettesDirectory(), extRef);
      }
      else
      {
        fPaletteDir = getCustomColorPaletteDirectory(extRef);
      }
      if (!fPaletteDir.exists())
      {
        fPaletteDir.mkdirs();
      }

      return fPaletteDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  private File getDefaultColorPalettesDirectory()
  {
    String path = "docs" + File.separatorChar
        + "colorpalettes"
        + File.separatorChar;
    File dir = new File(ConfigurationServiceFactory.getInstance()
        .getBlackboardDir(), path);
    FileUtilEx.mkdirs(dir);
    return dir;
  }

  private File getCustomColorPaletteDirectory(String extRef)
  {
    String path = "/branding/colorpalettes/" + extRef;
    BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path,
        "colorpalettes");
    File fThemeDir = getLocalFile(path);
    FileUtilEx.mkdirs(fThemeDir);
    return fThemeDir;
  }

  public File getLocalFile(String customType, String extRef)
  {
    // The parent is built by plain string concatenation, so customType "themes" gives <Blackboard
    // dir>/webapps/content/branding/themes/<extRef>.
    return new File(ConfigurationServiceFactory.getInstance().getBlackboardDir()
        + "/webapps/content/branding/" + customType,
        extRef);
  }

  public File getLocalFile(String path)
  {
    // Callers pass paths that start with '/'. java.io.File treats such a child as relative to the
    // parent, so "/branding/X" resolves inside webapps/content.
    return new File(ConfigurationServiceFactory.getInstance().getBlackboardDir()
        + "/webapps/content", path);
  }

  public String getLocalRelativePathTo(String customType)
  {
    String relativePath = "webapps/content/branding";
    // A null or empty customType returns the bare webapps/content/branding prefix, and any other
    // value is appended after a '/'.
    if (StringUtil.notEmpty(customType))
    {
      return relativePath + "/" + customType;
    }
    return relativePath;
  }
}
