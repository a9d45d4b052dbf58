package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;

import java.io.File;
import java.util.Calendar;

/**
 * A Snapshot of the system environment.
 * 
 */
@PublicAPI
public interface SystemSnapshot
{
  /**
   * Gets the time of the Snapshot
   * 
   * @return the time of the SystemSnapshot
   */
  public Calendar getTime();

  /**
   * Gets the hostname
   * 
   * @return the hostname where the snapshot was taken.
   */
  public String getHostname();

  /**
   * Gets the File of the Snapshot archive.
   * 
   * @return File of the SystemSnapshot
   */
  public File getFile();
}
