/*
 * Data object for one criterion of an advanced list: an entity type, an attribute name, an
 * operator and any number of string values, linked to its list definition by id. Values are held
 * in a list owned by the criterion, which addValue adds to.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * One criterion of an advanced list: an attribute of an entity compared with values.
 */
public class ListCriterion extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(ListCriterion.class);

  public enum Operator
  {
    /**
     * The six comparisons a criterion can apply; a new criterion starts as EQUALS.
     */
    EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, GREATER_THAN, LESS_THAN
  }

  private Id _listDefinitionId = Id.UNSET_ID;
  private String _entityType;
  private String _attributeName;
  private Operator _operator = Operator.EQUALS;
  /**
   * Final and created up front, so getValues never returns null; the live list is returned, so
   * changes made through it alter this criterion.
   */
  private final List<String> _values = new ArrayList<String>();

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getListDefinitionId()
  {
    return _listDefinitionId;
  }

  public void setListDefinitionId(Id listDefinitionId)
  {
    _listDefinitionId = listDefinitionId;
  }

  public String getEntityType()
  {
    return _entityType;
  }

  public void setEntityType(String entityType)
  {
    _entityType = entityType;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName(String attributeName)
  {
    _attributeName = attributeName;
  }

  public Operator getOperator()
  {
    return _operator;
  }

  public void setOperator(Operator operator)
  {
    _operator = operator;
  }

  public List<String> getValues()
  {
    return _values;
  }

  public void addValue(String value)
  {
    _values.add(value);
  }
}
