package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain config loads join in their hosts, and a config repeats once per host row.
 * HostRowTransformer folds those rows back into one config each.
 */
public class BasicLTIDomainConfigDAO extends SimpleDAO<BasicLTIDomainConfig>
{
  /**
   * Gets the instance.
   * 
   * @return The instance.
   */
  public static BasicLTIDomainConfigDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Instance
   */
  private static final BasicLTIDomainConfigDAO INSTANCE = new BasicLTIDomainConfigDAO();

  /**
   * Constructor.
   */
  private BasicLTIDomainConfigDAO()
  {
    super(BasicLTIDomainConfig.class);
  }

  /**
   * @return the DB map
   */
  public DbObjectMap getMap()
  {
    // Exposed so other queries, such as the link query, can add this map to their joins.
    return getDAOSupport().getMap();
  }

  /**
   * Load all the BasicLTIDomainConfig objects including their hosts.
   */
  @Override
  public List<BasicLTIDomainConfig> loadAll() throws PersistenceRuntimeException
  {
    // create a query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadAll",
        getDAOSupport().getMap());

    // add in host map
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap());

    // host row transformer
    query.setRowTransformer(new HostRowTransformer());

    // load
    return getDAOSupport().loadList(query);
  }

  /**
   * Load the domain config by ID including host.
   */
  @Override
  public BasicLTIDomainConfig loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // create a query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadById",
        getDAOSupport().getMap());

    // add in host map
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap());

    // host row transformer
    query.setRowTransformer(new HostRowTransformer());

    // set the id
    query.setValue("id", id);

    // load
    List<BasicLTIDomainConfig> result = getDAOSupport().loadList(query);

    // Because the transformer drops repeat rows, the first entry is the one config holding all of
    // its hosts.
    if (!result.isEmpty())
    {
      return result.get(0);
    }

    // An unknown ID raises KeyNotFoundException instead of returning null.
    throw new KeyNotFoundException("Not found: " + id);
  }

  /**
   * Load the domain config by domain name including host.
   * 
   * @param domain
   * @return
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException
  {
    // create a query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadByDomain",
        getDAOSupport().getMap());

    // add in host map
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap());

    // host row transformer
    query.setRowTransformer(new HostRowTransformer());

    // set the domain name
    query.setValue("domain_name", new StringWrapper(domain.toLowerCase(), false));

    // load
    List<BasicLTIDomainConfig> result = getDAOSupport().loadList(query);

    if (!result.isEmpty())
    {
      return result.get(0);
    }

    // The domain is lowercased but not trimmed, unlike the link and credential lookups.
    throw new KeyNotFoundException("Not found: " + domain);
  }

  /**
   * Load all domain configs with their counts and primary host. Does NOT include secondary hosts.
   * 
   * @return
   */
  public List<BasicLTIDomainConfig> loadAllWithCounts()
  {
    // create a query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "blti/blti/blti_domain_config.loadAllWithCounts", getDAOSupport().getMap());

    // add in host map
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap());

    // custom handler
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery q, ResultSet rst) throws SQLException, PersistenceException
      {
        ExternalSelectQuery eQuery = (ExternalSelectQuery) q;
        DbUnmarshaller unmarshaller = eQuery.getUnmarshaller();
        // Unmarshalling gives the mapped objects for this row in map order: the config, then the
        // primary host.
        List<List<?>> row = (List) unmarshaller.unmarshall();

        // extract
        BasicLTIDomainConfig config = (BasicLTIDomainConfig) row.get(0);
        BasicLTIDomainHost primaryHost = (BasicLTIDomainHost) row.get(1);
        int usageCount = rst.getInt("usage_count");
        // The usage count shown is the sum of two counts, for example 3 plus 2 gives 5.
        int usageCountPlacement = rst.getInt("usage_count_p");
        int placementCount = rst.getInt("placement_count");

        // set primary host
        config.setPrimaryHost(primaryHost);

        // set usage count
        config.setUsageCount(usageCount + usageCountPlacement);

        // set placement count
        config.setPlacementCount(placementCount);

        return config;
      }
    });

    // load
    return getDAOSupport().loadList(query);
  }

  /**
   * Load all the courses associated with the BasicLTIDomainConfig using their ID.
   * 
   * @param id
   * @return
   */
  public List<Course> loadAssociatedCoursesById(Id id)
  {
    // Only these four course fields are loaded, so the other fields of each returned course stay
    // unset.
    FilteredDbObjectMap map = new FilteredDbObjectMap(CourseDbMap.MAP, new String[] { "id", "CourseId", "Title",
        "ServiceLevelType" });

    // create the query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "blti/blti/blti_domain_config.loadAssociatedCoursesById", map);

    // set value
    query.setValue("id", id);

    // load
    getDAOSupport().execute(query);

    // return the result
    return query.getResults();
  }

  /**
   * Perform a bulk update of statuses given an ID list.
   * 
   * @param ids
   *          list of IDs to update
   * @param status
   *          the new status
   */
  public void bulkUpdateStatus(List<Id> ids, BasicLTIDomainConfig.Status status)
  {
    // create the update query
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    // set the status
    query.set("configStatus", status);

    // get the criteria
    Criteria crit = query.getCriteria();

    // add in criteria
    crit.add(crit.in("id", ids.toArray(new Object[ids.size()])));

    // execute
    getDAOSupport().execute(query);
  }

  /**
   * Custom row transformer for host objects.
   */
  private static class HostRowTransformer implements RowTransformer
  {
    /**
     * Keeps the first config seen for each ID so that later rows for the same config can add their
     * hosts to it. A new transformer is created per query, so this map never spans queries.
     */
    private Map<Id, BasicLTIDomainConfig> _configs;

    /**
     * Constructor
     */
    public HostRowTransformer()
    {
      _configs = new HashMap<Id, BasicLTIDomainConfig>();
    }

    @Override
    public Object transformRow(List<Object> objects)
    {
      // configuration and host
      BasicLTIDomainConfig config = (BasicLTIDomainConfig) objects.get(0);
      BasicLTIDomainHost host = (BasicLTIDomainHost) objects.get(1);

      // check if we've seen the config before
      boolean alreadySeenConfig = _configs.containsKey(config.getId());

      if (!alreadySeenConfig)
      {
        _configs.put(config.getId(), config);
      }
      else
      {
        // Hosts from repeat rows go onto the first instance, because that is the one already
        // returned in the result list.
        config = _configs.get(config.getId());
      }

      // host could be null if the LEFT JOIN doesn't find one
      if (host != null)
      {
        if (host.isPrimary())
        {
          config.setPrimaryHost(host);
        }
        else
        {
          // Secondary hosts are added in row order, and there is no duplicate check.
          config.getSecondaryHosts().add(host);
        }
      }

      // if we've seen the config already then return null
      return alreadySeenConfig ? null : config;
    }
  }
}
