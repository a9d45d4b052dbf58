/*
 * Implements DataTypeExtension with all four accessors returning null, so a subclass inherits null
 * for any accessor it does not override.
 */
package blackboard.persist.datatypeext;

import blackboard.persist.DataType;
import blackboard.persist.metadata.service.EntityTypeRegistry;

public class AbstractDataTypeExtension
  implements DataTypeExtension
{
  public EntityTypeRegistry.EntityRecord getEntityRecord()
  {
    return null;
  }

  public DataType getDataType()
  {
    return null;
  }

  public String getKey()
  {
    return null;
  }

  public String getDisplayName()
  {
    return null;
  }
}
