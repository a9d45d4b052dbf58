/*
 * Joins a list of criteria with an operator string and wraps the result in parentheses. For
 * example, op "OR" with criteria a and b gives "(a OR b)". generateSql and bind walk the list in
 * the same order, so placeholders in the SQL line up with the values bound. An empty list renders
 * as "()", so callers should check isEmpty first.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.Junction;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class SimpleJunction implements Junction
{

  /**
   * Written verbatim between criteria with one space on each side.
   */
  private final String _op;
  private final List<Criterion> _list;
  
  public SimpleJunction(String op)
  {
    _op = op;
    _list = new LinkedList<Criterion>();
  }

  public SimpleJunction(String op, Criterion... others)
  {
    this(op);
    // Keeps the given criteria in argument order, which sets both the SQL order and the bind
    // order.
    _list.addAll(Arrays.asList(others));
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SimpleJunction)
    {
      SimpleJunction junction = (SimpleJunction) obj;
      return Objects.equals(_op, junction._op) && Objects.equals(_list, junction._list);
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
    return Objects.hash(_op, _list);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Junction#add(blackboard.platform.query.Criterion)
   */
  public Junction add(Criterion c)
  {
    _list.add(c);
    return this;
  }

  public String generateSql(Criteria criteria)
  {
    StringBuilder buf = new StringBuilder();
    buf.append('(');
    boolean firstCriterion = true;
    for(Criterion c: _list)
    {
      if(!firstCriterion)
      {
        // Puts the operator only between criteria: one criterion gives "(a)" and three give "(a OP
        // b OP c)".
        buf.append(' ').append(_op).append(' ');
      }
      buf.append(c.generateSql(criteria));
      firstCriterion = false;
    }
    buf.append(')');
    return buf.toString();
  }

  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria) throws SQLException
  {
    for(Criterion c: _list)
    {
      // Each criterion binds its own parameters in turn, and the shared index carries the position
      // from one to the next.
      c.bind(stmt, index, criteria);
    }
  }

  public boolean isEmpty()
  {
    return _list.isEmpty();
  }

}
