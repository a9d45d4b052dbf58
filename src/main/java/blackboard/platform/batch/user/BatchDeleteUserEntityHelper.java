package blackboard.platform.batch.user;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.batch.BatchSuccess;

/**
 * Helper of the delete-users feed: each row names a user, who is removed.
 */
public class BatchDeleteUserEntityHelper extends BatchUserEntityHelper
{
  @Override
  public BatchSuccess persist(Object target, Object extras) throws PersistenceException
  {
    // Only the user name goes to remove, as a one-cell row; no other field of the target is read.
    return remove(new String[] { ((User) target).getUserName() }, extras);
  }
}
