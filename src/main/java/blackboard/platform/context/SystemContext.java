package blackboard.platform.context;

import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;

/**
 * The system part of a context: the virtual host the work is done on and its virtual installation.
 */
public interface SystemContext
{
  /**
   * Both lookups can fail in the virtual system or in persistence, so callers must handle both
   * exceptions.
   */
  VirtualHost getVirtualHost() throws VirtualSystemException, PersistenceException;

  VirtualInstallation getVirtualInstallation() throws VirtualSystemException, PersistenceException;
}
