package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * The SystemSnapshotService environment
 * 
 */
@PublicAPI
public interface SystemSnapshotService
{

  /**
   * Creates a snapshot of the environment
   * 
   * @return {@link SystemSnapshot}
   * @throws IOException
   */
  SystemSnapshot createSnapshot() throws IOException;

  /**
   * Deletes a snapshot of the environment
   * 
   * @param fileName
   * @return true on success, false otherwise
   * @throws IOException
   */
  boolean deleteSnapshot(String fileName) throws IOException;

  /**
   * Creates a snapshot of the environment
   * 
   * @param event
   * @return {@link SystemSnapshot}
   * @throws IOException 
   */
  SystemSnapshot createSnapshot(MonitorEvent<?> event) throws IOException;

  /**
   * Gets all available {@link SystemSnapshot} on the local system
   * 
   * @return List of {@link SystemSnapshot}
   */
  List<SystemSnapshot> getSnapshots();

  /**
   * Retrieves a SystemSnapshot by a given time.
   * 
   * @param time
   * @return a SystemSnapshot
   * 
   * @throws FileNotFoundException
   */
  SystemSnapshot getSnapshot(Calendar time) throws FileNotFoundException;
}
