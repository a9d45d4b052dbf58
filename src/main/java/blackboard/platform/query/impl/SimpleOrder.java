/*
 * Represents one sort key. Its alias and name are expanded through the OrderBy's query context,
 * and each resulting column is followed by the direction text. For example, a single column u.last
 * with op "DESC" gives "u.last DESC", and two columns give "c1 DESC, c2 DESC".
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBy;

import java.util.Objects;

public class SimpleOrder implements Order
{
  private final String _alias;
  private final String _name;
  /**
   * Sort direction text, appended verbatim after a single space.
   */
  private final String _op;

  public SimpleOrder(String alias, String name, String op)
  {
    _alias = alias;
    _name = name;
    _op = op;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SimpleOrder)
    {
      SimpleOrder order = (SimpleOrder) obj;
      return Objects.equals(_alias, order._alias) && Objects.equals(_name, order._name) && Objects.equals(_op, order._op);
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
    return Objects.hash(_alias, _name, _op);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Order#generateSql(blackboard.platform.query.OrderBy)
   */
  public String generateSql(OrderBy orderBy)
  {
    StringBuilder buf = new StringBuilder();
    // The alias is the one fixed at construction, not the OrderBy's default alias.
    String[] columns = orderBy.getQueryContext().getColumns(_alias, _name);
    for(String column: columns)
    {
      if(buf.length() > 0)
      {
        buf.append(", ");
      }
      buf.append(column);
      buf.append(' ');
      buf.append(_op);
    }
    return buf.toString();
  }

}
