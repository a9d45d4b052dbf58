package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * The RemoteDbContainer represents an B2 database that is remotely located. The
 * &apos;remote&apos; designation is used to indicate that Blackboard does not
 * own the instance so there is no management of any schema on the database.
 * Table names will be generated automatically and the matching schema must be
 * created in order for mappings to function.
 */
@PublicAPI
public class RemoteDbContainer implements Container {
  /**
   * The default instance of the RemoteDbContainer.
   */
  public static final RemoteDbContainer BB6X_CONTAINER = new RemoteDbContainer(new AppVersion("blackboard", "remote",
      "6.x"));

  /**
   * The default application version associated with this container
   */
  private final AppVersion _defaultAppVersion;

  /*****************************************************************************
   * Constructor
   * 
   * @param appVersion
   *          the application version to associate with the RemoteDbContainer.
   */
  public RemoteDbContainer(AppVersion appVersion) {
    // Stored as given; a null is not rejected.
    _defaultAppVersion = appVersion;
  }

  /**
   * @see blackboard.persist.Container#getAppVersion()
   */
  public AppVersion getAppVersion() {
    return _defaultAppVersion;
  }

  /**
   * Retrieves the default instance of a RemoteDbContainer.
   * 
   * @return the default instance.
   */
  public static RemoteDbContainer getDefaultInstance() {
    return BB6X_CONTAINER;
  }

  /**
   * @see blackboard.persist.Container#generateId(DataType, String)
   */
  public Id generateId(DataType dataType, String key) throws PersistenceException {
    try {
      // Any string format PkId accepts is allowed; a parse failure is turned into a checked
      // PersistenceException.
      return new PkId(this, dataType, key);
    }
    catch (IllegalArgumentException iae) {
      throw new PersistenceException("Unable to generate id. The provided key value is invalid", iae);
    }
  }

  /**
   * @see blackboard.persist.Container#generateId(DataType, int, int)
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1, int pk2) throws PersistenceException {
    try {
      return new PkId(this, dataType, pk1, pk2);
    }
    catch (IllegalArgumentException iae) {
      throw new PersistenceException("Unable to generate id. The provided key value(s) are invalid", iae);
    }
  }

  /**
   * @see blackboard.persist.Container#generateId(DataType, int)
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1) throws PersistenceException {
    // Widens to long and goes through the non-deprecated path, so pk2 becomes DEFAULT_PK2.
    return generateId(dataType, (long) pk1);
  }

  /**
   * @see blackboard.persist.Container#generateId(DataType, long)
   */
  public Id generateId(DataType dataType, long pk1) throws PersistenceException {
    try {
      return new PkId(this, dataType, pk1);
    }
    catch (IllegalArgumentException iae) {
      throw new PersistenceException("Unable to generate id. The provided key value(s) are invalid", iae);
    }
  }

  /**
   * @see blackboard.persist.Container#isValidId(blackboard.persist.Id)
   */
  public boolean isValidId(Id id) {
    // remote will not validate ids for ownership, all 'remote' ids fall within this container
    return id != null && id.isSet() && id instanceof PkId;
  }
}
