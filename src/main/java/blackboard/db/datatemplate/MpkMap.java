/*
 * Keeps a string map whose keys take the form column + ":" + value, and derives column names from
 * the _mpk and _pk1 suffixes. getExistingMpkValue and getFullMpkKey build keys in that same form,
 * so put must use it for those lookups to find them.
 */
package blackboard.db.datatemplate;

import java.util.HashMap;
import java.util.Map;

public class MpkMap
{
  private static final String MPK_SUFFIX = "_mpk";
  private static final String PK1_SUFFIX = "_pk1";

  private Map<String, String> _values;

  public MpkMap()
  {
    _values = new HashMap<String, String>();
  }

  public void clear()
  {
    _values.clear();
  }

  public String get(String key)
  {
    return _values.get(key);
  }

  public void put(String key, String value)
  {
    _values.put(key, value);
  }

  public String getExistingMpkValue(String column, String value) throws DataTemplateUpdater.UnknownKeyMappingException
  {
    // A missing key, or one mapped to null, throws instead of returning null.
    String mpkKey = column + ":" + value;
    String mpkValue = _values.get(mpkKey);
    if (mpkValue == null)
    {
      throw new DataTemplateUpdater.UnknownKeyMappingException("Requested data " + mpkKey + " not found in datatemplate.");
    }
    return mpkValue;
  }

  public static String getMpkColumnName(String tableName)
  {
    return tableName + MPK_SUFFIX;
  }

  /**
   * Builds the key getExistingMpkValue looks up, e.g. table users and value 7 give users_mpk:7.
   */
  public String getFullMpkKey(String tableName, String value)
  {
    return getMpkColumnName(tableName) + ":" + value;
  }

  public boolean isMpkColumn(String columnName)
  {
    return columnName.endsWith(MPK_SUFFIX);
  }

  public String changeToPK1(String columnName)
  {
    return changeMpkTo(columnName, PK1_SUFFIX);
  }

  /**
   * Only a trailing _mpk is replaced, e.g. users_mpk with _pk1 gives users_pk1, while users_pk1
   * comes back unchanged.
   */
  public String changeMpkTo(String columnName, String replacement)
  {
    if (columnName.endsWith(MPK_SUFFIX))
    {
      int i = columnName.length() - MPK_SUFFIX.length();
      return columnName.substring(0, i) + replacement;
    }
    else
    {
      return columnName;
    }
  }
}
