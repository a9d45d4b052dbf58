package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps the string value for a database column to a
 * BbEnum object and vice versa.
 */
public class BbEnumMapping extends OneColumnMapping
{
  /**
   * Keys are upper-cased by bind, so lookups from the database ignore case.
   */
  private final Map<String, BbEnum>                 _stringAsKey = new HashMap<String, BbEnum>();
  private final Map<BbEnum, String>                 _enumAsKey = new HashMap<BbEnum, String>();
  private final boolean _isInteger;
  private BbEnum                                    _defaultEnum;

  public BbEnumMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    this(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false);
  }

  /**
   * Constructs a new mapping.
   * 
   * @param name the property name of the bound class property
   * @param columnName the datbase column name to bind
   * @param insertUse the use of this property / field within a sql insert operation
   * @param updateUse the use of this property / field within a sql update operation
   * @param isPrimaryKey true if this column is the primary key for a table
   * @param isInteger true if the enum value is stored in an integer column.
   */
  public BbEnumMapping(String name, String columnName, Use insertUse, Use updateUse, boolean isPrimaryKey,
      boolean isInteger)
  {
    super(name, columnName, insertUse, updateUse, isPrimaryKey);
    _isInteger = isInteger;
  }

  public final Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // String.valueOf turns a null column into the text "null", which matches no bound key unless
    // one was bound as "null", so the default enum is returned.
    return stringToEnum(String.valueOf(getDelegate().unmarshall(container,rst,strTableAlias)));
  }

  public final Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    return stringToEnum(String.valueOf(getDelegate().unmarshall(container, stmt, nStartPos)));
  }

  public final int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    String stringValue = enumToString((BbEnum) obj);
    // For integer columns the bound string must parse as an integer, or Integer.valueOf throws
    // NumberFormatException; a null enum stays null.
    Object value = _isInteger && stringValue != null ? Integer.valueOf(stringValue) : stringValue;
    return getDelegate().marshall(container,stmt,nStartPos,value);
  }

  /**
   * Builds a new delegate on each call so it always reflects the current name, column and uses.
   */
  private Mapping getDelegate()
  {
    if (_isInteger)
    {
      return new IntegerMapping(getName(),getColumnName(),getInsertUse(), getUpdateUse(), getIsPrimaryKey());
    }
    return new StringMapping(getName(),getColumnName(),getInsertUse(), getUpdateUse(), getIsPrimaryKey());
  }
  
  public final void registerOutParameter(CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException(
        "Output parameter handling for a CallableStatement is not implemented");
  }

  /**
   * Convert string value to a value.
   * 
   * @param str
   *          String value
   * @return the corresponding enum value
   */
  public BbEnum stringToEnum(String str)
  {
    if (null != str)
    {      
      // Unknown or null strings return the default, which is null until setDefault is called.
      BbEnum val = _stringAsKey.get(str.toUpperCase());
      if (null != val)
      {
        return val;
      }
    }
    return getDefault();
  }

  /**
   * Convert enum value to a String.
   * 
   * @param val
   *          the enum value
   * @return the corresponding string value
   */
  public String enumToString(BbEnum val)
  {
    if (null == val)
    {
      return null;
    }
    String str = _enumAsKey.get(val);
    if (null != str)
    {
      return str;
    }
    //
    // The enumeration value provided was actually an undefined
    // enumeration constant. This is a bad state and we want to throw
    // an exception.
    //
    throw new RuntimeException("Unknown enumeration value provided.");
  }

  final public void bind(BbEnum val, String str)
  {
    // Binding the same string twice, in any case, replaces the earlier enum in the lookup by
    // string.
    _stringAsKey.put(str.toUpperCase(), val);
    _enumAsKey.put(val, str);
  }

  final public void setDefault(BbEnum val)
  {
    _defaultEnum = val;
  }

  final public BbEnum getDefault()
  {
    return _defaultEnum;
  }

  protected final Object convertToObject(String str)
  {
    return stringToEnum(str);
  }

  protected final String convertToString(Object obj)
  {
    return enumToString((BbEnum) obj);
  }
}
