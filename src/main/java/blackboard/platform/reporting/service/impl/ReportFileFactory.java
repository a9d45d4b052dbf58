/*
 * Builds content-system paths and root-relative URLs for stored report output, and loads the
 * stored file or its folder through the private document manager. Every path comes from
 * getBaseReportFilePath, which yields a "/year/month/day/reportId/" segment from the execution
 * date and report id. Directory names put the stored-report root in front of that segment, and
 * URLs put "/reports" in front of it. The two loaders turn a checked PersistenceException into an
 * unchecked PersistenceRuntimeException.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.util.ReportingPaths;

import java.util.Calendar;

/**
 * This class represents the file as it resides in the file system and as it's content resource in the content system.
 */
public class ReportFileFactory
{

  /**
   * methods
   */
  //------------------------------------------------------------------------------
  public static ResourceFile getReportFileX(Report reportContext)
  {
    try
    {
      // Loads the resource at the full path from getReportFilename(Report) and casts it to a file.
      return (ResourceFile)ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource(getReportFilename(reportContext));
    }
    catch (KeyNotFoundException knf)
    {
      // A report whose file is not found gives null instead of an exception, so callers must check
      // for null.
      return null;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  //------------------------------------------------------------------------------
  public static ResourceFolder getReportFileFolder(Report reportContext)
  {
    try
    {
      // Loads the dated directory only, without the file name. There is no not-found branch here,
      // so every PersistenceException is rethrown unchecked.
      return (ResourceFolder)ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource(getBaseReportFileDirectoryName(reportContext.getId(),
          reportContext.getDateExecuted()));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  //------------------------------------------------------------------------------
  public static String getReportFilename(Report reportContext)
  {
    return getReportFilename(reportContext.getId(), reportContext.getDateExecuted(), reportContext.getReportFileName());
  }

  //------------------------------------------------------------------------------
  public static String getBaseReportFilename(Report reportContext)
  {
    // Despite its name, this returns the directory path, the same string getReportFileFolder
    // loads, with no file name.
    return getBaseReportFileDirectoryName(reportContext.getId(), reportContext.getDateExecuted());
  }

  //------------------------------------------------------------------------------
  /**
   * Returns the full path filename to the report resource.
   * 
   * @param reportId Id
   * @param dateExecuted Calendar
   * @param reportFileName String
   * @return String
   */
  public static String getReportFilename(Id reportId, Calendar dateExecuted, String reportFileName)
  {
    // The directory string already ends with '/', and normalizeResourceLocation joins it with the
    // file name into one resource location.
    return ResourceUtil.normalizeResourceLocation(getBaseReportFileDirectoryName(reportId, dateExecuted), reportFileName);
  }

  //------------------------------------------------------------------------------
  public static String getReportFileUrl(Report reportContext)
  {
    return getReportFileUrl(reportContext.getId(), reportContext.getDateExecuted(), reportContext.getReportFileName());
  }

  //------------------------------------------------------------------------------
  /**
   * Returns the root relative URL to the report
   * @param reportId Id
   * @param dateExecuted Calendar
   * @param reportFileName String
   * @return String
   */
  public static String getReportFileUrl(Id reportId, Calendar dateExecuted, String reportFileName)
  {
    String url = null;
    // Only this method guards against a null date, and returns null for it. The directory-name
    // methods call dateExecuted.get directly.
    if (dateExecuted != null)
    {
      StringBuilder fileUrl = new StringBuilder();
      // The date segment starts and ends with '/', so it goes between "/reports" and the file name
      // with no extra separator.
      fileUrl.append("/reports").append(getBaseReportFilePath(reportId, dateExecuted, '/')).append(reportFileName);
      url = fileUrl.toString();
    }
    return url;
  }

  //------------------------------------------------------------------------------
  /**
   * Returns the location of the root directory where the report file should reside. 
   * @param reportId Id
   * @param dateExecuted Calendar
   * @return String
   */
  private static String getBaseReportFileDirectoryName(Id reportId, Calendar dateExecuted)
  {
    // Prefixes the stored-report root, so the result is an absolute content-system location rather
    // than a URL path.
    return ReportingPaths.getStoredReportRootLocation() + getBaseReportFilePath(reportId, dateExecuted, '/');
  }

  //------------------------------------------------------------------------------
  private static String getBaseReportFilePath(Id reportId, Calendar dateExecuted, char separator)
  {
    StringBuilder baseReportFileName = new StringBuilder();
    // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so MONTH 2 and
    // DAY_OF_MONTH 9 give ".../3/9/<externalId>/".
    baseReportFileName.append(separator).append(dateExecuted.get(Calendar.YEAR)).append(separator)
        .append(dateExecuted.get(Calendar.MONTH) + 1).append(separator).append(dateExecuted.get(Calendar.DAY_OF_MONTH))
        .append(separator).append(reportId.toExternalString()).append(separator);
    return baseReportFileName.toString();
  }
}
