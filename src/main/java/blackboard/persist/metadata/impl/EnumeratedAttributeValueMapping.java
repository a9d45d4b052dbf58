package blackboard.persist.metadata.impl;

import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps an enumerated attribute to a single id column, translating between stored enum ids and enum
 * values of its definition.
 */
public class EnumeratedAttributeValueMapping
  extends AbstractMapping
{
  private final EnumeratedAttributeDefinitionImpl _definition;
  private final IdMapping _idMapping;

  public EnumeratedAttributeValueMapping(EnumeratedAttributeDefinition definition, Mapping.Use eInsertUse, Mapping.Use eUpdateUse)
  {
    this(definition.getName(), definition.getColumnName(), definition, eInsertUse, eUpdateUse);
  }

  public EnumeratedAttributeValueMapping(String name, String columnName, EnumeratedAttributeDefinition definition, Mapping.Use eInsertUse, Mapping.Use eUpdateUse)
  {
    super(name, eInsertUse, eUpdateUse, false);

    // The column holds the enum value's id, so all column, statement and XML work is delegated to
    // an id mapping.
    this._idMapping = new IdMapping(name, CustomEnumeratedValue.DATA_TYPE, columnName, eInsertUse, eUpdateUse, false);

    // Casts to the implementation class; a definition of another implementation fails here with
    // ClassCastException.
    this._definition = ((EnumeratedAttributeDefinitionImpl)definition);
  }

  public EnumeratedAttributeDefinition getDefinition()
  {
    return this._definition;
  }

  public String[] getColumns()
  {
    return this._idMapping.getColumns();
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException, PersistenceException
  {
    // A null column gives a null value rather than a lookup with a null id.
    Id enumId = (Id)this._idMapping.unmarshall(container, rst, strTableAlias);
    Object value;
    if (null != enumId)
    {
      value = this._definition.fromEnumId(enumId).getEnumValue();
    }
    else
    {
      value = null;
    }
    return value;
  }

  /**
   * Unlike the result-set variant, this returns the enumerated value object itself and passes a
   * null id straight to the definition.
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    Id enumId = (Id)this._idMapping.unmarshall(container, stmt, nStartPos);
    return this._definition.fromEnumId(enumId);
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException
  {
    // Objects the definition cannot resolve bind as a null id.
    CustomEnumeratedValue value = (CustomEnumeratedValue)this._definition.fromEnumValue(obj);
    return this._idMapping.marshall(container, stmt, nStartPos, null == value ? null : value.getId());
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
    throws SQLException
  {
    this._idMapping.registerOutParameter(stmt, nStartPos);
  }

  /**
   * No null check here, so an element without an id depends on how the definition treats a null
   * id.
   */
  public Object unmarshall(Element element) throws PersistenceException
  {
    Id enumId = (Id)this._idMapping.unmarshall(element);
    return this._definition.fromEnumId(enumId).getEnumValue();
  }

  /**
   * An object the definition cannot resolve marshalls as a null id, like the statement marshall.
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    CustomEnumeratedValue value = (CustomEnumeratedValue)this._definition.fromEnumValue(obj);
    Id id = null == value ? null : value.getId();
    return this._idMapping.marshall(doc, id);
  }
}
