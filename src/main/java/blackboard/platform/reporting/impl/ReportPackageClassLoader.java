package blackboard.platform.reporting.impl;

import blackboard.platform.reporting.ReportPackage;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the classes and resources of a report package (its lib jars, classes, resources and root
 * folder), then those of the packages it depends on, then the platform's.
 */
public class ReportPackageClassLoader extends URLClassLoader
{
  public ReportPackageClassLoader(ReportPackage pkg)
  {
    // The parent is the loader of ReportPackage; URLClassLoader asks this parent before searching
    // its own URLs.
    super(findURLs(pkg), ReportPackage.class.getClassLoader());
  }

  private static URL[] findURLs(ReportPackage pkg)
  {
    // The package's own URLs come first, then each dependency's in the listed order; duplicates
    // are not removed.
    List<URL> urls = new ArrayList<URL>(Arrays.asList(PackageURLs.findPackageURLs(pkg.getName())));
    for (String dependency : pkg.getDependencies())
    {
      urls.addAll(Arrays.asList(PackageURLs.findPackageURLs(dependency)));
    }
    return urls.toArray(new URL[urls.size()]);
  }
}
