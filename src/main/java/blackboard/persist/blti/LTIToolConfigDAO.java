/*
 * Loads tool configurations by tool proxy or by domain configuration, and loads all of them with
 * counts from a named external query. It also deletes a proxy's configurations and sets one status
 * on many at once. Factory and getInstance each construct their own instance of the class.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.query.Criteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class LTIToolConfigDAO extends SimpleDAO<LTIToolConfig>
{
    public static final IFactory<LTIToolConfigDAO> Factory = SingletonFactory.getFactory(new LTIToolConfigDAO());

    /**
     * A second instance, separate from the one held in Factory.
     */
    private static final LTIToolConfigDAO INSTANCE = new LTIToolConfigDAO();
    public static LTIToolConfigDAO getInstance()
    {
        return INSTANCE;
    }

    private LTIToolConfigDAO()
    {
        super(LTIToolConfig.class);
    }
    
    public void deleteByToolProxyId(Id toolProxyId)
    {
      SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
      query.addWhere("toolProxyId", toolProxyId);
      getDAOSupport().delete(query);
    }

    public LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere("toolProxyId", toolProxyId);
      return getDAOSupport().load(query);
    }

    public List<LTIToolConfig> loadAllWithCounts()
    {
        // The SQL is looked up by name from the external query factory. The row handler below
        // replaces the default row conversion so that extra count columns can be read.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/lti_tool_config.loadAllWithCounts", getDAOSupport().getMap());
        query.setRowHandler(new RowHandler(){
            @Override
            public Object processRow( SelectQuery q, ResultSet rst ) throws SQLException, PersistenceException
            {
                ExternalSelectQuery eQuery = (ExternalSelectQuery)q;
                DbUnmarshaller unmarshaller = eQuery.getUnmarshaller();
                // The unmarshaller fills the mapped fields from the current row first. The count
                // columns are then read from the same ResultSet row.
                LTIToolConfig config = (LTIToolConfig)unmarshaller.unmarshall();

                config.setPlacementCount(rst.getInt("placement_count"));
                // Two usage columns are summed, so 3 and 2 give 5. JDBC getInt returns 0 for SQL
                // NULL, so a missing count adds nothing.
                config.setUsageCount(rst.getInt("usage_count") + rst.getInt("usage_count_p"));
                return config;
            }
        });
        return getDAOSupport().loadList(query);
    }

  public void bulkUpdateStatus(List<Id> ids, LTIToolConfig.Status status)
  {
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
    query.set("configStatus", status);

    Criteria crit = query.getCriteria();
    // All ids go into one IN condition, so every listed row is updated by a single statement. A
    // null list throws a NullPointerException at toArray.
    crit.add(crit.in("id", ids.toArray(new Object[ids.size()])));
    getDAOSupport().execute(query);
  }

  public List<LTIToolConfig> loadByBasicLTIDomainConfigId(Id basicLTIId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("bltiDomainConfigId", basicLTIId);
    return getDAOSupport().loadList(query);
  }
}
