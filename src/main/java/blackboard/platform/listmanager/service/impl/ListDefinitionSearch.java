/*
 * Builds the query for searching list definitions, in one of two forms chosen at construction.
 * With no set work context it is a single-object join query over the list definition view,
 * filtered through its Criteria. With a set work context it is a LoadAvailableQuery that writes
 * its own SQL. The add* methods then act through two parallel records: Criteria entries, and a
 * hand-built where clause with bound string parameters, which prepareStatement joins to the
 * context-availability conditions. Callers add parameters first, then pass getQuery() to whatever
 * runs it.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ListDefinitionSearch
{
  /**
   * Alias of the list definition view, shared by every hand-written column reference and by the
   * unmarshaller, so they must agree.
   */
  private static final String LIST_DEF_VIEW_ALIAS = "outter_l";

  private SelectQuery _query;
  /**
   * Holds a fragment starting with " where " or " WHERE ", or null before any parameter is added;
   * only LoadAvailableQuery.prepareStatement reads it.
   */
  private String _whereClause;
  /**
   * Values for the ? marks in _whereClause, in the order they appear; they are bound before the
   * three work context ids.
   */
  private final List<String> _whereParams = new ArrayList<String>();

  private ListDefinitionSearch(Id workContextId)
  {
    // A null or unset id falls back to the plain join query, so
    // getLoadAvailableSearchInstance(null) behaves like the general search.
    if (null != workContextId && workContextId.isSet())
      _query = new LoadAvailableQuery(workContextId);
    else
      _query = createQuery();
  }

  public static ListDefinitionSearch getGeneralSearchInstance()
  {
    return new ListDefinitionSearch(null);
  }

  public static ListDefinitionSearch getLoadAvailableSearchInstance(Id workContextId)
  {
    return new ListDefinitionSearch(workContextId);
  }

  public SelectQuery getQuery()
  {
    return _query;
  }

  private SimpleJoinQuery createQuery()
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ListDefRecordViewDbMap.MAP, LIST_DEF_VIEW_ALIAS);
    query.setSingleObject(true);
    return query;
  }

  /**
   * Records the condition twice: as a Criteria entry on the attribute key, and as a new
   * _whereClause on the column named by the constant's own name (Name, Description or TypeKeys).
   * The clause and its parameters are reset each time, so call this before
   * addFilterByTypeParameter. value is cast to String. Example: Contains with "abc" on Name gives
   * " where outter_l.Name like ?" bound to "%abc%".
   */
  public void addSearchParameter(SearchKey key, Object value, SearchOperator op)
  {
    Criteria c = _query.getCriteria();
    c.add(op.buildCriteria(c, key.getAttributeKey(), new Object[] { value }));

    String strValue = (String) value;

    _whereParams.clear();
    _whereClause = " where " + LIST_DEF_VIEW_ALIAS + "." + key;
    switch (op) {
    case Contains:
      _whereClause += " like ?";
      _whereParams.add("%" + strValue + "%");
      break;
    case StartsWith:
      _whereClause += " like ?";
      _whereParams.add(strValue + "%");
      break;
    case Equals:
      _whereClause += " = ?";
      _whereParams.add(strValue);
      break;
    case NotBlank:
      String trimmedKey = "ltrim(rtrim(" + LIST_DEF_VIEW_ALIAS + "." + key + "))";
      // Passes when the trimmed value is non-empty, whether or not the database treats '' as null.
      // If it does, the first branch needs only a non-null value; otherwise the second compares
      // with ''. No parameter is added.
      _whereClause += " is not null AND (('' is null AND " + trimmedKey + " is not null) OR " + trimmedKey + " <> '')";
      break;
    default:
      break;
    }
  }

  /**
   * Adds an OR of type_key equality tests, one per key, to _whereClause and as one or-group in
   * Criteria; a null or empty array changes nothing. Example: {"A","B"} after an empty clause
   * gives " WHERE (outter_l.type_key = ? OR outter_l.type_key = ?) ", with A and B appended to the
   * parameters.
   */
  public void addFilterByTypeParameter(String[] typeKeys)
  {
    if (typeKeys != null && typeKeys.length > 0) {
      StringBuilder sb = new StringBuilder("(");
      final String suffix = " OR ";
      for (String typeKey : typeKeys) {
        sb.append(LIST_DEF_VIEW_ALIAS + ".type_key = ?");
        _whereParams.add(typeKey);
        sb.append(suffix);
      }
      // Removes the trailing " OR " the loop leaves after the last key.
      sb.delete(sb.length() - suffix.length(), sb.length());
      sb.append(") ");
      sb.insert(0, StringUtil.isEmpty(_whereClause) ? " WHERE " : " AND ");
      _whereClause = (_whereClause == null ? "" : _whereClause) + sb.toString();

      Criteria c = _query.getCriteria();
      List<Criterion> cList = new ArrayList<Criterion>();

      String attrKey = SearchKey.TypeKeys.getAttributeKey();
      for (String typeKey : typeKeys) {
        cList.add(SearchOperator.Equals.buildCriteria(c, attrKey, new Object[] { typeKey }));
      }

      c.or(cList.toArray(new Criterion[cList.size()]));
    }
  }

  /**
   * Only adds to Criteria and leaves _whereClause as it is; LoadAvailableQuery's own SQL already
   * requires available_ind = 'Y'.
   */
  public void addFilterByAvailabilityParameter()
  {
    Criteria c = _query.getCriteria();
    c.add(c.equal("isAvailable", Boolean.valueOf(true)));
  }

  public static enum SearchKey
  {
    /**
     * Attribute keys feed Criteria, while the constant names themselves become column names in
     * _whereClause.
     */
    Name("name"), Description("description"), TypeKeys("typeKey");

    private String _attributeKey;

    private SearchKey(String attributeKey)
    {
      this._attributeKey = attributeKey;
    }

    public String getName()
    {
      return name();
    }

    public String getAttributeKey()
    {
      return this._attributeKey;
    }
  }

  /**
   * Inner, non-static class, so prepareStatement reads the outer _whereClause and _whereParams
   * when the statement is prepared, after all add* calls.
   */
  private class LoadAvailableQuery extends UnmarshallSelectQuery
  {
    private final Id _workContextId;

    private LoadAvailableQuery(Id workContextId)
    {
      this._workContextId = workContextId;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(ListDefRecordViewDbMap.MAP, LIST_DEF_VIEW_ALIAS);
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder selectClause = new StringBuilder();
      StringBuilder localWhereClause = new StringBuilder();
      if (null != _workContextId && _workContextId.isSet()) {
        selectClause.append("select %s ");
        selectClause.append("FROM list_definition_vw " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS);
        selectClause.append("  LEFT OUTER JOIN work_ctx_list_def wcld ON " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".pk1 = wcld.list_definition_pk1");
        selectClause.append("    AND " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".context_avail_ind <> 'A'");
        selectClause.append("  LEFT OUTER JOIN x_work_ctx_vw x ON wcld.work_ctx_pk1 = x.ancestor_pk1");
        selectClause.append("    AND " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".context_avail_ind = 'C'");

        // Rows with context_avail_ind 'A' pass outright. For 'S', a work_ctx_list_def link to the
        // given context is needed. For 'C', the linked context must be the given one, or have it
        // as a descendant in x_work_ctx_vw. The joins are outer so 'A' rows survive without any
        // link.
        localWhereClause.append(ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".available_ind = 'Y'");
        localWhereClause.append("  AND ( ( " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".context_avail_ind = 'A' )");
        localWhereClause.append("        OR");
        localWhereClause.append("        ( " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".context_avail_ind = 'S' AND wcld.work_ctx_pk1 = ? )");
        localWhereClause.append("        OR");
        localWhereClause.append("        ( " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".context_avail_ind = 'C' AND ( wcld.work_ctx_pk1 = ? OR x.descendant_pk1 = ? ) ) )");
      } else {
        selectClause.append("select %s from list_definition_vw " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + "  ");
        localWhereClause.append(ListDefinitionSearch.LIST_DEF_VIEW_ALIAS + ".available_ind = 'Y' and " + ListDefinitionSearch.LIST_DEF_VIEW_ALIAS +
          ".context_avail_ind = 'A' ");
      }

      // Replaces the %s in the select clause with the view's column list under the alias.
      String sql = String.format(selectClause.toString(), new Object[] { ListDefRecordViewDbMap.MAP
        .getSelectColumnListSql(ListDefinitionSearch.LIST_DEF_VIEW_ALIAS) });

      // A non-empty outer where clause already starts with "where" and is joined with " AND ...";
      // an empty one is replaced by a plain "where" before the local clause.
      sql = sql + " " + (StringUtil.isEmpty(_whereClause) ? " where " : _whereClause + " AND ") + localWhereClause.toString();
      PreparedStatement stmt = con.prepareStatement(sql);
      // The outer clause comes before the local one in the SQL, so _whereParams take positions
      // 1..n and the id fills n+1..n+3 for the 'S' and 'C' placeholders. Example: with "%abc%" and
      // types A and B at 1 to 3, the id goes to 4, 5 and 6.
      int idx = 0;
      for (String param : _whereParams) {
        stmt.setString(++idx, param);
      }
      if ((null != _workContextId) && (_workContextId.isSet())) {
        Bb5Util.setId(stmt, ++idx, _workContextId);
        Bb5Util.setId(stmt, ++idx, _workContextId);
        Bb5Util.setId(stmt, ++idx, _workContextId);
      }

      return stmt;
    }
  }
}
