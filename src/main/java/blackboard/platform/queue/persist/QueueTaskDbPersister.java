/*
 * Declares how queue tasks are saved and deleted by id, each operation with and without a caller's
 * connection; Default is the DbPersisterFactory built from this interface and TYPE, through which
 * implementations are obtained.
 */
package blackboard.platform.queue.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.queue.data.QueueTask;

import java.sql.Connection;

public interface QueueTaskDbPersister
        extends Persister
{
   void persist(QueueTask target)
           throws ValidationException, PersistenceException;

   void persist(QueueTask target, Connection con)
           throws ValidationException, PersistenceException;

   void deleteById(Id id)
           throws KeyNotFoundException, PersistenceException;

   void deleteById(Id id, Connection con)
           throws KeyNotFoundException, PersistenceException;

   public static final String TYPE = "QueueTaskDbPersister";
   public static final DbPersisterFactory<QueueTaskDbPersister> Default =
           DbPersisterFactory.newInstance(QueueTaskDbPersister.class, TYPE);
}
