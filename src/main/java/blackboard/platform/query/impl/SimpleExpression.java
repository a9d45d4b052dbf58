/*
 * Renders a comparison between an attribute and either a bound parameter or another attribute's
 * columns. The query context may expand an attribute into several columns, and each column becomes
 * "column op value" with the pieces joined by AND. When the value is a Reference, the referenced
 * columns are inlined pairwise. Otherwise each column gets a "?" placeholder, and bind passes the
 * single value to the attribute's binder.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Reference;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * A simple expression
 */
public class SimpleExpression extends AliasedCriterion
{
  /**
   * Attribute name, resolved to columns through the query context together with the alias.
   */
  private final String _name;
  /**
   * Either a Reference, which is inlined as columns, or a plain value that is bound as a
   * parameter.
   */
  private final Object _value;
  /**
   * Inserted verbatim between the two sides with no surrounding spaces, for example "=" or "<>".
   */
  private final String _op;
  
  /**
   * Constructor
   * 
   * @param alias
   * @param name
   * @param value
   * @param op
   */
  public SimpleExpression(String alias, String name, Object value, String op)
  {
    this(alias, name, value, op, false);
  }
  
  /**
   * Constructor
   * @param alias
   * @param name
   * @param value
   * @param op
   * @param caseInsensitive
   */
  
  public SimpleExpression(String alias, String name, Object value, String op, boolean caseInsensitive)
  {
    super(alias, caseInsensitive);
    _name = name;
    _value = value;
    _op = op;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SimpleExpression)
    {
      SimpleExpression expression = (SimpleExpression) obj;
      // super.equals adds whatever AliasedCriterion compares, so the alias and case flag can also
      // affect equality.
      return super.equals(obj) && Objects.equals(_name, expression._name) && Objects.equals(_value, expression._value) && Objects.equals(_op, expression._op);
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
    return Objects.hash(super.hashCode(), _name, _value, _op);
  }

  /**
   * Wraps one side in LOWER(...) when requested. It is applied to both sides, so "?" becomes
   * "LOWER(?)".
   */
  private void toCase(String column, StringBuilder buf, boolean convertToLowerCase)
  {
    if(convertToLowerCase)
    {
      buf.append("LOWER(").append(column).append(')');
    } else {
      buf.append(column);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Criterion#generateSql(blackboard.platform.query.Criteria)
   */
  @Override
  public String generateSql(Criteria criteria)
  {
    StringBuilder buf = new StringBuilder();
    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
    String[] values = null;
    if(_value instanceof Reference)
    {
      Reference ref = (Reference) _value;
      values = criteria.getQueryContext().getColumns(ref.getAlias(), ref.getName());
      // Columns are paired by index, so an attribute mapped to two columns cannot be compared with
      // a reference mapped to one.
      if(values.length != columns.length)
      {
        throw new IllegalArgumentException("Column count for each attribute must match.");
      }
    }

    // Decide whether both sides are compared in lower case
    boolean convertToLowerCase = needsConversionToLowerCase(criteria);
    
    for(int i = 0; i < columns.length; i++)
    {
      // Puts AND only between column pairs. For columns {a.x, a.y} and a plain value this yields
      // "a.x=? AND a.y=?".
      if(buf.length() > 0)
      {
        buf.append(" AND ");
      }
      toCase(columns[i], buf, convertToLowerCase);
      buf.append(_op);
      // For columns {u.name} with op "=", lower-case conversion on and a plain value, the result
      // is "LOWER(u.name)=LOWER(?)".
      String targetValue = (_value instanceof Reference) ? values[i] : "?";
      toCase(targetValue, buf, convertToLowerCase);
    }
    return buf.toString();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Criterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex, blackboard.platform.query.Criteria)
   */
  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria) throws SQLException
  {
    if (!(_value instanceof Reference))
    {
      // The binder is looked up by this criterion's alias and name, so the value is bound
      // according to how that attribute is mapped.
      Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
      b.bind(stmt, index, _value);
    }
    // References are not bound, as the value is inlined.
  }
}
