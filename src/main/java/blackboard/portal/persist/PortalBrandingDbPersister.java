package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.PortalBranding;

/**
 * Persister for portal branding. It offers only persist and deleteById, and neither has a
 * Connection overload.
 */
public interface PortalBrandingDbPersister extends Persister
{
  /**
   * Registration key used by the factory below.
   */
  public static final String TYPE = "PortalBrandingDbPersister";

  /**
   * Shared factory keyed by TYPE.
   */
  public static final DbPersisterFactory<PortalBrandingDbPersister> Default =
      DbPersisterFactory.newInstance(PortalBrandingDbPersister.class, TYPE);

  /**
   * Saves the PortalBranding.
   *
   * @param portalBranding
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(PortalBranding portalBranding)
      throws ValidationException, PersistenceException;

  /**
   * Deletes the PortalBranding with the given id.
   *
   * @param id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;
}
