package blackboard.platform.integration.announcement;

import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentAnnouncement;
import blackboard.platform.deployment.service.impl.DeploymentAnnouncementDbMap;
import blackboard.platform.integration.IntegrationException;

import java.sql.Connection;
import java.util.List;

/**
 * Handles the course announcements that a deployment posted.
 */
public class DeploymentAnnouncementHandler
{
  /**
   * Delete the course announcements of the deployment and the records that link them to it.
   *
   * @param con the connection to use, or null for a connection of its own.
   */
  public void deleteCourseAnnouncement(Deployment deployment, Connection con) throws IntegrationException
  {
    try
    {
      // The link rows are read before anything is deleted: once they are gone, nothing here can
      // find the announcements.
      SimpleSelectQuery select = new SimpleSelectQuery(DeploymentAnnouncementDbMap.MAP);
      select.addWhere("deploymentId", deployment.getId());
      select.run(con);
      List<DeploymentAnnouncement> announcements = select.getResults();
      for (DeploymentAnnouncement announcement : announcements)
      {
        AnnouncementDbPersister.Default.getInstance().deleteById(announcement.getAnnouncementId(), con);
      }
      // The link rows go last, once every announcement they point to is deleted.
      SimpleDeleteQuery delete = new SimpleDeleteQuery(DeploymentAnnouncementDbMap.MAP);
      delete.addWhere("deploymentId", deployment.getId());
      delete.run(con);
    }
    catch (PersistenceException e)
    {
      // Persistence failures surface as the unchecked IntegrationException, with the deployment id
      // and the error text in the message.
      throw new IntegrationException("Unable to delete the announcements of deployment " + deployment.getId() + ": " + e);
    }
  }
}
