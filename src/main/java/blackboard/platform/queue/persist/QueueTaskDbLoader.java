package blackboard.platform.queue.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.queue.data.QueueTask;

import java.util.List;

/**
 * Read-only access to queued tasks. The list loaders differ in which columns they fill: loadAll
 * leaves results unset, loadAllLight also leaves arguments unset, so tasks from either should not
 * be written back as if complete.
 */
public interface QueueTaskDbLoader
        extends Loader
{
   /**
    * Loads the queue task with the associated Id.
    * <p>
    * If the id does not refer to a task, a
    * KeyNotFoundException will be thrown.
    *
    * @param objId  the id of the task to load.
    * @return       a QueueTask object.
    * @throws KeyNotFoundException if the task cannot be found.
    * @throws PersistenceException if the task cannot be loaded.
    */
   QueueTask loadById(Id objId)
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all of the queue tasks, but does not load the results.
    *
    * @return a list of all queue tasks.
    * @throws KeyNotFoundException if no task can be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadAll()
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all of the queue tasks, but does not load the arguments and results.
    *
    * @return a list of all queue tasks.
    * @throws KeyNotFoundException if tasks cannot be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadAllLight()
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all tasks in the queue according to entry node and state.
    *
    * @param strNodeName  the node to load tasks for
    * @param state        the specific status
    * @return a list of all queue task.
    * @throws KeyNotFoundException if the tasks cannot be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadByEntryNodeAndStatus(String strNodeName,
                                            QueueTask.Status state)
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all tasks in the queue on a processing node according to state.
    *
    * @param strNodeName  the node to load tasks for
    * @param state        the specific status
    * @return a list of all queue task.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadByProcessingNodeAndStatus(String strNodeName,
                                                 QueueTask.Status state)
           throws PersistenceException;

   /**
    * Loads all tasks by status in the queue.
    *
    * @param status the specific status
    * @return a list of all queue task Ids.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<Id> loadByStatus(QueueTask.Status status)
           throws PersistenceException;

   /**
    * Loads all tasks by type in the queue.
    *
    * @param strTaskType the specific type
    * @return a list of all queue task.
    * @throws KeyNotFoundException if the tasks cannot be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadByType(String strTaskType)
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all tasks by type and states in the queue.
    *
    * @param states       the specific statuses
    * @param strTaskType  the specific type
    * @return a list of all queue task.
    * @throws KeyNotFoundException if the tasks cannot be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadByStatusAndType(QueueTask.Status[] states,
                                       String strTaskType)
           throws KeyNotFoundException, PersistenceException;

   /**
    * Loads all waiting tasks where title contains like
    *
    * @param strTitle string
    * @return a list of all queue task.
    * @throws KeyNotFoundException if the tasks cannot be found.
    * @throws PersistenceException if the tasks cannot be loaded.
    */
   List<QueueTask> loadWaitingByTitle(String strTitle)
           throws KeyNotFoundException, PersistenceException;

   /**
    * Lookup key under which the loader implementation is registered; Default resolves
    * QueueTaskDbLoader through it, so renaming this string detaches callers from the
    * implementation.
    */
   public static final String TYPE = "QueueTaskDbLoader";
   /**
    * Shared factory that callers use to obtain the loader instead of constructing an
    * implementation directly.
    */
   public static final DbLoaderFactory<QueueTaskDbLoader> Default =
           DbLoaderFactory.newInstance(QueueTaskDbLoader.class, TYPE);
}
