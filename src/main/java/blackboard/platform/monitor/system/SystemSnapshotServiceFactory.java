package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.system.impl.SystemSnapshotServiceImpl;

/**
 * Factory for getting singleton instance of SystemSnapshotService
 * 
 */
@PublicAPI
public final class SystemSnapshotServiceFactory
{
  /** The singleton instance */
  private static final SystemSnapshotService INSTANCE = new SystemSnapshotServiceImpl();

  /**
   * Private constructor
   */
  private SystemSnapshotServiceFactory()
  {   
  }

  /**
   * Retrieves the singleton instance.
   * @return  singleton instance
   */
  public synchronized static final SystemSnapshotService getInstance()
  {
    // Synchronization is not needed for correctness here, since the field is final and set during
    // class initialisation; every call returns the same object.
    return INSTANCE;
  }
}
