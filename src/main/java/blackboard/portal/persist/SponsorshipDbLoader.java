package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Sponsorship;

import java.sql.Connection;
import java.util.List;

/**
 * Caching loader for sponsorships, looked up by id, tab or area. Every method has a Connection
 * overload. The area is passed as a String.
 */
public interface SponsorshipDbLoader extends CachingLoader
{
  /**
   * Registration key used by the factory below.
   */
  public static final String TYPE = "SponsorshipDbLoader";

  /**
   * Shared factory keyed by TYPE.
   */
  public static final DbLoaderFactory<SponsorshipDbLoader> Default = DbLoaderFactory.newInstance(
      SponsorshipDbLoader.class, TYPE);

  /**
   * Loads a Sponsorship with the given id
   *
   * @param id
   * @return a Sponsorship
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Sponsorship loadById(Id id)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads a Sponsorship with the given id using the given connection
   *
   * @param id
   * @param connection
   * @return a Sponsorship
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Sponsorship loadById(Id id, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Sponsorships for the tab
   *
   * @param tabId
   * @return List of Sponsorships for the tab
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Sponsorship> loadByTabId(Id tabId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Sponsorships for the tab using the given connection
   *
   * @param tabId
   * @param connection
   * @return List of Sponsorships for the tab
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Sponsorship> loadByTabId(Id tabId, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Sponsorships for the area
   *
   * @param area
   * @return List of Sponsorships for the area
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Sponsorship> loadByArea(String area)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Sponsorships for the area using the given connection
   *
   * @param area
   * @param connection
   * @return List of Sponsorships for the area
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Sponsorship> loadByArea(String area, Connection connection)
      throws KeyNotFoundException ,PersistenceException;
}
