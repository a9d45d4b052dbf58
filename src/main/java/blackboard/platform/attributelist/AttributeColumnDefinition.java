package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;

/**
 * One column of an attribute list: an attribute of the listed entity type and how it is shown.
 */
public interface AttributeColumnDefinition
{
  public DataType getListDataType();

  public PropertyAttributeDefinition getAttribute();

  public String getColumnName();

  public String getLabel();

  public int getPosition();

  public boolean isPermanent();

  public boolean isSortable();

  public boolean isInitialSort();

  public boolean isReference();

  /**
   * LockType declares no constants, so this can only return null.
   */
  public AttributeListTypes.LockType getLockType();

  /**
   * ColumnType has only Customized, so this returns that or null.
   */
  public AttributeListTypes.ColumnType getColumnType();
}
