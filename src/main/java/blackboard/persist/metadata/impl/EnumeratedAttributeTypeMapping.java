/*
 * Maps a single foreign-key column to a whole EnumeratedAttributeType object. On reading, an inner
 * IdMapping turns the column into an Id, and when that Id is set the type is loaded through the
 * default EnumeratedAttributeTypeDbLoader. On writing, only the type's id is stored, or null for a
 * null type. A second inner IntegerMapping on the same column serves only to test whether the
 * column holds a value. Statement-based and XML-element forms are both handled by delegating to
 * these inner mappings.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.metadata.service.EnumeratedAttributeTypeDbLoader;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnumeratedAttributeTypeMapping extends AbstractMapping
{
  /**
   * Both inner mappings are built with this mapping's name and column, so they read and write the
   * same column in two different forms.
   */
  private final IdMapping _idMapping;
  private final IntegerMapping _integerMapping;
  
  public EnumeratedAttributeTypeMapping(String strName, String strPk1ColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse)
  {
    super(strName, eInsertUse, eUpdateUse, false);
    _idMapping = new IdMapping(strName, EnumeratedAttributeType.DATA_TYPE, strPk1ColumnName, eInsertUse, eUpdateUse, false);
    _integerMapping = new IntegerMapping(strName, strPk1ColumnName, eInsertUse, eUpdateUse, false);
  }

  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#getColumns()
   */
  @Override
  public String[] getColumns()
  {
    // The column list comes from the IdMapping, which was built on strPk1ColumnName.
    return _idMapping.getColumns();
  }

  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#unmarshall(blackboard.persist.Container, java.sql.ResultSet, java.lang.String)
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias ) throws SQLException, PersistenceException
  {
    EnumeratedAttributeType type = null;
    Id typeId = (Id)_idMapping.unmarshall(container, rst, strTableAlias);

    // A null Id and the unset Id both count as no type, so the loader is called only for a real id
    // and a row without a type yields null.
    if(typeId  != null && !typeId.equals(Id.UNSET_ID))
    {
      type = EnumeratedAttributeTypeDbLoader.Default.getInstance().loadById(typeId);
    }
  
    return type;
  }
  
  /**
   * Checks whether the foreign key column of this mapping is set.
   * @param container
   * @param rst
   * @param strTableAlias
   * @return true if the column holds a value.
   * @throws SQLException
   */
  public boolean isEnumeratedAttributeImpl(Container container, ResultSet rst, String strTableAlias ) throws SQLException
  {
    // Reading the column as an Integer avoids building an Id or loading the type; the result is
    // true only when that integer is non-null.
    Integer pk1Val = (Integer) _integerMapping.unmarshall(container, rst, strTableAlias);
    return (null != pk1Val);
  }

  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#unmarshall(blackboard.persist.Container, java.sql.CallableStatement, int)
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    EnumeratedAttributeType type = null;
    Id typeId = (Id)_idMapping.unmarshall( container, stmt, nStartPos );

    if(typeId  != null && !typeId.equals(Id.UNSET_ID))
    {
      // Same null and unset check as the ResultSet form, so both statement paths return null in
      // the same cases.
      type = EnumeratedAttributeTypeDbLoader.Default.getInstance().loadById(typeId);
    }
    return type;
  }


  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#marshall(blackboard.persist.Container, java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    EnumeratedAttributeType type = (EnumeratedAttributeType)obj; 
    return _idMapping.marshall(container, stmt, nStartPos, null == type ? null : type.getId());
  }

  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#registerOutParameter(java.sql.CallableStatement, int)
   */
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException
  {
    // The out parameter is registered by the IdMapping, matching the Id that the CallableStatement
    // unmarshall reads back.
    _idMapping.registerOutParameter(stmt, nStartPos);
  }

  @Override
  public Object unmarshall(Element e) throws PersistenceException
  {
    Id id = (Id) _idMapping.unmarshall(e);
    // The id read from the element is passed straight to the loader, which returns the type
    // object.
    return EnumeratedAttributeTypeDbLoader.Default.getInstance().loadById(id);
  }

  @Override
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    EnumeratedAttributeType type = (EnumeratedAttributeType) obj;
    // A null type writes a null id, like the statement marshall.
    Id id = null == type ? null : type.getId();
    
    return _idMapping.marshall(doc, id);
  }
}
