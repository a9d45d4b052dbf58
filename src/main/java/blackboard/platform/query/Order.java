package blackboard.platform.query;

/**
 * One sort key of an {@link OrderBy}.
 */
public interface Order
{
  /**
   * Writes one sort key's SQL within the given ORDER BY clause.
   */
  String generateSql( OrderBy orderBy );
}
