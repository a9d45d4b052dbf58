/*
 * Reads list definition records and related data. Single records, all records and search results
 * come through queries, and linked work contexts come from a join with the work context mapping
 * table. Recipient counts come from a hand-built SQL statement in a private SimpleSelectQuery
 * subclass that carries the ids and deployment settings it binds. Unlike the other loaders here,
 * these methods let PersistenceException propagate.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.listmanager.ListDefinitionMemberCount;
import blackboard.platform.listmanager.service.ListDefRecordDbLoader;
import blackboard.platform.query.Criteria;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.impl.WorkContextInfoDbMapFactory;

import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

public class ListDefRecordDbLoaderImpl extends NewBaseDbLoader<ListDefRecord> implements ListDefRecordDbLoader
{

  private static final String WORK_CTX_INFO_VIEW_ALIAS = "w";
  private static final String WORK_CTX_LIST_DEF_MAP_ALIAS = "m";
  
  public ListDefRecord loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Selects through the view map rather than ListDefRecordDbMap, so the record also carries view
    // fields such as the materialized list name; l is the alias for the view in the generated SQL.
    SimpleSelectQuery query = new SimpleSelectQuery(ListDefRecordViewDbMap.MAP, "l");
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }
  
  public List<ListDefRecord> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ListDefRecordViewDbMap.MAP, "l");
    return super.loadList(query, con);
  }

  /**
   * Utilizes ListDefinitionSearch! 
   */
  public List<ListDefRecord> loadBySearch(ListDefinitionSearch search, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return super.loadList(search.getQuery(), con);
  }

  public List<WorkContextInfo> loadAssociatedWorkContexts(Id listDefinitionId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(WorkContextInfoDbMapFactory.getMap(), WORK_CTX_INFO_VIEW_ALIAS);
    // Single-object mode lets each row load as a WorkContextInfo rather than as a row list,
    // matching the declared return type.
    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, WorkContextListDefinitionMappingDbMapFactory.getMap(), WORK_CTX_LIST_DEF_MAP_ALIAS, "workContextId", "id", false);

    Criteria c = query.getCriteria();
    // The condition is built on the m alias, so listDefinitionId resolves on the joined mapping
    // table rather than on the main work context map.
    c.add(c.createBuilder(WORK_CTX_LIST_DEF_MAP_ALIAS).equal("listDefinitionId", listDefinitionId));
    
    return new QueryLoader<WorkContextInfo>().loadList(this, query, con);
  }
  
  @Override
  public List<ListDefinitionMemberCount> getNumberOfRecipients(List<Id> lDIdList,
      DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions)
      throws PersistenceException {
    // An empty id list returns at once, because building the query would otherwise produce "WHERE
    // ld.pk1 in ()", which is not valid SQL.
    if(lDIdList.isEmpty())
    {
      return Collections.emptyList();
    }
    
    GetRecipientCountsQuery query = new GetRecipientCountsQuery(lDIdList, scrubbingLevel, deploymentOptions);
    return new QueryLoader<ListDefinitionMemberCount>().loadList(this, query, null);
  }

  private static class GetRecipientCountsQuery extends SimpleSelectQuery
  {
    private final List<Id> _lDIdList;
    private final DeployableInstrument.DuplicationTolerance _scrubbingLevel;
    private final DeployableInstrument.DeploymentOptions[] _deploymentOptions;
    
    public GetRecipientCountsQuery(List<Id> lDIdList,
        DeployableInstrument.DuplicationTolerance scrubbingLevel,
        DeployableInstrument.DeploymentOptions[] deploymentOptions)
    {
      super(ListDefinitionMemberCountDbMap.MAP);
      _lDIdList = lDIdList;
      _scrubbingLevel = scrubbingLevel;
      _deploymentOptions = deploymentOptions;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Entity tolerance is passed as E; every other level, including null, becomes P.
      String duplicateTolerance = (_scrubbingLevel == DeployableInstrument.DuplicationTolerance.Entity) ? "E" : "P";
      // The value is 1 when InstrumentUtils reports the RequireUserAccount option, and 0
      // otherwise.
      int requireUser = InstrumentUtils.checkDeploymentOption(_deploymentOptions, DeployableInstrument.DeploymentOptions.RequireUserAccount) ? 1 : 0;
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ld.pk1 list_def_pk1, mlc.num_members num_members, ld.refreshable_ind refreshable_ind\n");
      sql.append("  FROM list_definition_vw ld\n");
      sql.append("  LEFT OUTER JOIN ");
      DbTypeFunctions functions = this.getBbDatabase().getType().getFunctions();
      // The member count function is emitted as a table source aliased mlc. Its two arguments are
      // bound below as parameters 1 and 2, so its text must hold their placeholders ahead of the
      // IN list.
      sql.append(
          functions.functionAsTable("material_list_mem_count",
              Optional.of("mlc"), 
              duplicateTolerance, Integer.valueOf(requireUser)
              ));
      sql.append("\n");
      // The left outer join keeps a definition that has no matching count row; its num_members is
      // then null.
      sql.append("    ON ld.ml_pk1 = mlc.materialized_list_pk1\n");
      sql.append(" WHERE ld.pk1 in (");
      // Writes one placeholder per id; three ids give "in (?, ?, ?)".
      for(int i = 0; i < _lDIdList.size(); i++)
      {
        if(i > 0)
        {
          sql.append(", ");
        }
        sql.append("?");
      }
      sql.append(")");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      int idx = 0;
      // Bind order must match the SQL: the function arguments come first, then the ids from index
      // 3, so three ids take indexes 3, 4 and 5.
      stmt.setString(++idx, duplicateTolerance);
      stmt.setInt(++idx, requireUser);
      for(Id lDId : _lDIdList)
      {
        Bb5Util.setId(stmt, ++idx, lDId);
      }
      return stmt;
    }
  }
}
