/*
 * Collects criteria into one AND junction and hands SQL generation, parameter binding and the
 * emptiness check to that junction. It passes itself along, so each criterion can reach the query
 * context. Because generateSql and bind both delegate to the same junction, bind should be called
 * on a statement prepared from this instance's generateSql output.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.QueryContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

public class SimpleCriteria extends AbstractCriteria 
{
  /**
   * Holds every criterion passed to add. Equality and hashing depend only on this junction, not on
   * the context or default alias given to the constructor.
   */
  private final Junction _junction = new AndJunction();

  /**
   * @param context
   */
  public SimpleCriteria(QueryContext context)
  {
    super(context);
  }

  /**
   * @param context
   * @param defaultAlias
   */
  public SimpleCriteria(QueryContext context, String defaultAlias)
  {
    super(context, defaultAlias);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    // Two instances with the same criteria compare equal even when their query contexts or default
    // aliases differ.
    if(obj instanceof SimpleCriteria)
    {
      SimpleCriteria criteria = (SimpleCriteria) obj;
      return Objects.equals(_junction, criteria._junction);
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
    return Objects.hash(_junction);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Criteria#createBuilder(java.lang.String[])
   */
  public CriterionBuilder createBuilder(String... alias)
  {
    // Only the first alias is used. A null or empty array gives a builder with a null alias, and
    // createBuilder("u", "c") gives alias "u".
    return new SimpleCriterionBuilder((alias == null || alias.length == 0) ? null : alias[0]);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.Criteria#add(blackboard.platform.query.Criterion)
   */
  public Criteria add(Criterion c)
  {
    // Returns this so that calls can be chained.
    _junction.add(c);
    return this;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#generateSql()
   */
  public String generateSql()
  {
    // Passing this lets each criterion look up columns and binders through this criteria's query
    // context.
    return _junction.generateSql(this);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex)
   */
  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
  {
    _junction.bind(stmt, index, this);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.SqlFragment#isEmpty()
   */
  @Override
  public boolean isEmpty()
  {
    return _junction.isEmpty();
  }
}
