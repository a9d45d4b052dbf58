/*
 * Loads materialized lists from the database and answers questions about them that need custom
 * SQL. Lookups by list definition or by name build a join query over the materialized list
 * mapping. Both go through one private load path, which can inner-join the member count view and
 * copy each count onto its list. Recipient counts for many lists come from a table-valued database
 * function, and dependency checks count deployment and response rows. Each custom query is a
 * SelectQuery subclass whose processRow fills its own fields, read back after _pm.runDbQuery
 * returns.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DefaultIdentifiableDbLoader;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMemberCount;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListDbLoader;
import blackboard.platform.listmanager.service.MaterializedListManager;
import blackboard.platform.listmanager.service.MaterializedListSearch;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaterializedListDbLoaderImpl extends DefaultIdentifiableDbLoader<MaterializedList> implements MaterializedListDbLoader
{
  /**
   * Aliases for the list table and the joined count view; they must differ within one query.
   */
  private static final String MATERIALIZED_LIST_ALIAS = "l";
  private static final String MEMBER_COUNT_ALIAS = "c";

  public MaterializedListDbLoaderImpl()
  {
    super(MaterializedListMappingFactory.getMap());
  }

  /**
   * Filters on the list definition id and, when search is given, on its operator applied to the
   * search key's definition string with the search string as the only value. A null search returns
   * every list of that definition.
   */
  @Override
  public List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, boolean withRecipientCount, Connection conn)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(MaterializedListMappingFactory.getMap(), MATERIALIZED_LIST_ALIAS);
    Criteria crit = query.getCriteria();
    if (search != null) {
      SearchOperator op = search.getSearchOperator();
      String searchKey = search.getSearchKey().getDefString();
      Criterion searchCriterion = op.buildCriteria(crit, searchKey, new Object[] { search.getSearchString() });
      crit.add(searchCriterion);
    }
    crit.add(crit.equal("parentListDefinitionId", id));

    return load(query, withRecipientCount, conn);
  }

  /**
   * Returns the single match, or null when there is none, and throws ListManagementException when
   * more than one list of that definition has the name.
   */
  @Override
  public MaterializedList loadByName(Id listDefinitionId, String name, boolean withRecipientCount, Connection conn)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(MaterializedListMappingFactory.getMap(), MATERIALIZED_LIST_ALIAS);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("parentListDefinitionId", listDefinitionId));
    crit.add(crit.equal("name", name));

    List<MaterializedList> list = load(query, withRecipientCount, conn);
    if (list.size() == 1) {
      return list.get(0);
    }
    if (list.size() > 1) {
      String msg = "More than one materialized list with name [" + name + "] exists for list definition [" + listDefinitionId + "]";
      throw new ListManagementException(msg);
    }

    return null;
  }

  /**
   * With counts, rows come back as lists of objects and are assembled here; without counts, the
   * query is marked single-object and the inherited loader maps each row to one list. Any
   * PersistenceException becomes a ListManagementException.
   */
  private List<MaterializedList> load(SimpleJoinQuery query, boolean withRecipientCount, Connection conn)
  {
    try {
      if (withRecipientCount)
      {
        // This is an inner join, so a list with no row in the count view is left out of the
        // result.
        query.addJoin(SimpleJoinQuery.JoinType.Inner, MaterializedListMemberCountDbMap.MAP, MEMBER_COUNT_ALIAS, "materializedListId", "id", true);
        List<List<?>> results = new QueryLoader<>().loadList(this, query, conn);
        List<MaterializedList> retList = new ArrayList<>();
        for (List<?> row : results)
        {
          MaterializedList thisML = null;
          for (Object obj : row)
          {
            // Each count is set on the list met earlier in the same row, so each row must yield
            // the list before its count.
            if ((obj instanceof MaterializedList))
            {
              thisML = (MaterializedList)obj;
              retList.add(thisML);
            }
            else if ((obj instanceof MaterializedListMemberCount)) {
              MaterializedListMemberCount count = (MaterializedListMemberCount)obj;
              thisML.setNumberOfRecipients(count.getMemberCount());
            }

          }

        }

        return retList;
      }
      query.setSingleObject(true);
      return super.loadList(query, conn);
    }
    catch (PersistenceException e) {
      throw new ListManagementException("Error loading MaterializedLists", e); }
  }

  public List<MaterializedListMemberCount> getNumberOfRecipients(List<Id> mLIdList, DeployableInstrument.DuplicationTolerance scrubbingLevel, DeployableInstrument.DeploymentOptions[] deploymentOptions)
    throws PersistenceException
  {
    // Null or empty input returns the shared immutable empty list without touching the database.
    List<MaterializedListMemberCount> retCount = Collections.emptyList();

    if ((null != mLIdList) && (!mLIdList.isEmpty())) {
      GetRecipientCountsQuery query = new GetRecipientCountsQuery(mLIdList, scrubbingLevel, deploymentOptions);
      _pm.runDbQuery(query, null);
      retCount = query.getMemberCounts();
    }
    return retCount;
  }

  public MaterializedListManager.MLDependencyType checkDependencies(Id mLId, Connection con)
  {
    try {
      // The id goes into both SQL statements as its pk1 string.
      String mLIdStr = IdWrapper.getPk1AsString(mLId);
      CheckDeploymentsQuery deploymentsQuery = new CheckDeploymentsQuery(mLIdStr);
      _pm.runDbQuery(deploymentsQuery, con);
      // Deployments are checked first, and the responses query runs only when there are none, so
      // DEPLOYMENT wins when both exist.
      if (deploymentsQuery.hasDeployments()) {
        return MaterializedListManager.MLDependencyType.DEPLOYMENT;
      }
      CheckResponsesQuery responsesQuery = new CheckResponsesQuery(mLIdStr);
      _pm.runDbQuery(responsesQuery, con);
      if (responsesQuery.hasResponses()) {
        return MaterializedListManager.MLDependencyType.RESPONSE;
      }
      return MaterializedListManager.MLDependencyType.NONE;
    } catch (PersistenceException e) {
      throw new ListManagementException("Error checking Materialized List for Removability", e);
    }
  }

  /**
   * Sets _hasDeployments from the single count(*) row; it stays false if processRow never runs.
   */
  private static class CheckDeploymentsQuery extends SelectQuery
  {
    private final String _mLId;
    private boolean _hasDeployments;

    private CheckDeploymentsQuery(String mLId)
    {
      this._mLId = mLId;
    }

    protected Statement prepareStatement(Connection con) throws SQLException {
      String sql = "select count(*) count from deployment_mat_list where materialized_list_pk1 = " + this._mLId;

      return con.prepareStatement(sql);
    }

    protected void processRow(ResultSet rst) throws SQLException {
      int count = rst.getInt("count");
      this._hasDeployments = (count > 0);
    }

    protected boolean hasDeployments() {
      return this._hasDeployments;
    }
  }

  private static class CheckResponsesQuery extends SelectQuery
  {
    String _mLId;
    private boolean _hasResponses;

    private CheckResponsesQuery(String mLId)
    {
      this._mLId = mLId;
    }

    protected Statement prepareStatement(Connection con) throws SQLException {
      String sql = "select count(*) count from deployment_response where materialized_list_pk1 = " + this._mLId;

      return con.prepareStatement(sql);
    }

    protected void processRow(ResultSet rst) throws SQLException {
      int count = rst.getInt("count");
      this._hasResponses = (count > 0);
    }

    protected boolean hasResponses() {
      return this._hasResponses;
    }
  }

  /**
   * Collects one MaterializedListMemberCount per returned row, so an id missing from the
   * function's output gets no entry.
   */
  private static class GetRecipientCountsQuery extends SelectQuery
  {
    private final DeployableInstrument.DuplicationTolerance _scrubbingLevel;
    private final DeployableInstrument.DeploymentOptions[] _deploymentOptions;
    private final List<Id> _materializedListIds;
    private final List<MaterializedListMemberCount> _memberCounts;

    private GetRecipientCountsQuery(List<Id> materializedListIds, DeployableInstrument.DuplicationTolerance scrubbingLevel, DeployableInstrument.DeploymentOptions[] deploymentOptions)
    {
      this._materializedListIds = materializedListIds;
      this._scrubbingLevel = scrubbingLevel;
      this._deploymentOptions = deploymentOptions;
      this._memberCounts = new ArrayList<>();
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Entity maps to 'E'; every other value, null included, maps to 'P'.
      String duplicateTolerance = this._scrubbingLevel == DeployableInstrument.DuplicationTolerance.Entity ? "E" : "P";
      // The value is 1 when RequireUserAccount is among the options, and 0 otherwise.
      int requireUser = InstrumentUtils.checkDeploymentOption(_deploymentOptions, DeployableInstrument.DeploymentOptions.RequireUserAccount) ? 1 : 0;

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT materialized_list_pk1, num_members\n");
      sql.append("FROM ");

      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      // The function is used as a table in the database's own syntax. Its two arguments are bound
      // as the first two parameters below, so the binding assumes the fragment holds their
      // placeholders ahead of the IN list.
      sql.append(functions.functionAsTable("material_list_mem_count", Optional.absent(), new Object[] { duplicateTolerance, Integer.valueOf(requireUser) }));
      sql.append("\n");
      sql.append("WHERE materialized_list_pk1 IN (");
      // Adds one ? per id, comma-separated: three ids give "IN (?, ?, ?)". The list is never empty
      // here, because getNumberOfRecipients returns before building the query.
      for (int i = 0; i < this._materializedListIds.size(); i++)
      {
        if (i > 0)
        {
          sql.append(", ");
        }
        sql.append("?");
      }
      sql.append(")\n");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Binds the tolerance at 1, requireUser at 2, then the ids from 3 on in list order.
      int idx = 0;
      stmt.setString(++idx, duplicateTolerance);
      stmt.setInt(++idx, requireUser);

      for (Id mLId : this._materializedListIds)
      {
        Bb5Util.setId(stmt, ++idx, mLId);
      }

      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {
      MaterializedListMemberCount memberCount = new MaterializedListMemberCount();
      // Rebuilds a MaterializedList Id from the numeric pk1 column.
      memberCount.setMaterializedListId(Id.generateId(MaterializedList.DATA_TYPE, DbUtil.getLong(rst, "materialized_list_pk1")));
      memberCount.setMemberCount(DbUtil.getInteger(rst, "num_members"));

      this._memberCounts.add(memberCount);
    }

    public List<MaterializedListMemberCount> getMemberCounts()
    {
      return this._memberCounts;
    }
  }
}
