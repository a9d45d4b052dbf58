package blackboard.platform.forms;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * A field whose value is the id of an object, entered and shown as the object's readable
 * identifier (a course id, a user name).
 */
public interface ILoadableId
{
  /**
   * The id of the object with the given readable identifier.
   */
  Id getLoadableId(String loadableId) throws PersistenceException;

  /**
   * The readable identifier of the object with the given id.
   */
  String getViewableIdentifier(Id id);
}
