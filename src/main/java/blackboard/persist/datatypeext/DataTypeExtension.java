/*
 * Contract for extensions found in the extension registry under EXTENSION_POINT, each giving a
 * key, a data type, an entity record and a display name.
 */
package blackboard.persist.datatypeext;

import blackboard.persist.DataType;
import blackboard.persist.metadata.service.EntityTypeRegistry;

public abstract interface DataTypeExtension
{
  public static final String EXTENSION_POINT = "blackboard.platform.dataTypeExtension";

  public abstract String getKey();

  public abstract DataType getDataType();

  public abstract EntityTypeRegistry.EntityRecord getEntityRecord();

  public abstract String getDisplayName();
}
