/*
 * URLClassLoader for a plugin's web folder. It starts with no URLs, then adds WEB-INF/classes, the
 * WEB-INF/lib directory itself and each entry inside it. Loading follows the URLClassLoader
 * default of asking the given parent first. The plugin id and folder are kept only for toString.
 */
package blackboard.platform.extension.util;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import com.google.common.base.MoreObjects;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ExtensionClassLoader extends URLClassLoader
{

  public ExtensionClassLoader(ClassLoader loader, File webFolder, String pluginId)
  {
    super(new URL[] {}, loader);
    _webFolder = webFolder;
    _pluginId = pluginId;
    addWebPath(webFolder);
  }

  private void addWebPath(File path)
  {
    try
    {
      File classesDir = new File(path, "WEB-INF/classes");
      // Missing classes or lib directories are skipped, so a folder without them gives a loader
      // that only delegates to its parent.
      if(classesDir.isDirectory())
      {
        addURL(FileUtil.toURL(classesDir));
      }

      File appDir = new File(path, "WEB-INF/lib");
      if(appDir.isDirectory())
      {
        URL appDirUrl = FileUtil.toURL(appDir);

        addURL(appDirUrl);

        // Entries are not filtered by extension, so every name found in lib becomes a URL.
        for(File file : appDir.listFiles())
        {
          // Each entry of the lib directory is added as its own URL
          addURL(new URL(appDirUrl, file.getName()));
        }
      }
    }
    catch(MalformedURLException exc)
    {
      // A malformed URL is logged, and any paths not yet added at that point stay off the
      // classpath.
      LogServiceFactory.getInstance().logError("bad url", exc);
    }
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("pluginId", _pluginId);
    helper.add("webFolder", _webFolder);
    helper.add("parent", getParent());

    return helper.toString();
  }

  private final File _webFolder;
  private final String _pluginId;
}
