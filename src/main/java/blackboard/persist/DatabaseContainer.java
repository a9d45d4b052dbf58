package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.db.BbDatabase;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.XSSUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Database container for persisting data objects from the database.
 * 
 */
@PublicAPI
public final class DatabaseContainer implements Container
{
  /**
   * hashmap for storing database containers by their canonical name
   */
  private final static Map<String, DatabaseContainer> _dcMap = new HashMap<String, DatabaseContainer>();

  /**
   * database in a database container
   */
  private BbDatabase _bbDatabase = null;

  /**
   * The database is assigned before the null check, but the exception keeps a null container from
   * ever being published.
   */
  private DatabaseContainer(BbDatabase bbDatabase)
  {
    _bbDatabase = bbDatabase;
    if(_bbDatabase == null)
    {
      throw new NullPointerException("Database cannot be null");
    }
  }

  /**
   * Retrieve the AppVersion of the underlying persistence container
   */
  @Override
  public AppVersion getAppVersion()
  {
    return _bbDatabase.getAppVersion();
  }

  /**
   * Gets the container's database
   */
  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }

  /**
   * Get a instance for the default container
   * 
   * @return DatabaseContainer instance
   */
  public static DatabaseContainer getDefaultInstance()
  {
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      // The container is keyed by the current virtual installation's BbUid, and any lookup failure
      // is wrapped as a RuntimeException.
      return getNamedInstance(cm.getContext().getVirtualInstallation().getBbUid());
    }
    catch (Exception e)
    {
      throw new RuntimeException("Failed to retrieve default database container" + " instance: " + e.getMessage(), e);
    }
  }

  /**
   * Get a instance for the name container
   * 
   * @param name
   *          database instance name
   * @return DatabaseContainer instance
   */
  public static DatabaseContainer getNamedInstance(String name)
  {
    // Access to the map is synchronised, so only one container is created and stored per name.
    synchronized (_dcMap)
    {
      DatabaseContainer dc = _dcMap.get(name);
      if(dc == null)
      {
        dc = new DatabaseContainer(BbDatabase.getInstance(name));
        _dcMap.put(name, dc);
      }
      return dc;
    }
  }

  /**
   * Get a default stats instance
   * 
   * @return DatabaseContainer instance
   */
  public static DatabaseContainer getDefaultStatsInstance()
  {
    BbDatabase bbStats = BbDatabase.getStatisticsDefaultInstance();
    // Statistics containers share the same map under a synthetic key, for example
    // "stats-<dbType>-template".
    String name = "stats-" + bbStats.getDatabaseType() + "-template";
    synchronized (_dcMap)
    {
      DatabaseContainer dc = _dcMap.get(name);

      if(dc == null)
      {
        dc = new DatabaseContainer(bbStats);
        _dcMap.put(name, dc);
      }
      return dc;
    }
  }

  /**
   * Generate a Id
   * 
   * @param dataType
   * @param key
   * @return Id an Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   */
  @Override
  public Id generateId(DataType dataType, String key) throws PersistenceException
  {
    try
    {
      // The UNSET_ID external string maps back to the shared UNSET_ID singleton rather than to a
      // new PkId. A null key throws NullPointerException, which is not caught here.
      if(key.equals(Id.UNSET_ID.toExternalString()))
      {
        return Id.UNSET_ID;
      }
      else
      {
        return new PkId(this, dataType, key);
      }
    }
    catch (IllegalArgumentException iae)
    {
      // The key is escaped because it is echoed into a localised message and may come from user
      // input.
      throw new PersistenceException(buildMessage(dataType, XSSUtil.escape(key)), iae);
    }
  }

  /**
   * Generate a Id from two primary key columns.
   * 
   * @param dataType
   * @param pkA
   * @param pkB
   * @return Id an Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   * @deprecated
   */
  @Override
  @Deprecated
  public Id generateId(DataType dataType, int pkA, int pkB) throws PersistenceException
  {
    try
    {
      return new PkId(this, dataType, pkA, pkB);
    }
    catch (IllegalArgumentException iae)
    {
      throw new PersistenceException(buildMessage(dataType, pkA), iae);
    }
  }

  /**
   * Generate a Id.
   * 
   * @param dataType
   * @param pk1
   * @return Id an Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   * @deprecated Use the long based version of the call to support larger id's
   */
  @Override
  @Deprecated
  public Id generateId(DataType dataType, int pk1) throws PersistenceException
  {
    return generateId(dataType, (long )pk1);
  }

  /**
   * Generate a Id.
   * 
   * @param dataType
   * @param pk1
   * @return Id an Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   */
  @Override
  public Id generateId(DataType dataType, long pk1) throws PersistenceException
  {
    try
    {
      return new PkId(this, dataType, pk1);
    }
    catch (IllegalArgumentException iae)
    {
      throw new PersistenceException(buildMessage(dataType, pk1), iae);
    }
  }

  /**
   * Determines if the specified Id is a valid for this database.
   * 
   * @param id
   *          the Id to check
   * @return <code>true</code> if the Id is valid; <code>false</code> otherwise.
   */
  @Override
  public boolean isValidId(Id id)
  {
    // The identity check means an Id generated by another container instance is rejected, even
    // when that container wraps the same database.
    return (id != null && id.isSet() && id.getContainer() == this && id instanceof PkId);
  }

  /**
   * Compares this container to another container
   * 
   * @param obj
   *          another container instance
   * @return true if they're equal
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof DatabaseContainer)
    {
      // Containers are equal only when they hold the same BbDatabase instance.
      return _bbDatabase == ((DatabaseContainer) obj)._bbDatabase;
    }
    return false;
  }

  /**
   * Retrieves hashCode of the underlying BbDatabase object. Since multiple containers have reference to the same BbDatabase object, this has to match.
   * 
   * @return hash code
   */
  @Override
  public int hashCode()
  {
    return _bbDatabase.hashCode();
  }

  /**
   * Builds up exception message
   * 
   * @param dataType
   * @param key
   * @return String final message
   */
  private String buildMessage(DataType dataType, Object key)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("platform");
    return bundle.getString("db.container.err.generate.id", dataType.toString(), key.toString());
  }
}
