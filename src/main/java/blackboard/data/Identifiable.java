package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Interface implemented by all classes with ID fields.
 *
 */
@PublicAPI
public interface Identifiable
{
  /**
   * @return the id
   */
  Id getId();

  /**
   * @param id the id to set
   */
  void setId(Id id);

  /**
   * Identifies the kind of object an id belongs to.
   */
  DataType getDataType();

}
