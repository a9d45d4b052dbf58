package blackboard.platform.query;

/**
 * The GROUP BY clause of a query.
 */
public interface GroupBy
{
  QueryContext getQueryContext();

  String getDefaultAlias();

  /**
   * The one-name form uses getDefaultAlias; the two-name form gives the alias itself.
   */
  GroupBy add( String name );

  GroupBy add( String alias, String name );

  String generateSql();

  boolean isEmpty();
}
