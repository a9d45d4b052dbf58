package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.LayoutFamily;

/**
 * Plain Loader for layout families. Unlike the caching loaders in this package it extends Loader,
 * and it offers no Connection overloads.
 */
public interface LayoutFamilyDbLoader extends Loader
{
  public static final String TYPE = "LayoutFamilyDbLoader";
  /**
   * Factory keyed by TYPE. Interface fields are implicitly public, so this field is visible to
   * callers.
   */
  static final DbLoaderFactory<LayoutFamilyDbLoader> Default =
      DbLoaderFactory.newInstance(LayoutFamilyDbLoader.class, TYPE);

  /**
   * Load the layout family associated with the given id
   *
   * @param id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public LayoutFamily loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the Layout Family that this Tab belongs to.
   *
   * @param tabId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public LayoutFamily loadByTabId(Id tabId)
      throws KeyNotFoundException, PersistenceException;
}
