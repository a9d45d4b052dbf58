/*
 * Builds a SimpleSelectQuery over the shared Deployment loader map, so searches read from
 * deployment_stats_vw. Callers narrow it by adding criteria on name or description, optionally
 * with a status filter. Each instance owns one query, and its criteria accumulate across calls
 * until getQuery hands it back for execution.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.query.Criteria;

public final class DeploymentDefSearch
{

  public static enum StatusSearch
  {
    INPROGRESS,
    NOTSTARTED,
    ENDED,
    ANY;

    /**
     * Maps a search choice to a stored Deployment.Status; for example, ENDED gives Complete. ANY
     * returns null, which callers treat as "add no status clause".
     */
    public Deployment.Status getStatusMapping()
    {
      if (equals(INPROGRESS))
        return Deployment.Status.Deployed;
      if (equals(NOTSTARTED))
        return Deployment.Status.Created;
      if (equals(ENDED))
        return Deployment.Status.Complete;

      return null; // any so do not add where clause
    }

    public String getName()
    {
      return name();
    }
  }

  public static enum SearchKey
  {
    /**
     * The attribute keys must equal the strings registered in DeploymentMappingFactory
     * (DeploymentDef.NAME and DESCRIPTION), or the criteria name an attribute the map does not
     * know.
     */
    Name("name"),
    Description("description");

    private String _attributeKey;

    private SearchKey(String attributeKey)
    {
      _attributeKey = attributeKey;
    }

    public String getName()
    {
      return name();
    }

    public String getAttributeKey()
    {
      return _attributeKey;
    }
  }

  public static DeploymentDefSearch getNewInstance()
  {
    return new DeploymentDefSearch();
  }

  /**
   * Created once per instance and never replaced, so every addSearchParameter call ANDs more
   * criteria onto the same query.
   */
  private final SimpleSelectQuery _query;

  private DeploymentDefSearch()
  {
    _query = createQuery();
  }

  public SimpleSelectQuery getQuery()
  {
    return _query;
  }

  private SimpleSelectQuery createQuery()
  {

    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    return query;
  }

  public void addSearchParameter(SearchKey key, Object value, SearchOperator op)
  {
    Criteria c = _query.getCriteria();
    c.add(op.buildCriteria(c, key.getAttributeKey(), value));
  }

  public void addSearchParameterwithStatus(SearchKey key, Object value, SearchOperator op, StatusSearch status)
  {
    Criteria c = _query.getCriteria();
    c.add(op.buildCriteria(c, key.getAttributeKey(), value));

    // status must not be null because getStatusMapping is called on it. ANY yields null here, so
    // only the name or description criterion is applied.
    if (status.getStatusMapping() != null)
    {
      c.add(c.equal(DeploymentDef.STATUS, status.getStatusMapping()));
    }
  }

}
