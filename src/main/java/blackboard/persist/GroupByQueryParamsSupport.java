package blackboard.persist;

/**
 * The grouping of a count query.
 */
public interface GroupByQueryParamsSupport
{
  /** The GROUP BY column list, or null for no grouping. */
  String getGroupByCriteria();
}
