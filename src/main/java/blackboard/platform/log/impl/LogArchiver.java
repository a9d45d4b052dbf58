package blackboard.platform.log.impl;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BackendProcessUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.PlatformUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Archives the unmanaged platform and plug-in log files.
 */
public class LogArchiver {

  /** Matches a YYYYMMDD or YYMMDD followed by a non-digit (e.g., PLATFORM_toolinstall_071108-0955.log) */
  private static final Pattern DATE_SHORT_OR_LONG = Pattern.compile("(^|.*[^\\d])(\\d{6}|\\d{8})[^\\d].*");

  /** Matches YYYY-MM-DD or YYYY_MM_DD (e.g., imsd_server_2011_05_15.log) */
  private static final Pattern DATE_LONG_WITH_SEPARATOR = Pattern.compile(".*\\d{4}([-_])\\d{2}\\1\\d{2}.*");

  /** Matches 12 or 13 digits (preceded by and followed by non-digits) */
  private static final Pattern TIMESTAMP = Pattern.compile("(^|.*[^\\d])\\d{12,13}[^\\d].*");

  /** Matches all files under a {plugin}/config/logs/ directory, relative to the plug-ins directory */
  private static final Pattern PLUGIN_LOG_FILTER = Pattern.compile("^[^/]+/config/logs/.*");

  /** All log files that should be truncated instead of deleted */
  private static final List<String> APACHE_LOGS = Arrays.asList("httpd/error_log", "httpd/mod_jk.log",
      "httpd/access_log", "httpd/mod_gzip.log");

  /** Unmanaged log file patterns */
  private static final String[] UNMANAGED_LOG_PREFIXES = {
    "content-exchange/invoke.log",
    "install/",
    "move-course-content/",
    "snapshot/",
    "system-info/tracking.xml",
    "update-tools/",
  };

  // instance variables
  private final File _logDir;
  /**
   * Forward-slash form with a trailing "/", so relativeToLogDir can strip it as a plain text
   * prefix.
   */
  private final String _absLogDir;
  private final File _pluginDir;
  private final String _absPluginDir;
  private final FileFilter _filter;
  private final FileFilter _pluginFilter;

  /**
   * Construct a LogArchiver.
   *
   * @param bbRootDir  The bb root directory.
   */
  public LogArchiver(File bbRootDir) {
    _logDir = new File(bbRootDir, "logs");
    _absLogDir = PlatformUtil.convertToForwardSlashes(_logDir) + "/";
    _filter = new LogFileFilter();

    try {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      PlugInManager plugInManager = PlugInManagerFactory.getInstance();
      // Failing to resolve the plug-ins directory makes construction fail with a RuntimeException.
      _pluginDir = plugInManager.getPlugInsDirectory(vi);
      _absPluginDir = PlatformUtil.convertToForwardSlashes(_pluginDir) + "/";
      _pluginFilter = new PluginLogFilter();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create the log file archive and then delete the files.
   *
   * @throws RuntimeException
   *            if there was an I/O error during the archive operation.
   */
  public File run() {
    try {
      Map<String, File> zipPaths = findLogFilesToArchive();
      File targetFile = archiveLogFiles(zipPaths);
      // Apache logs are truncated only after the zip is written, so their contents are archived
      // first. Deletion also runs only after a successful archive.
      truncateApacheLogs();
      deleteLogFiles(zipPaths);
      return targetFile;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Map<String, File> findLogFilesToArchive() {
    Map<String, File> zipPaths = new HashMap<String, File>();
    List<String> logFiles = new ArrayList<String>();

    // Platform logs
    logFiles.addAll(Arrays.asList(FileUtilEx.getDeepDirectoryListing(_logDir, _filter)));

    // Plug-in logs (only executed by backend processor)
    if (BackendProcessUtil.isBackendProcessor())
      logFiles.addAll(Arrays.asList(FileUtilEx.getDeepDirectoryListing(_pluginDir, _pluginFilter)));

    // Create zip path name for each log file then add it
    for (String absLogPath : logFiles) {
      String relLogPath = relativeToLogDir(absLogPath);
      // Keys double as the entry names inside the zip, e.g. "logs/install/x.log" or
      // "logs/plugins/p/config/logs/y.log".
      zipPaths.put("logs/" + relLogPath, new File(absLogPath));
    }
    return zipPaths;
  }

  /**
   * @return The FileFilter used to filter out invalid log files
   */
  protected FileFilter getLogFileFilter() {
    return _filter;
  }

  /**
   * @return The plugin log filter.
   */
  protected FileFilter getPluginLogFilter() {
    return _pluginFilter;
  }

  private String relativeToLogDir(String absLogPath) {
    // Strips the logs directory prefix, or maps the plug-ins directory to "plugins/". Files
    // elsewhere keep their absolute path.
    return PlatformUtil.convertToForwardSlashes(absLogPath).replace(_absLogDir, "").replace(_absPluginDir, "plugins/");
  }

  private File archiveLogFiles(Map<String, File> zipPaths) throws IOException {
    // Ensure the log archives directory exists.
    File targetFile = getTargetFile();
    // Creates the archives directory. The millisecond-based name keeps successive archives from
    // sharing a name.
    FileUtil.makeDirs(targetFile);

    ZipUtil.Default.zipFiles(targetFile, zipPaths);
    return targetFile;
  }

  /**
   * @return The zip file the log archive is written to.
   */
  protected File getTargetFile() {
    String targetName = String.format("%d_bblogs.zip", System.currentTimeMillis());
    return new File(_logDir, "archives/" + targetName);
  }

  private void deleteLogFiles(Map<String, File> zipPaths) {
    // Delete all log files except Apache because they are truncated instead
    for (File archivedLogFile : zipPaths.values()) {
      String relativePath = relativeToLogDir(archivedLogFile.getAbsolutePath());
      // Apache logs stay in place because truncateApacheLogs has already emptied them.
      if (APACHE_LOGS.contains(relativePath))
        continue;
      archivedLogFile.delete();
    }
  }

  /**
   * Truncate the Apache log files
   */
  public void truncateApacheLogs() throws IOException {
    // On Windows Apache logs are neither truncated nor deleted, yet they are still archived.
    if (PlatformUtil.osIsWindows()) {
      return;
    }

    for (String logPath : APACHE_LOGS) {
      File logFile = new File(_logDir, logPath);
      FileUtilEx.truncateFile(logFile);
    }
  }

  /**
   * Chooses which platform log files to archive. The today strings are fixed at construction, so a
   * long-lived filter keeps the date it was built on.
   */
  private class LogFileFilter implements FileFilter {

    private final String _todayShort;
    private final String _todayLong;
    private final String _todayLongHyphen;
    private final String _todayLongUnderscore;

    public LogFileFilter() {
      Date today = new Date();
      _todayShort = new SimpleDateFormat("yyMMdd").format(today);
      _todayLong = new SimpleDateFormat("yyyyMMdd").format(today);
      _todayLongHyphen = new SimpleDateFormat("yyyy-MM-dd").format(today);
      _todayLongUnderscore = new SimpleDateFormat("yyyy_MM_dd").format(today);
    }

    /**
     * Accept the log file if it doesn't have today's date in its name, it's not in the archives directory,
     * and it is an Apache log, or doesn't end in .lck and has a date stamp or is a known unmanaged log file.
     */
    @Override
    public boolean accept(File file) {
      if (file.isDirectory())
        return false;

      // does not contain today's date
      String fileName = file.getName();
      // Files carrying today's date are skipped because they may still be in use.
      if (fileName.contains(_todayShort) || fileName.contains(_todayLong) || fileName.contains(_todayLongHyphen)
          || fileName.contains(_todayLongUnderscore))
        return false;

      // not the archives directory
      String relativePath = relativeToLogDir(file.getAbsolutePath());

      // Excludes earlier zips so archives are never archived again.
      if (relativePath.startsWith("archives/"))
        return false;

      // This is an Apache log
      if (APACHE_LOGS.contains(relativePath)) {
        // Apache logs are accepted before the .lck and date checks, so they need no date in their
        // name.
        return true;
      }

      // lock files
      if (fileName.endsWith(".lck")) {
        // Lock files are skipped even when they carry a date.
        return false;
      }

      // date time stamp in the name
      if (DATE_SHORT_OR_LONG.matcher(fileName).matches())
        return true;

      if (DATE_LONG_WITH_SEPARATOR.matcher(fileName).matches())
        return true;

      // 12 or 13 digit time stamp
      if (TIMESTAMP.matcher(fileName).matches())
        return true;

      // Unmanaged log files
      for (String prefix : UNMANAGED_LOG_PREFIXES) {
        if (relativePath.startsWith(prefix))
          return true;
      }

      return false;
    }
  }

  /**
   * Also applies the platform filter, so the date, lock and today rules hold for plug-in logs too.
   */
  private class PluginLogFilter implements FileFilter {

    /**
     * Accept files only if they qualify as logs and are located under the config/logs directory for a plug-in.
     */
    @Override
    public boolean accept(File file) {
      if (!_filter.accept(file)) {
        return false;
      }

      try {
        // Only files under the plug-ins directory
        if (!FileUtil.isFileInsideDirectory(_pluginDir, file)) {
          return false;
        }

        // Only files under a plug-ins/{plugin}/config/logs/ directory
        String relPath = PlatformUtil.convertToForwardSlashes(FileUtil.getRelativePathName(_pluginDir, file));
        // Path is relative to the plug-ins directory, e.g. "myplugin/config/logs/a_20110515.log".
        return PLUGIN_LOG_FILTER.matcher(relPath).matches();
      } catch (IOException e) {
        LogServiceFactory.getInstance().logError("Error", e);
        return false;
      }
    }
  }

}
