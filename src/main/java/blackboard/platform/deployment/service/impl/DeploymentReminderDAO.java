/*
 * Provides a SimpleDAO for DeploymentReminder rows with two queries: the reminders of one
 * deployment, and the reminders that are due now. get() returns a new DAO on each call, since the
 * constructor is private.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DAO for DeploymentReminder
 */
public class DeploymentReminderDAO extends SimpleDAO<DeploymentReminder>
{
  public static DeploymentReminderDAO get()
  {
    return new DeploymentReminderDAO();
  }

  private DeploymentReminderDAO()
  {
    super(DeploymentReminder.class);
  }

  public List<DeploymentReminder> loadByDeployment(Deployment deployment)
  {
    DAOSupport<DeploymentReminder> daoSupport = getDAOSupport();
    SimpleSelectQuery q = new SimpleSelectQuery(daoSupport.getMap(), "o");
    // Filters by the deployment's id on the deploymentId def; the alias "o" names the reminder
    // object in the query.
    q.getCriteria().add(q.getCriteria().equal("deploymentId", deployment.getId()));
    return daoSupport.loadList(q);
  }

  /**
   * The repeating reminders whose interval has passed.
   */
  public List<DeploymentReminder> getActiveReminders()
  {
    // Takes one clock reading for the whole pass, so every reminder is judged against the same
    // moment; the filtering happens in memory over loadAll, not in SQL.
    Calendar now = Calendar.getInstance();
    List<DeploymentReminder> active = new ArrayList<DeploymentReminder>();
    for (DeploymentReminder reminder : loadAll())
    {
      if (reminder.isDue(now))
      {
        active.add(reminder);
      }
    }
    return active;
  }
}
