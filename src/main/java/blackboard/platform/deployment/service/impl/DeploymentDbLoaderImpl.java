/*
 * Reads Deployment rows for the deployment services. Most methods build a simple select on the
 * loader map from DeploymentMappingFactory out of equality filters, then pass it to the base
 * loadObject or loadList with an optional Connection. The overloads without a connection delegate
 * with null. Two methods instead run named external queries whose row handlers build Deployment
 * objects by hand from result columns.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * DeploymentDbLoaderImpl class
 */
public class DeploymentDbLoaderImpl extends NewBaseDbLoader<Deployment> implements DeploymentDbLoader
{
  /**
   * {@inheritDoc}
   */
  public Deployment loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    query.addWhere("id", id);

    return loadObject(query, con);
  }

  /**
   * {@inheritDoc}
   */
  public Deployment load(String name, String instrumentType, String collectionKey, Id workContextId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    query.addWhere("name", name);
    query.addWhere("instrumentType", instrumentType);
    query.addWhere("deploymentCollectionKey", collectionKey);
    // The context filter is added only for a valid pk id. Otherwise the match uses just name,
    // instrument type and collection key, across every context.
    if (Id.isValidPkId(workContextId))
    {
      query.addWhere("contextId", workContextId);
    }
    // A missing deployment becomes a null return instead of an exception, while other
    // PersistenceExceptions still propagate.
    try
    {
      return loadObject(query, con);
    }
    catch (KeyNotFoundException e)
    {
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadChildDeployments(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    query.addWhere("parentDeploymentId", id);

    return loadList(query, con);
  }

  /**
   * {@inheritDoc}
   */
  public Deployment loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadByDeploymentCollectionKey(String key, Id deployerContextId) throws KeyNotFoundException, PersistenceException
  {
    return loadByDeploymentCollectionKey(key, deployerContextId, null);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadByDeploymentCollectionKey(String key, Id deployerContextId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    query.addWhere("deploymentCollectionKey", key);
    // Same rule as in load: with an invalid context id, every deployment with this key is
    // returned, whatever its context.
    if (Id.isValidPkId(deployerContextId))
    {
      query.addWhere("contextId", deployerContextId);
    }

    return loadList(query, con);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search) throws KeyNotFoundException, PersistenceException
  {
    return loadBySearch(instrumentKey, contextId, search, null);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The key and context filters are added on top of the criteria the search has already set on
    // its own query.
    SimpleSelectQuery query = search.getQuery();
    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("deploymentCollectionKey", instrumentKey));
    if (Id.isValidPkId(contextId))
    {
      c.add(c.createBuilder().equal("contextId", contextId));
    }
    return loadList(query, con);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadByContextId(Id contextId) throws KeyNotFoundException, PersistenceException
  {
    return loadByContextId(contextId, null);
  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadByContextId(Id contextId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    // Unlike the other loaders, the context filter here is added without checking the id.
    query.addWhere("contextId", contextId);
    return loadList(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadScheduledToStart()
   */
  @Override
  public List<Deployment> loadScheduledToStart() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    // Finds deployments due to start, still in Created status, whose scheduled start date lies
    // before the current time.
    query.addWhere("status", Deployment.Status.Created);
    query.addDateBeforeWhere("scheduledStartDate", Calendar.getInstance());
    return loadList(query, null);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadScheduledToStop()
   */
  @Override
  public List<Deployment> loadScheduledToStop() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
    // The counterpart of loadScheduledToStart: Deployed rows whose scheduled end date has already
    // passed.
    query.addWhere("status", Deployment.Status.Deployed);
    query.addDateBeforeWhere("scheduledEndDate", Calendar.getInstance());
    return loadList(query, null);

  }

  /**
   * {@inheritDoc}
   */
  public List<Deployment> loadReleasedDeploymentsByCourseId(Id courseId) throws PersistenceException
  {

    // The named query is given the current time and the course. The handler below fills only the
    // id, instrument type and collection key, read from columns 1 to 3 by position.
    ExternalSelectQuery q = ExternalQueryFactory.getInstance().loadSelect("deployment/deployment_distribution/released_deployments_by_course");
    q.setValue("now", Calendar.getInstance());
    q.setValue("course_id", courseId);

    q.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        Deployment d = new Deployment();
        // Column 1 holds the numeric key, which is wrapped as an Id of the Deployment data type.
        d.setId(Id.generateId(Deployment.DATA_TYPE, rst.getLong(1)));
        d.setInstrumentType(rst.getString(2));
        d.setDeploymentCollectionKey(rst.getString(3));
        return d;
      }
    });
    return loadList(q, null);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadReleasedDeploymentsByCourseIdAndInstrument(blackboard.persist.Id, java.lang.String)
   */
  @Override
  public List<Deployment> loadReleasedDeploymentsByCourseIdAndInstrument(Id courseId, String deploymentMappingKey) throws PersistenceException
  {
    // Like loadReleasedDeploymentsByCourseId, but narrowed by collection key, and the handler
    // fills far more fields, read by column name after the first two.
    ExternalSelectQuery q = ExternalQueryFactory.getInstance().loadSelect("deployment/deployment_distribution/released_deployments_by_course_and_key");
    q.setValue("now", Calendar.getInstance());
    q.setValue("course_id", courseId);
    q.setValue("collectionKey", new StringWrapper(deploymentMappingKey, false));

    q.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        Deployment dep = new Deployment();
        dep.setId(Id.generateId(Deployment.DATA_TYPE, rst.getLong(1)));
        dep.setName(rst.getString(2));
        // Maps status codes: "DP" gives Deployed and "CR" gives Created, both compared without
        // regard to case; any other value gives Complete.
        if (rst.getString("status").equalsIgnoreCase("DP"))
        {
          dep.setStatus(Deployment.Status.Deployed);
        }
        else if (rst.getString("status").equalsIgnoreCase("CR"))
        {
          dep.setStatus(Deployment.Status.Created);
        }
        else
          dep.setStatus(Deployment.Status.Complete);

        // Each date gets its own Calendar so the setters don't share one instance
        dep.setStartDate(DbUtil.getCalendar(rst, "start_date", null));
        dep.setEndDate(DbUtil.getCalendar(rst, "end_date", null));
        dep.setScheduledStartDate(DbUtil.getCalendar(rst, "scheduled_start_date", null));
        dep.setScheduledEndDate(DbUtil.getCalendar(rst, "scheduled_end_date", null));
        // Only "Y", in either case, sets the flag; any other value sets it false. The three
        // indicator columns below follow the same rule.
        if (rst.getString("is_email_deploy").equalsIgnoreCase("Y"))
        {
          dep.setIsEmailDeployment(true);
        }
        else
        {
          dep.setIsEmailDeployment(false);
        }
        dep.setModifiedDate(DbUtil.getCalendar(rst, "dtmodified", null));

        if (rst.getString("course_deployment_ind").equalsIgnoreCase("Y"))
        {
          dep.setCourseDeployment(true);
        }
        else
        {
          dep.setCourseDeployment(false);
        }
        if (rst.getString("org_deployment_ind").equalsIgnoreCase("Y"))
        {
          dep.setOrgDeployment(true);
        }
        else
        {
          dep.setOrgDeployment(false);
        }

        if (rst.getString("user_deployment_ind").equalsIgnoreCase("Y"))
        {
          dep.setUserDeployment(true);
        }
        else
        {
          dep.setUserDeployment(false);
        }

        dep.setResponseCount(rst.getInt("response_count"));

        return dep;
      }
    });
    // The results are returned as a list in the order the row handler receives the rows.
    return loadList(q, null);
  }

}
