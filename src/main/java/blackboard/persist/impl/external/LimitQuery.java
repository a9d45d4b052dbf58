package blackboard.persist.impl.external;

import blackboard.persist.impl.Query;

/**
 * Paging contract for queries; both setters return the query so calls can be chained.
 */
public interface LimitQuery
{
  /**
   * Sets the maximum number of results to return from the query.
   *
   * @param maxResult the number of results to return from the query
   * @return this query
   * @see #setFirstResult(int)
   */
  Query setMaxResults(int maxResult);

  /**
   * Gets the maximum number of results that will be returned by this query.
   *
   * @return the maximum number of results that this query will return.
   */
  int getMaxResults();

  /**
   * Specifies the starting position in the result set from which this query will return results.
   *
   * @param startPosition the starting position of the result set from which this query will return
   * results.
   * @return this query
   * @see #setMaxResults(int)
   */
  Query setFirstResult(int startPosition);

  /**
   * Gets the position at which results from this query will be retrieved.
   *
   * @return the position from which query rows will be captured.
   */
  int getFirstResult();
}
