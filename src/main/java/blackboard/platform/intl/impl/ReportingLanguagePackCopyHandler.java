package blackboard.platform.intl.impl;

import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.intl.event.LanguagePackCopyHandler;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Responsible for copying/deleting a language pack for report packages.
 */
public final class ReportingLanguagePackCopyHandler implements LanguagePackCopyHandler
{
  @Override
  public void copyLanguagePack(BbLocale sourceLocale, BbLocale targetLocale) throws PersistenceException, IOException
  {
    // Copies only report packages whose names the database returns; other packages are left alone.
    for (ReportPackage reportPackage : getReportPackages())
    {
      copyBundlesInPackage(reportPackage, sourceLocale, targetLocale);
    }
  }

  @Override
  public void deleteLanguagePack(String localeId) throws PersistenceException, IOException
  {
    for (ReportPackage reportPackage : getReportPackages())
    {
      deleteBundlesInPackage(reportPackage, localeId);
    }
  }

  private List<ReportPackage> getReportPackages() throws PersistenceException
  {
    List<ReportPackage> packages = new ArrayList<ReportPackage>();
    for (String packageName : ReportDefinitionDbLoader.Default.getInstance().loadAllPackageNames())
    {
      packages.add(new ReportPackage(packageName));
    }
    return packages;
  }

  private void copyBundlesInPackage(ReportPackage reportPackage, BbLocale sourceLocale, BbLocale targetLocale)
      throws IOException, PersistenceException
  {
    String sourceLocaleId = sourceLocale.getLocale();

    File bundleDir = new File(reportPackage.getPath(), "resources");

    String sourceFileSuffix = null;
    // E.g. target fr_FR gives "_fr_FR.properties".
    String targetFileSuffix = "_" + targetLocale.getLocale() + ".properties";

    for (String sourceFileName : getBundleFileNames(bundleDir, sourceLocaleId))
    {
      // The suffix is fixed from the first file listed and reused for all the rest.
      if (sourceFileSuffix == null)
      {
        sourceFileSuffix = "_" + sourceLocaleId + ".properties";

        // for en_US the bundles may be the root files without a locale suffix
        if ("en_US".equals(sourceLocaleId) && !sourceFileName.endsWith(sourceFileSuffix))
        {
          sourceFileSuffix = ".properties";
        }
      }

      // replace swaps every occurrence, so a file name holding the suffix twice changes in both
      // places.
      String targetFileName = sourceFileName.replace(sourceFileSuffix, targetFileSuffix);

      // Copies into the same resources directory as the source files.
      FileUtil.copyFile(new File(bundleDir, sourceFileName), new File(bundleDir, targetFileName));
    }
  }

  private void deleteBundlesInPackage(ReportPackage reportPackage, String localeId) throws PersistenceException
  {
    File bundleDir = new File(reportPackage.getPath(), "resources");
    for (String sourceFile : getBundleFileNames(bundleDir, localeId))
    {
      FileUtil.delete(new File(bundleDir, sourceFile));
    }
  }

  /**
   * Fetches the files in the specified directory that contain report language pack data for the specified locale.
   * For the en_US locale, if no explicit en_US files are found, the method searches for files that do not contain
   * explicit references to other locales.
   *
   * @param bundleDir
   * @param localeId
   * @return files in the specified directory that contain report language pack data for the specified locale (this
   *  can be an emtpy array if there are no language pack files for the specified directory)
   */
  private String[] getBundleFileNames(File bundleDir, String localeId) throws PersistenceException
  {
    // Matching is case-insensitive; see getFiles.
    String[] result = getFiles(bundleDir, "*_" + localeId + ".properties");

    if ("en_US".equals(localeId) && result.length == 0)
    {
      // for the en_US locale, if no explicit en_US files exist, assume that the root files contain the en_US
      // language pack; this is consistent with how locale resolution works when en_US is selected

      String[] allFiles = getFiles(bundleDir, "*.properties");
      List<String> fallbackFiles = new ArrayList<String>();

      Pattern localePattern = getLocalePattern();
      for (String file : allFiles)
      {
        if (!localePattern.matcher(file).matches())
        {
          fallbackFiles.add(file);
        }
      }

      // If no root files are found either, the empty result stands.
      if (!fallbackFiles.isEmpty())
      {
        result = fallbackFiles.toArray(new String[fallbackFiles.size()]);
      }
    }

    return result;
  }

  /**
   * Searches for files in the specified directory that match the specified pattern(s).
   *
   * @param dir
   * @param includes
   * @return files in the specified directory that match the specified pattern(s) (this can be an empty array if there
   *  are no matching files)
   */
  private String[] getFiles(File dir, String... includes)
  {
    DirectoryScanner scanner = new DirectoryScanner();
    scanner.setIncludes(includes);
    scanner.setBasedir(dir);
    // File names match regardless of letter case, e.g. "_EN_us.properties".
    scanner.setCaseSensitive(false);
    scanner.scan();
    String[] result = scanner.getIncludedFiles();
    // Never returns null, so callers can loop without a check.
    return result == null ? new String[0] : result;
  }

  /**
   * Returns a pattern that matches any report language pack filename that contains a locale.
   */
  private Pattern getLocalePattern() throws PersistenceException
  {
    StringBuilder buf = new StringBuilder();
    buf.append("^.*_(");
    for (BbLocale bbLocale : BbLocaleDbLoader.Default.getInstance().loadAll())
    {
      String localeId = bbLocale.getLocale();

      // en_US is left out so that its files count as root files.
      if (!"en_US".equals(localeId))
      {
        buf.append(Pattern.quote(localeId)).append("|");
      }
    }

    // drop the trailing separator, but never the opening group
    if (buf.charAt(buf.length() - 1) == '|')
    {
      buf.deleteCharAt(buf.length() - 1);
    }
    buf.append(")\\.properties$");

    return Pattern.compile(buf.toString());
  }
}
