package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NOTE: It is absolutely required that the enumerated values returned per Enum definition NEVER
 * change. It is extremely important that we keep the order of enumerations in the java source
 * and only add to that list the appropriate enumeration value, NEVER CHANGE IT.
 */
public class JavaEnumMapping
  extends OneColumnMapping
{
  /**
   * Enums are normally pined to an ordinal position in the column.  There are
   * instances in older DB records where there was an explicit mapping of Enum
   * values to limited number of database integer values 0,1,2,3 etc...
   * In this case the @EnumValueMapping annotation can be set on the Enums
   * to map them to values explicitely
   * @param strName
   * @param strColumnName
   * @param eInsertUse
   * @param eUpdateUse
   * @param enumValues
   */
  public JavaEnumMapping(String strName, String strColumnName,
    Use eInsertUse, Use eUpdateUse, Enum[] enumValues)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, false);
    // With null or empty enum values no class or lookup table is set, and later reads or writes
    // will fail.
    if ((null != enumValues) && (enumValues.length > 0))
    {
      // A constant with its own body has a subclass of the enum as its class,
      // so fall back to the superclass to get the actual enum type
      _enumClass = enumValues[0].getClass();

      // A constant with its own body reports a subclass that has no enum constants, so the
      // superclass is used as the enum type.
      if (null == _enumClass.getEnumConstants())
      {
        _enumClass = _enumClass.getSuperclass();
      }
            
      if (_enumClass.isAnnotationPresent(EnumValueMapping.class))
      {
        _useExplicitMapping = true;
        EnumValueMapping valueMapping = (EnumValueMapping) _enumClass.getAnnotation(EnumValueMapping.class);
        _isInteger = valueMapping.integer();
        for (String val : valueMapping.values())
        {
          _mappedValues.add(val);
        }
      }
      // Ordinals are mapped to names, so reordering the enum source silently changes what stored
      // numbers mean.
      for (Enum e : enumValues)
      {
        _enumMapper.put(e.ordinal(), e.name());
      }
    }
  }

  /**
   * Explicit mapping constructor
   * @param strName
   * @param strColumnName
   * @param eInsertUse
   * @param eUpdateUse
   * @param enumValues
   * @param values
   */
  public JavaEnumMapping(String strName, String strColumnName,
      Use eInsertUse, Use eUpdateUse, Enum<?>[] enumValues, String[] values)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, false);
    // This constructor always uses the explicit value list, stored as strings since _isInteger
    // stays false.
    if ((null != enumValues) && (enumValues.length > 0))
    {
      _enumClass = enumValues[0].getClass();
      if (null == _enumClass.getEnumConstants())
      {
        _enumClass = _enumClass.getSuperclass();
      }
      _useExplicitMapping = true;
      for (String val : values)
      {
        _mappedValues.add(val);
      }
      for (Enum<?> e : enumValues)
      {
        _enumMapper.put(e.ordinal(), e.name());
      }
    }
  }


  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException
  {
    int ord;
    // explictly mapped enums must be marshalled from the map values
    if(_useExplicitMapping)
    {
      String value = rst.getString(getFullColumnName(strTableAlias));
      if (!rst.wasNull())
      {
        // The stored value's position in the value list is taken as the ordinal; a value not in
        // the list gives -1, which has no name and makes valueOf fail.
        ord = _mappedValues.indexOf(value);
      }
      else
      {
        return null;
      }
    }
    else
    {
      ord = rst.getInt(getFullColumnName(strTableAlias));
      if (rst.wasNull())
      {
        return null;
      }
    }
    // Enum.valueOf throws if the looked-up name is null.
    return (Enum.valueOf(_enumClass, _enumMapper.get(ord)));
  }

  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    return null;
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException
  {
    if (null == obj)
    {
      // A null enum is written as VARCHAR NULL only for explicit string mappings and as INTEGER
      // NULL otherwise.
      int sqlType = _useExplicitMapping && (!_isInteger) ? Types.VARCHAR : Types.INTEGER;
      stmt.setNull(nStartPos, sqlType);
    }
    else
    {
      int ord = ((Enum) obj).ordinal();
      if (_useExplicitMapping)
      {
        // The value list must hold at least as many entries as there are constants, or the higher
        // ordinals fail with an index error.
        String value = _mappedValues.get(ord);
        if (_isInteger)
        {
          // Integer-style explicit values must parse as numbers, e.g. "2" is stored as 2.
          stmt.setInt(nStartPos, Integer.valueOf(value));
        }
        else
        {
          stmt.setString(nStartPos, value);
        }
      }
      else
      {
        stmt.setInt(nStartPos, ord);
      }
    }
    return(1);
  }
  
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) { }

  @Override
  protected Object convertToObject(String value)
  {
    return XmlUtil.parseEnum(value, _enumClass);
  }

  @Override
  protected String convertToString(Object value)
  {
    return XmlUtil.writeEnum((Enum) value);
  }
  
  private final Map<Integer, String> _enumMapper = new HashMap<Integer, String>();
  private final List<String> _mappedValues = new ArrayList<String>();
  private boolean _useExplicitMapping;
  private @SuppressWarnings("rawtypes") Class _enumClass;
  private boolean _isInteger;
}
