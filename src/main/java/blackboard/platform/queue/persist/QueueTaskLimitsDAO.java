/*
 * Stores one limits record per task type: getTaskTypeLimit matches a single row on the task type,
 * and setTaskGlobalConcurrency updates that record or builds a new one for the type, then persists
 * it. The one shared instance is reached through Factory.
 */
package blackboard.platform.queue.persist;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.queue.data.QueueTaskLimits;

public class QueueTaskLimitsDAO
        extends SimpleDAO<QueueTaskLimits>
{

   private QueueTaskLimitsDAO()
   {
      super(QueueTaskLimits.class);
   }

   public QueueTaskLimits getTaskTypeLimit(String taskType)
           throws KeyNotFoundException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere("taskType", taskType);
      return getDAOSupport().load(query);
   }

   public void setTaskGlobalConcurrency(String taskType, Integer maxConcurrentGlobally)
   {
      QueueTaskLimits limit;
      try
      {
         // The lookup goes through the Factory instance. When no row exists, KeyNotFoundException
         // sends control to the catch, which starts a new record for this task type.
         limit = Factory.getInstance().getTaskTypeLimit(taskType);
      }
      catch (KeyNotFoundException e)
      {
         limit = new QueueTaskLimits();
         limit.setTaskType(taskType);
      }

      limit.setMaxConcurrentGlobally(maxConcurrentGlobally);
      persist(limit);
   }

   public static final IFactory<QueueTaskLimitsDAO> Factory = SingletonFactory.<QueueTaskLimitsDAO>getFactory(new QueueTaskLimitsDAO());
}
