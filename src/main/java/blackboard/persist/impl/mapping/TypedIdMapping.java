/*
 * Persists an Id as two columns, its value and its DataType, by delegating to an inner IdMapping
 * and DataTypeMapping that share this mapping's name, use flags and key flag. In SQL the id
 * occupies parameter nStartPos and the type occupies nStartPos + 1. Reads rebuild the Id from the
 * id column and then set its type from the type column. In XML the Id is one element whose text is
 * the external id string and whose attribute, named after the type column, holds the type.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlId;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapping used to persist {@link blackboard.persist.Id} objects that
 * include DataType information.
 */
public class TypedIdMapping extends AbstractMapping
{

  /**
   * Constructor
   *
   * @param name            field name
   * @param idColumn        column name for Id
   * @param typeColumn      column name for Id's DataType
   * @param eInsertUse      insert behavior
   * @param eUpdateUse      update behavior
   * @param primaryKeyFlag  identifes mapping as [part of] the primary key
   */
  public TypedIdMapping(String name, String idColumn, String typeColumn,
                        Use eInsertUse, Use eUpdateUse, boolean primaryKeyFlag)
  {
    super(name, eInsertUse, eUpdateUse, primaryKeyFlag);
    // The inner IdMapping is given NULL_DATA_TYPE because the actual type comes from the separate
    // type column during unmarshall.
    _idMapping = new IdMapping(name, DataType.NULL_DATA_TYPE, idColumn, eInsertUse, eUpdateUse, primaryKeyFlag);
    _typeMapping = new DataTypeMapping(name, typeColumn, eInsertUse, eUpdateUse, primaryKeyFlag);
  }

  public Object unmarshall(Container c, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    Id id = (Id)_idMapping.unmarshall(c, rst, strTableAlias);
    // Both columns are read with the same table alias, and the type read from the second column
    // replaces the type on the unmarshalled Id.
    id.setDataType( (DataType)_typeMapping.unmarshall(c, rst, strTableAlias));
    return id;
  }

  public Object unmarshall(Container c, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    Id id = (Id)_idMapping.unmarshall(c, stmt, nStartPos);
    // Output parameters follow the same layout as input, with the id at nStartPos and the type in
    // the next slot.
    id.setDataType( (DataType)_typeMapping.unmarshall(c, stmt, nStartPos+1));
    return id;
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    _idMapping.marshall(container, stmt, nStartPos, obj);
    // A null obj binds a null type. With nStartPos 3, the id is bound at 3, the type at 4, and the
    // return of 2 makes the next mapping start at 5.
    _typeMapping.marshall(container, stmt, nStartPos+1, ((obj!=null)? ((Id)obj).getDataType(): null));
    return 2;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    _idMapping.registerOutParameter(stmt, nStartPos);
    _typeMapping.registerOutParameter(stmt, nStartPos+1);
  }

  public String[] getColumns()
  {
    // The column order is id first, then type, matching the parameter order used by marshall and
    // registerOutParameter.
    return new String[] {
        _idMapping.getColumns()[0],
        _typeMapping.getColumnName()
    };
  }

  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);

    String value = XmlUtil.getElementValue(target);
    // Empty element text yields null without reading the type attribute at all.
    if (StringUtil.isEmpty(value))
    {
      return null;
    }
    String typeColumn = _typeMapping.getColumnName();
    // The attribute name is the type column name, and its text is parsed back into a DataType by
    // the same mapping that wrote it.
    return XmlId.generateId((DataType)_typeMapping.convertToObject(target.getAttribute(typeColumn)), value);
  }

  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    Id id = (Id)obj;
    // The element text is toExternalString, which unmarshall(Element) later passes to
    // XmlId.generateId together with the parsed type.
    Element e = XmlUtil.buildElement(doc, getName(), id.toExternalString());
    String typeColumn = _typeMapping.getColumnName();
    e.setAttribute(typeColumn, _typeMapping.convertToString(id.getDataType()));
    return e;
  }

  private final IdMapping _idMapping;
  private final DataTypeMapping _typeMapping;
}
