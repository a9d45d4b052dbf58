package blackboard.platform.plugin;

import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Caches a plugin archive under the given install location.
 */
public class CachePluginTask
{
  private final File _cacheDir;
  private final File _pluginArchive;
  
  /**
   * Expects args[0] as the install location and args[1] as the plugin archive path.
   */
  public static final void main(String[] args) throws Exception
  {
    CachePluginTask instance = new CachePluginTask(args);
    instance.performCachePlugin();
  }
  
  CachePluginTask(String[] args)
  {
    // Checked before indexing so a short argument list gives a clear message instead of an index
    // error.
    if (args.length < 2)
      throw new RuntimeException("Specify a plugin .war file to cache it under the install location");
    _cacheDir = new File(args[0]);
    _pluginArchive = new File(args[1]);
    
    if (!_pluginArchive.exists())
      throw new RuntimeException("Plugin " + _pluginArchive + " does not exist!");
  }

  void performCachePlugin() throws Exception
  {
    /** The specification of the install plug-in operation involves the location of the installation
     * file in other than the final cache-directory location; the method called here copies to cache from
     * an arbitrary source name. 
     **/  
    ZipFile zip = new ZipFile(_pluginArchive);
    
    try
    {
      // The unique handle is read from the archive's manifest before caching, so the cache folder
      // is keyed by it.
      ZipEntry entry = zip.getEntry(Constants.STR_MANIFEST_FILE);
      InputStream is = zip.getInputStream(entry); 
          
      String uniqueHandle = PackageInstaller.getUniqueHandle(is);
      
      // Plugins are cached under a "plugins" folder inside the given install location.
      File cachedPluginDir = new File(_cacheDir, "plugins");
      
      
      new PlugInManager().cachePlugin(cachedPluginDir, uniqueHandle, _pluginArchive, false);
    }
    finally
    {
      // Closed in finally so the archive file handle is released even if reading or caching fails.
      ZipUtil.Default.silentClose(zip);
    }
  }
}
