/*
 * Collects Order entries in insertion order and joins their SQL with commas to form an ORDER BY
 * list. Each entry renders itself against this object, so it resolves columns through this
 * object's query context. An empty list renders as an empty string.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.QueryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class SimpleOrderBy extends AbstractOrderBy
{

  /**
   * Entries are rendered in the order they were added, which sets the sort priority.
   */
  private final List<Order> _list = new LinkedList<Order>();
  
  /**
   * @param context
   */
  public SimpleOrderBy(QueryContext context)
  {
    super(context);
  }

  /**
   * @param context
   * @param alias
   */
  public SimpleOrderBy(QueryContext context, String alias)
  {
    super(context, alias);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SimpleOrderBy)
    {
      SimpleOrderBy orderBy = (SimpleOrderBy) obj;
      // Only the entries are compared, so the context and default alias do not affect equality.
      return Objects.equals(_list, orderBy._list);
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
    return Objects.hash(_list);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.OrderBy#createBuilder(java.lang.String[])
   */
  @Override
  public OrderBuilder createBuilder(String... alias)
  {
    // Only the first alias is used. A null or empty array gives a builder with a null alias.
    return new SimpleOrderBuilder((alias == null || alias.length == 0) ? null : alias[0]);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.OrderBy#add(blackboard.platform.query.Order)
   */
  @Override
  public OrderBy add(Order o)
  {
    _list.add(o);
    return this;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#generateSql()
   */
  @Override
  public String generateSql()
  {
    StringBuilder buf = new StringBuilder();
    boolean firstOrder = true;
    for(Order o: _list)
    {
      if(!firstOrder)
      {
        buf.append(", ");
      }
      // Passes this so that the order can reach the query context. For entries "a ASC" and "b
      // DESC" the result is "a ASC, b DESC".
      buf.append(o.generateSql(this));
      firstOrder = false;
    }
    return buf.toString();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#isEmpty()
   */
  @Override
  public boolean isEmpty()
  {
    return _list.isEmpty();
  }

}
