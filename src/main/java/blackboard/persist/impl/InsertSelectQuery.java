/*
 * Builds and prepares an INSERT ... SELECT statement that fills the insert table from a query over
 * another mapped table and its joins. Callers shape the embedded select through getSelectQuery and
 * pair insert attributes with select attributes through map. init passes the database and
 * container to both the insert side and the select query. prepareStatement then asks the select
 * query for a column list generated from the insert table's INPUT mappings in mapping-list order,
 * puts it inside the INSERT template and binds the select's parameters to the prepared statement.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeProperties;
import blackboard.persist.Container;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.query.BindIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class InsertSelectQuery
  extends AbstractInsertQuery
{
  /**
   * The three slots take the insert table name, the insert column list and the whole SELECT text,
   * giving for example INSERT INTO t (a,b) SELECT x.a,x.b FROM s x.
   */
  private static final String TEMPLATE = "INSERT INTO %s (%s) %s";
  private final CustomSelectQuery _query;
  /**
   * Keyed by insert attribute name; mapping the same insert attribute again replaces the earlier
   * pairing.
   */
  private final Map<String,SelectElement> _mapping = new HashMap<String,SelectElement>();

  public InsertSelectQuery(DbObjectMap insert, DbObjectMap select, String selectAlias) {
    super(insert);
    _query = new CustomSelectQuery(select, selectAlias);
  }

  public SimpleJoinQuery getSelectQuery() {
    return _query;
  }

  @Override
  protected Statement prepareStatement(Connection con, StringBuilder columns, StringBuilder values) throws SQLException {
    String query = null;
    DbTypeProperties typeProperties = getBbDatabase().getType().getProperties();
    // Without auto-increment keys, the id mapping and sequence name are handed to
    // addSequenceColumns with the column and value builders, and the select is generated with the
    // sequence so that each selected row gets a new next value.
    if (!typeProperties.usesAutoIncrementPrimaryKeys())
    {
      String seq = getDbObjectMap().getPrimaryKeySequenceName();
      Mapping idMapping = getDbObjectMap().getMapping("id");
      addSequenceColumns(columns, values, idMapping, seq);

      query = _query.generateSql(seq);
    }
    else
    {
      query = _query.generateSql();
    }
    String sql = String.format(TEMPLATE, getDbObjectMap().getTableName(), columns.toString(), query);
    PreparedStatement stmt = con.prepareStatement(sql);
    // A fresh BindIndex is used because the template's INSERT prefix adds no placeholders of its
    // own, so the select's parameters are the only ones in the statement.
    getSelectQuery().bind(stmt, new BindIndex());

    return stmt;
  }

  /**
   * Without an alias the select attribute is read from the select query's primary table.
   */
  public void map(String insertAttr, String selectAttr) {
    map(insertAttr, selectAttr, _query.getPrimaryAlias());
  }

  public void map(String insertAttr, String selectAttr, String mapAlias) {
    _mapping.put(insertAttr, new SelectElement(selectAttr, mapAlias));
  }

  private static final class SelectElement {
    private final String _alias;
    private final String _attribute;

    public SelectElement(String selectAttr, String mapAlias) {
      super();
      _alias = mapAlias;
      _attribute = selectAttr;
    }

    public String getAlias() {
      return _alias;
    }

    public String getAttribute() {
      return _attribute;
    }
  }

	/**
	 * Inner class so it can read the outer _mapping and the insert table's mappings while building
	 * its select list.
	 */
	private class CustomSelectQuery extends SimpleJoinQuery
  {
    public CustomSelectQuery(DbObjectMap map, String alias) {
      super(map, alias, false);
    }

    protected String generateSql() {
      return generateSql(null);
    }

    protected String generateSql(String sequence) {
      StringBuilder columns = new StringBuilder();
      StringBuilder tables = new StringBuilder();

      // Select-list order follows the insert map's mapping list, skipping non-INPUT mappings, so
      // it lines up with the INSERT column list built from the same map.
      for (Mapping m : InsertSelectQuery.this.getDbObjectMap().getMappingList()) {
        if(m.getInsertUse() == Mapping.Use.INPUT) {
          SelectElement elem = _mapping.get(m.getName());
          // An unpaired attribute yields one null per column, so an unpaired mapping with two
          // columns contributes null,null.
          if (elem == null) {
            //Default value
            String[] colNames = m.getColumns();
            for (int i = 1; i <= colNames.length; i++) {
              if (columns.length() > 0) {
                columns.append(',');
              }
              columns.append("null");
            }
          } else {
            if (columns.length() > 0) {
              columns.append(',');
            }
            // Looking the map up by alias lets a pairing read from a joined table as well as from
            // the primary table.
            DbObjectMap map = getMapByAlias(elem.getAlias());
            Mapping mapping = map.getMapping(elem.getAttribute());
            columns.append(MappingUtils.getSelectColumnListSql(mapping, elem.getAlias(), getBbDatabase(), false));
          }
         }
      }

      //Attach sequence, if applicable
      if (sequence != null) {
        String sequenceNextVal = getBbDatabase().getType().getDML().sequenceNextVal(sequence, false);
        // The sequence expression is always the last select column, after every mapped column.
        columns.append(',').append(sequenceNextVal);
      }

      tables.append(getPrimaryMap().getTableName());
      if (getPrimaryAlias() != null) {
        tables.append(" ");
        tables.append(getPrimaryAlias());
      }

      for (Join join : getJoins().values()) {
        tables.append(" ");
        tables.append(join);
      }

      String tablesString = tables.toString();
      String columnsString = columns.toString();

      StringBuilder sql = new StringBuilder(tablesString.length() + columnsString.length() + 32);
      sql.append("SELECT ");
      sql.append(getDistinct() ? "DISTINCT " : "");
      sql.append(columns.toString());
      sql.append(" FROM ");
      sql.append(tables.toString());

      // The query support appends its own SQL to the buffer after the FROM clause.
      getQuerySupport().generateSql(sql);

      return sql.toString();
    }

    /**
     * The select only feeds the INSERT and is never read row by row, so the unmarshaller ignores
     * its input and produces null.
     */
    @Override
    protected DbUnmarshaller createUnmarshaller() {
      return new DbUnmarshaller()
      {
        @Override
        public void init(Container container, ResultSet rst) {
          //Do nothing
        }

        @Override
        public Object unmarshall() {
          return null;
        }
      };
    }

    /**
     * Rejecting a replacement keeps the no-op unmarshaller in place.
     */
    @Override
    public void setUnmarshaller(DbUnmarshaller unmarshaller) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Both the insert side and the embedded select need the database, because prepareStatement and
   * generateSql each consult it.
   */
  @Override
  public void init(BbDatabase bbDatabase, Container container)
  {
  	super.init(bbDatabase, container);
  	_query.init(bbDatabase, container);
  }
}
