/*
 * Collects alias and name pairs in insertion order and renders them as a comma-separated column
 * list. Each pair is expanded through the query context, so one pair can produce several columns.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.GroupBy;
import blackboard.platform.query.QueryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class SimpleGroupBy extends AbstractGroupBy
{
  /**
   * Pairs are kept in the order they were added, which is the order of the rendered columns.
   * Duplicates are kept.
   */
  private final List<SimpleGroup> _groups = new LinkedList<SimpleGroup>();

  /**
   * @param context
   * @param defaultAlias
   */
  public SimpleGroupBy(QueryContext context, String defaultAlias)
  {
    super(context, defaultAlias);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SimpleGroupBy)
    {
      SimpleGroupBy groupBy = (SimpleGroupBy) obj;
      // hashCode uses only the groups, which stays consistent with equals because equal objects
      // always have equal groups.
      return Objects.equals(_groups, groupBy._groups) && Objects.equals(getDefaultAlias(), groupBy.getDefaultAlias());
    } else {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(_groups);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.GroupBy#add(java.lang.String)
   */
  public GroupBy add(String name)
  {
    // Uses the default alias, which may be null. With SimpleQueryContext a null alias gives the
    // bare name.
    return add(getDefaultAlias(), name);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.GroupBy#add(java.lang.String, java.lang.String)
   */
  public GroupBy add(String alias, String name)
  {
    _groups.add(new SimpleGroup(alias, name));
    return this;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#generateSql()
   */
  public String generateSql()
  {
    StringBuilder buf = new StringBuilder();
    for(SimpleGroup g: _groups)
    {
      String[] columns = getQueryContext().getColumns(g.getAlias(), g.getName());
      for(String column : columns)
      {
        // Adds a comma before every column except the first. For groups (u, id) and (u, name) this
        // gives "u.id, u.name".
        if(buf.length() > 0)
        {
          buf.append(", ");
        }
        buf.append(column);
      }
    }
    return buf.toString();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#isEmpty()
   */
  public boolean isEmpty()
  {
    // Reports whether any pairs were added, not whether generateSql would produce any text.
    return _groups.isEmpty();
  }
}
