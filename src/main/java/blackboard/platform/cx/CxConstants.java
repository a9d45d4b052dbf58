package blackboard.platform.cx;

/**
 * Common constants for use in the Course Copy and Export process.
 *
 */
public class CxConstants
{
  /**
   * The name of the archive directory.
   */
  public static final String ARCHIVE_DIR = "archive";

  /**
   * Used to designate a directory as an automatic archive.
   */
  public static final String AUTO_ARCHIVE_DIR = "/internal/autoArchive";

  /**
   * Directory name for private archives.
   */
  public static final String PRIVATE_ARCHIVES_DIR = "archives";

  /**
   * The file extension used by course export and import to hold log entries.
   */
  public static final String LOGFILE_EXTENSION = ".txt";

  /**
   * The file extension used by course export and import to hold detailed log entries.
   */
  public static final String DETAILED_LOGFILE_EXTENSION = "_detailed" + LOGFILE_EXTENSION;

  /**
   * name of folder to hold internal log files
   */
  public static final String INTERNAL_LOG_FOLDER = "internal_logs";
}
