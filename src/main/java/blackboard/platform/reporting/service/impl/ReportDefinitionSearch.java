package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.SelectQuery;

/**
 * A search over report definitions, given as the query that loads them.
 */
public class ReportDefinitionSearch
{
  private final SelectQuery _query;

  /**
   * The query is kept as given; callers run it themselves to get the definitions.
   */
  public ReportDefinitionSearch(SelectQuery query)
  {
    _query = query;
  }

  public SelectQuery getQuery()
  {
    return _query;
  }
}
