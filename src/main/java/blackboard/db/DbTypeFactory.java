package blackboard.db;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A factory class that provides instances of {@link DbType} object.
 * 
 */
public final class DbTypeFactory
{

  /**
   * Private so the class cannot be instantiated; all access is through the static methods.
   */
  private DbTypeFactory()
  {
    // use the getInstance() method to retrieve an instance of DbType
  }

  /**
   * @param name
   *          A string based on the database type. E.g. "mssql" or "oracle".
   * @return An instance of DbType based on the input string. If input is invalid, an exception is thrown
   */
  public static DbType getInstance(final String name)
  {
    // Looks up by enum constant name ignoring case, which may differ from the type name used by
    // getInstanceByTypeName.
    return DbTypes.valueOfCaseInsensitive(name);
  }

  /**
   * @param typeName
   *          A string based on the database type. E.g. "mssql" or "oracle".
   * @return An instance of DbType based on the input string. If input is invalid, an exception is thrown
   */
  public static DbType getInstanceByTypeName(final String typeName)
  {
    // Looks up by the database type name, such as "mssql" or "oracle".
    return DbTypes.valueOfFromTypeName(typeName);
  }

  /**
   * Returns a list of all {@link DbType} instances.
   * 
   * @return a list of all {@link DbType} instances.
   */
  public static List<DbType> values()
  {
    // Returns a copy, so changes to the list cannot affect the known types, and the list itself
    // cannot be modified.
    return ImmutableList.copyOf(DbTypes.values());
  }

}
