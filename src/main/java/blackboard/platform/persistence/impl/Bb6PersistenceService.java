package blackboard.platform.persistence.impl;

import blackboard.base.InitializationException;
import blackboard.base.NestedRuntimeException;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.XmlContainer;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.impl.config.PersistenceManagerConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;

/**
 * Admin and stats containers are resolved lazily on first use and then kept for the life of the
 * service.
 */
public class Bb6PersistenceService implements PersistenceService
{
  /**
   * Name of property that specifies directories that contain persistence manager binding files.
   */
  protected static final String BINDINGS_PROPERTY_NAME = "blackboard.service.persistence.param.bindings";

  /**
   *  Manager for XML persistence
   */
  private BbPersistenceManager _pmXml = null;

  /**
   * Context manager used to obtain context information
   */
  private ContextManager _cm = null;

  /**
   * Container reference for admin database
   */
  private DatabaseContainer _adminDbContainer;
  
  /**
   * Container reference for stats database
   */
  private DatabaseContainer _statsDbContainer;

  public void serviceInit(ConfigurationService configurationService)
        throws InitializationException
  {
    // Add file-based persistence manager configuration (if any)
    File[] pmConfigFiles = configurationService.getConfiguredFiles(BINDINGS_PROPERTY_NAME, true);
    // Every configured bindings file is added in the order returned; an empty array adds nothing.
    for (File pmConfigFile : pmConfigFiles)
      PersistenceManagerConfig.addBindingsFromFile(pmConfigFile.getAbsolutePath());
  }

  public Class<?> getServiceInterface()
  {
    return PersistenceService.class;
  }

  /**
   * Shuts down the shared EhCache service so its threads and resources do not outlive the
   * platform.
   */
  public void serviceShutdown()
  {
    // Don't leak EhCache resources
    CacheEhService.Factory.getInstance().shutdown();
  }

  /**
   * Returns the persistence manager for the current virtual installation.
   * 
   * @return persistence manager
   */
  public BbPersistenceManager getDbPersistenceManager()
  {
    try
    {
      // Resolved per call from the current context, so each virtual installation gets its own
      // manager.
      ContextManager cm = getContextManager();
      VirtualInstallation vi = cm.getContext().getVirtualInstallation();     
      return(BbPersistenceManager.getInstance(vi));
    }
    catch (Exception bbe)
    {
      // Any lookup failure, including a missing context, is rethrown unchecked with the cause
      // attached.
      throw new RuntimeException("Failed to retrieve BbPersistenceManager instance.", bbe);
    }
  }

  /**
   * Returns the persistence manager for the admin database.
   * 
   * @return persistence manager
   */
  public BbPersistenceManager getAdministrativeDbPersistenceManager() 
  {
    try
    {
      // Lazy init is unsynchronized; concurrent first calls may each resolve the container, which
      // is then overwritten.
      if (_adminDbContainer == null )
        _adminDbContainer = DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());  
      return(BbPersistenceManager.getInstance(_adminDbContainer));
    }
    catch (Exception bbe)
    {
      throw new RuntimeException("Failed to retrieve BbPersistenceManager instance.", bbe);
    }
  }

  /**
   * Returns the persistence manager for the stats database.
   * 
   * @return persistence manager
   */
  public BbPersistenceManager getStatsDbPersistenceManager() 
  {
    try
    {
      // Same lazy pattern as the admin container: resolved once, then reused.
      if (_statsDbContainer == null )
      {
        _statsDbContainer = DatabaseContainer.getDefaultStatsInstance();
      }
      return(BbPersistenceManager.getInstance(_statsDbContainer));
    }
    catch (Exception bbe)
    {
      throw new RuntimeException("Failed to retrieve BbPersistenceManager instance.", bbe);
    }
  }
  
  private ContextManager getContextManager()
  {
    if(_cm == null)
    {
      _cm = ContextManagerFactory.getInstance();
    }
    return(_cm);            
  }
  
  public BbPersistenceManager getXmlPersistenceManager()
  {
    // The XML manager itself is cached, unlike the database managers, which are fetched per call.
    if (_pmXml == null)
    {
      try
      {            
        _pmXml = BbPersistenceManager.getInstance(XmlContainer.getDefaultInstance());            
      }
      catch(Exception e)
      {
        throw new NestedRuntimeException("Problem getting XmlPersistenceManager",e);
      }
    }
    return _pmXml;
  }
}
