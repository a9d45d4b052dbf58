/*
 * Loader contract for PaletteItem, with lookups by Id, by palette family and by internal handle,
 * plus refreshCache and getCacheFileName for a cache. Default fetches the loader by TYPE through
 * the persistence manager on each call.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.PaletteItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.navigation.impl.PaletteItemDbLoaderImpl}.
 */
public interface PaletteItemDbLoader extends Loader
{
  /**
   * Key that Default passes to getLoader; it must equal the registered name.
   */
  public static final String TYPE = "PaletteItemDbLoader";

  public PaletteItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of loadById, for a read on a connection the caller already holds.
   */
  public PaletteItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException even though it returns a List.
   */
  public List<PaletteItem> loadByPaletteFamily(String family) throws KeyNotFoundException, PersistenceException;

  public List<PaletteItem> loadByPaletteFamily(String family, Connection con) throws KeyNotFoundException, PersistenceException;

  public PaletteItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns nothing and declares no checked exception, so any failure appears only as an unchecked
   * exception.
   */
  public void refreshCache();

  public String getCacheFileName();

  public static final class Default
  {
    /**
     * The cast throws ClassCastException if the object registered under TYPE does not implement
     * this interface.
     */
    public static PaletteItemDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (PaletteItemDbLoader)pm.getLoader(TYPE);
    }
  }
}
