package blackboard.data.rubric;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates the display loader of an associated entity for the data types that a subclass supports.
 */
public abstract class BaseAssociatedEntityDisplayLoaderFactory
{
  /**
   * Starts empty; a subclass adds the data types it handles, and getLoader answers null for any
   * other type.
   */
  protected final Set<DataType> _supportedDataTypes = new HashSet<DataType>();

  /**
   * @return the loader of the entity, or null when its data type is not supported
   */
  public abstract AssociatedEntityDisplayLoader getLoader( DataType dataType, Id id ) throws Exception;
}
