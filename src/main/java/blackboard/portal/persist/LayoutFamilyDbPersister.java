/*
 * Declares how a LayoutFamily is saved: one persist method that can fail with a
 * ValidationException or a PersistenceException, plus a shared Default factory built from this
 * interface and its TYPE name.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.LayoutFamily;

public interface LayoutFamilyDbPersister extends Persister
{
  /**
   * Passed with the interface class when Default is built, so changing this string changes what
   * that factory is created with.
   */
  public static final String TYPE = "LayoutFamilyDbPersister";
  
  static final DbPersisterFactory<LayoutFamilyDbPersister> Default =
      DbPersisterFactory.newInstance(LayoutFamilyDbPersister.class, TYPE);

  /**
   * Persists the given layout family.
   *
   * @param layout
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(LayoutFamily layout)
      throws ValidationException, PersistenceException;
}
