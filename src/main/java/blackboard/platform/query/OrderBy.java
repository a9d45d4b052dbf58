package blackboard.platform.query;

/**
 * The ORDER BY clause of a query.
 */
public interface OrderBy extends OrderBuilder
{
  QueryContext getQueryContext();

  /**
   * For keys on another alias than the default one used by ascending and descending.
   */
  OrderBuilder createBuilder( String... alias );

  OrderBy add( Order o );

  String generateSql();

  boolean isEmpty();
}
