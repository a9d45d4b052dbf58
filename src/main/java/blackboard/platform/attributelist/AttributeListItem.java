/*
 * Gives read access to one attribute list item: its base object's id and data type, its attribute
 * values and names, and those values as an object, with an overload taking a reference id
 * attribute name.
 */
package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Map;
import java.util.Set;

/**
 * Contract of {@link blackboard.platform.attributelist.AttributeListItemImpl}.
 */
public interface AttributeListItem
{
  public Id getBaseObjectId();

  public Map<String, Object> getValues();

  public Set<String> getAttributeNames();

  public DataType getBaseDataType();

  public Object getValuesAsObject();

  public Object getValuesAsObject(String referenceIdAttributeName);
}
