/*
 * Persists AnnouncementStatus records through the generic SimpleDAO support, and Factory hands out
 * one shared instance.
 */
package blackboard.persist.announcement.dao;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.announcement.AnnouncementStatus;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;

public class AnnouncementStatusDAO extends SimpleDAO<AnnouncementStatus>
{
  public AnnouncementStatusDAO()
  {
    super(AnnouncementStatus.class);
  }

  public void createAnnouncementStatus(AnnouncementStatus data)
      throws PersistenceRuntimeException
  {
    // Passes the record to the DAO support as is, with no checks of its own.
    getDAOSupport().persist(data);
  }

  public static IFactory<AnnouncementStatusDAO> Factory = SingletonFactory.getFactory(
      AnnouncementStatusDAO.class);
}
