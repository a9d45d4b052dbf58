/*
 * Supplies shared SQL-building helpers for database object maps. Table names with an alias suffix,
 * a default sequence name and select column lists are all derived from the subclass's table name
 * and mapping list. It also provides cloning and copies another map's mappings into this one.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

import java.util.ListIterator;

public abstract class AbstractDbObjectMap implements DbObjectMap
{
  public final String getTableName(String strSuffix)
  {
    // A single space separates the name and the suffix, so a table "users" with suffix "u" yields
    // "users u" for use as an aliased table reference.
    return getTableName() + " " + strSuffix;
  }

  public String getPrimaryKeySequenceName()
  {
    return getTableName() + "_seq";
  }

  public final String getSelectColumnListSql(String strTableAlias)
  {
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias, BbDatabase.getDefaultInstance());
  }

  public final String getSelectColumnListSql()
  {
    return getSelectColumnListSql("");
  }

  public final String getSelectColumnListSql(String strTableAlias, BbDatabase db)
  {
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias, db);
  }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException err)
    {
      // This error should never happen.
      throw new InternalError(err.getMessage());
    }
  }

  public void appendMap(DbObjectMap dbMap)
  {
    // Each mapping of the other map is passed to this map's addMapping in list order.
    ListIterator iter = dbMap.getMappingList().listIterator();
    while(iter.hasNext())
    {
      Mapping map = (Mapping)iter.next();
      addMapping(map);
    }
  }
}
