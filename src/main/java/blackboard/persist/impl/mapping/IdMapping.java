package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlId;
import blackboard.persist.impl.Bb5Util;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps an Id either to one column (new style) or to a pair of key columns (old style); the style
 * decides how many columns and statement positions are used.
 */
public class IdMapping
  extends AbstractMapping
{
  /**
   * Created a mapping for a data type of ID that is mapped to a single column in the resultset
   *
   * @param strName Name of this column mapping.
   * @param dataType traverser data type
   */
  public IdMapping(String strName, DataType dataType, String pk1ColumnName,
      Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _dataType = dataType;
    _pk1ColumnName = pk1ColumnName;
    _isNewStyle = true;
  }

 /**
   * Creates a mapping for a data type of ID that is mapped to a multiple columns in the resultset
   *
   * @param strName Name of this column mapping.
   * @param dataType traverser data type
   */
  public IdMapping(String strName, DataType dataType, String pk1ColumnName, String pk2ColumnName,
      Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _dataType = dataType;
    _pk1ColumnName = pk1ColumnName;
    _pk2ColumnName = pk2ColumnName;
    _isNewStyle = false;
  }
  
  public DataType getDataType()
  {
    return(_dataType);
  }
  
  /**
   * The column count returned here matches the number of positions marshall fills: one for new
   * style, two for old style.
   */
  @Override
  public String[] getColumns()
  {
    if (_isNewStyle)
    {
      String[] columns = { _pk1ColumnName };
      return columns;
    }
    else
    {
      String[] columns = { _pk1ColumnName, _pk2ColumnName };
      return columns;
    }
  }

  /**
   * Reads the id from the column(s) of this mapping, prefixed with the given table alias.
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String tableAlias)
    throws SQLException, PersistenceException
  {
    if (_isNewStyle)
    {
      // The column name is prefixed with the table alias so joined queries read this table's
      // column.
      return Bb5Util.unmarshallId(rst, buildColumnName(tableAlias, _pk1ColumnName), _dataType, container);
    }
    
    String pk1ColumnName = buildColumnName(tableAlias, _pk1ColumnName);
    String pk2ColumnName = buildColumnName(tableAlias, _pk2ColumnName);
    Object result = Bb5Util.unmarshallId(rst, pk1ColumnName, pk2ColumnName, _dataType, container);
    return result;
  }

  /**
   * If multiple columns are used for a persistable class, then we need to read
   * two columns for the PK.
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    if (_isNewStyle)
    {
      return Bb5Util.unmarshallId(stmt, nStartPos, _dataType, container);
    }
    
    // Old-style ids occupy two consecutive out positions, nStartPos and nStartPos + 1.
    Object result = Bb5Util.unmarshallId(stmt, nStartPos, nStartPos + 1, _dataType, container);
    return(result);
  }

  /**
   * If multiple columns are used for a persistable class, then we need to append
   * two columns for the PK.
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException
  {
    // The return value tells the caller how many parameter positions were used, so the next
    // mapping binds after them.
    if (_isNewStyle)
    {
      Bb5Util.setId(stmt, nStartPos, (Id) obj);
      return 1;
    }
    
    Bb5Util.setId(stmt, nStartPos, nStartPos + 1, (Id) obj);
    return 2;
  }

  /**
   * If multiple columns are used for a persistable class, then we need to append
   * two columns for the PK.
   */
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException
  {
    // Both id columns are registered as BIGINT, matching the one or two positions used by
    // marshall.
    if (_isNewStyle)
    {
      stmt.registerOutParameter(nStartPos, Types.BIGINT);
    }
    else
    {
      stmt.registerOutParameter(nStartPos, Types.BIGINT);
      stmt.registerOutParameter(nStartPos + 1, Types.BIGINT);
    }
  }
  
  
  
  ////////////////////////////////////////////////////////////////////////////////////
  // XML Processing
  ////////////////////////////////////////////////////////////////////////////////////
  private static final String DATA_TYPE_XML = "data-type";
  
  /**
   * Unmarshalls an Id from the Xml.
   * 
   * This method calls getRootElement.  See that method for information about
   * the XML data represented by this Mapping.
   * 
   * @param e xml to unmarshall.
   * @return unmarshalled Id, or Id.UNSET_ID if the element has no value.
   * @throws PersistenceException if there is a problem with the data.
   */
  @Override
  public Object unmarshall(Element e) throws PersistenceException
  {
    // Might get called with the root Element or with the column that represents this field
    Element target = getRootElement(e);
    String value = XmlUtil.getElementValue(target);
    
    // An element with no text reads as Id.UNSET_ID rather than null.
    if(StringUtil.isEmpty(value))
    {
      return Id.UNSET_ID;
    }
    
    Id id = XmlId.generateId(getDataType(), value);
    
    return id;
  }
  
  /**
   * Marshalls an existing Id to an Xml element.
   * 
   * @param doc document to place the marshalled data in.
   * @param obj Id to marshall to xml, if null nothing is done.
   * @throws PersistenceException 
   */
  @Override
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    Id id = (Id)obj;

    // If there is no object skip this marshall
    if(id != null && id.getIsSet())
    {
      Element e = XmlUtil.buildElement(doc, getName(), id.toExternalString());
      // The data type name is stored beside the external id string.
      e.setAttribute(DATA_TYPE_XML, id.getDataType().getName());
      
      return e;
    }
    
    return null;
  }

  private String _pk1ColumnName = null;
  private String _pk2ColumnName = null;
  private DataType _dataType = null;
  private boolean _isNewStyle = true;
}
